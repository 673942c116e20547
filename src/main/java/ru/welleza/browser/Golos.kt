package ru.welleza.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.widget.Toast
import java.util.Locale

/**
 * Голосовой ввод: окно распознавания речи, по возможности из своей оболочки.
 */
object Golos {

    /** Код разговора с окном распознавания. */
    const val ЗАПРОС = 201

    private const val ДЕЙСТВИЕ_ГОТОВЬСЯ = "ru.welleza.speech.GOTOVSYA"
    private const val ОБОЛОЧКА = "ru.welleza.launcher"

    private const val ПОЛЕ_ОТ = "ot"
    private const val ПОЛЕ_ПРИЧИНЫ = "ru.welleza.speech.PRICHINA"

    private fun просьба(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru-RU")
        // Одного ответа довольно.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }

    /**
     * Просьба адресом к своей оболочке, если та её примет;
     * иначе — к любому распознавателю.
     */
    private fun окно(context: Context): Intent {
        val systemwide = просьба()
        // These are two separate intents because setPackage changes the intent it is called on.
        val direct = просьба().setPackage(ОБОЛОЧКА)
        return if (direct.resolveActivity(context.packageManager) != null) direct else systemwide
    }

    /**
     * Есть ли кому распознавать и не запрещён ли голос.
     */
    fun доступен(context: Context): Boolean {
        // A recognizer that resolves clears any stored ban, so this returns true whenever one is
        // found.
        val есть = окно(context).resolveActivity(context.packageManager) != null
        val настройки = Prefs(context)
        // Распознаватель нашёлся — снимаем прежний запрет.
        if (есть && настройки.golosZapreshchen) настройки.golosZapreshchen = false
        return есть && !настройки.golosZapreshchen
    }

    /**
     * Предупредить оболочку, что скоро попросят распознавание.
     */
    fun греть(context: Context) {
        // The first call after a recognition result only clears the flag and sends nothing, so
        // coming back from dictation does not warn the shell again.
        if (ждёмВозврат) { ждёмВозврат = false; Zhurnal.i("готовься: не шлём — это возврат после диктовки"); return }
        if (!доступен(context)) { Zhurnal.i("готовься: не шлём — распознавать некому"); return }
        val сейчас = SystemClock.elapsedRealtime()
        // Не чаще раза в ПЕРЕРЫВ_МС.
        if (последнийСигнал != 0L && сейчас - последнийСигнал < ПЕРЕРЫВ_МС) { Zhurnal.i("готовься: не шлём — уже послали ${(сейчас - последнийСигнал) / 1000} с назад"); return }
        // The time is stored before sending, so a send that throws still counts. For example, a
        // signal at 10 000 ms and a call at 35 000 ms gives 25 s, which is under 30 s, so nothing
        // is sent.
        последнийСигнал = сейчас
        try {
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the shell even if it is in
            // the stopped state.
            context.sendBroadcast(
                Intent(ДЕЙСТВИЕ_ГОТОВЬСЯ).setPackage(ОБОЛОЧКА)
                    .putExtra(ПОЛЕ_ОТ, context.packageName)
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES),
            )
            Zhurnal.i("готовься: послали оболочке $ОБОЛОЧКА, от ${context.packageName}")
        } catch (e: Exception) {
            Zhurnal.w("готовься: не ушло — ${e.javaClass.simpleName}")
        }
    }
    /**
     * Zero means never sent, so the first call always goes out, even within 30 s of boot.
     */
    private var последнийСигнал = 0L

    private const val ПЕРЕРЫВ_МС = 30_000L

    // Момент, когда поднялось окно. Сколько живёт — от него.
    private var когдаОткрыли = 0L  // elapsedRealtime
    private var окноОткрыто = false

    // Дольше этого открытое окно живым не считаем.
    private const val ЖИЗНЬ_ОКНА_МС = 120_000L

    private const val ТИШИНА_ПОСЛЕ_ОТКРЫТИЯ_МС = 500L

    // Следующий вызов греть — возврат после диктовки, его пропускаем.
    private var ждёмВозврат = false

    /**
     * Открыть окно распознавания поверх activity.
     */
    fun спросить(activity: Activity) {
        val сейчас = SystemClock.elapsedRealtime()
        // Окно уже открыто и ещё живо.
        if (окноОткрыто && сейчас - когдаОткрыли < ЖИЗНЬ_ОКНА_МС) return
        // Только что открывали — не переоткрываем.
        if (сейчас - когдаОткрыли < ТИШИНА_ПОСЛЕ_ОТКРЫТИЯ_МС) return
        // Flag and time are set before starting, so repeated taps are dropped. After 120 s an open
        // flag counts as stale and the window may open again.
        окноОткрыто = true
        когдаОткрыли = сейчас
        DragonKeyboard.записьИдёт(activity, true)
        try {
            val намерение = окно(activity)
            Zhurnal.i("голос: зовём ${намерение.`package` ?: "кого угодно"} из ${activity.javaClass.simpleName}, клавиатура ${if (DragonKeyboard.открыта(activity)) "открыта" else "закрыта"}")
            activity.startActivityForResult(намерение, ЗАПРОС)
        } catch (e: Exception) {
            Zhurnal.w("голос: окно не открылось — ${e.javaClass.simpleName}")
            // Resetting here lets the next tap try again; the ban is stored below.
            окноОткрыто = false
            DragonKeyboard.записьИдёт(activity, false)
            // Окно не открылось — запоминаем запрет.
            Prefs(activity).golosZapreshchen = true
        }
    }

    /** Исход разбора ответа от окна распознавания. */
    sealed class Итог {
        /** Распознанный текст, уже очищенный: вписать в поле. */
        data class Текст(val текст: String) : Итог()
        /** Оболочка сказала: нельзя. */
        object Нельзя : Итог()
        /** Не расслышали или ответ пустой. */
        object НеРасслышал : Итог()
        /** Распознавание не готово. */
        object НеГотово : Итог()
        /** Окно закрылось без известной причины — ничего не говорим. */
        object Отмена : Итог()
        /** Ответ не на наш запрос. */
        object НеНаш : Итог()
    }

    /**
     * Разобрать ответ окна распознавания.
     */
    fun разобрать(activity: Activity, запрос: Int, ответ: Int, data: Intent?): Итог {
        // Other request codes leave all state untouched.
        if (запрос != ЗАПРОС) return Итог.НеНаш
        // This runs for every answer, cancel included, before the result code is checked.
        окноОткрыто = false
        ждёмВозврат = true
        DragonKeyboard.записьИдёт(activity, false)
        // Integer seconds: opened at 5 000 ms and answered at 17 500 ms gives 12.
        val длилось = (SystemClock.elapsedRealtime() - когдаОткрыли) / 1000
        Zhurnal.i("голос: ответ через $длилось с, код $ответ (OK=${Activity.RESULT_OK}), причина=${data?.getStringExtra(ПОЛЕ_ПРИЧИНЫ) ?: "—"}, результатов=${data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.size ?: "нет"}, клавиатура ${if (DragonKeyboard.открыта(activity)) "открыта" else "закрыта"}, фокус у ${activity.currentFocus?.javaClass?.simpleName ?: "никого"}")
        if (ответ == Activity.RESULT_OK) {
            // Only the first result is used. Missing data or an empty list becomes an empty string
            // and so НеРасслышал.
            val услышано = data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()?.trim().orEmpty()
            if (услышано.isBlank()) return Итог.НеРасслышал
            return Итог.Текст(почистить(услышано))
        }
        // A reason is read only when the result is not RESULT_OK. A missing or unknown reason
        // becomes Отмена.
        when (data?.getStringExtra(ПОЛЕ_ПРИЧИНЫ)) {
            "nelzya" -> {
                Prefs(activity).golosZapreshchen = true
                return Итог.Нельзя
            }
            "ne_rasslyshal" -> return Итог.НеРасслышал
            "ne_gotovo" -> return Итог.НеГотово
        }
        // Без известной причины — отмена.
        return Итог.Отмена
    }

    /** То же, что [разобрать], но сразу вписывает в поле или говорит тостом. */
    fun принять(activity: Activity, запрос: Int, ответ: Int, data: Intent?) {
        when (val итог = разобрать(activity, запрос, ответ, data)) {
            is Итог.Текст -> DragonKeyboard.вставить(activity, итог.текст)
            Итог.Нельзя ->
                Toast.makeText(activity, R.string.golos_nelzya, Toast.LENGTH_LONG).show()
            Итог.НеГотово ->
                Toast.makeText(activity, R.string.golos_ne_gotovo, Toast.LENGTH_LONG).show()
            Итог.НеРасслышал ->
                Toast.makeText(activity, R.string.golos_ne_rasslyshal, Toast.LENGTH_LONG).show()
            Итог.Отмена -> Unit // говорить нечего
            Итог.НеНаш -> Unit // чужое, к нам не относится
        }
    }

    /**
     * Снять пробелы и знаки «.!?» в конце, сжать пробелы; одно слово
     * с точкой внутри — в нижний регистр.
     */
    fun почистить(сказанное: String): String {
        // The trailing set includes the space, so "да . !" becomes "да".
        val чисто = сказанное.trim().trimEnd('.', '!', '?', ' ').trim()
        val слов = чисто.replace(Regex("\\s+"), " ")
        // "Example.Com." becomes "Example.Com", a single word with a dot, so it is returned as
        // "example.com".
        return if (слов.contains(' ') || !слов.contains('.')) слов
            else слов.lowercase(Locale.ROOT)
    }
}
