package ru.welleza.browser

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал: пишет сообщения в Log и хранит последние МАКС строк
 * с отметкой времени.
 */
object Zhurnal {
    private const val МАКС = 100

    private val строки = ArrayDeque<String>()
    private val время = SimpleDateFormat("", Locale.US)

    /** Обычное сообщение. */
    @Synchronized
    fun i(сообщение: String) {
        Log.i("DragonBrowser", сообщение)
        добавить(сообщение)
    }

    /** Предупреждение; в журнале помечается знаком «!». */
    @Synchronized
    fun w(сообщение: String) {
        Log.w("DragonBrowser", сообщение)
        добавить("! $сообщение")
    }

    private fun добавить(сообщение: String) {
        строки.addLast("${время.format(Date())} $сообщение")
        while (строки.size > МАКС) строки.removeFirst()
    }

    /** Все накопленные строки через перевод строки. */
    @Synchronized
    fun текст(): String = if (строки.isEmpty()) "" else строки.joinToString("\n")
}
