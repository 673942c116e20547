package ru.welleza.browser

import android.app.Activity
import android.content.Context
import android.util.TypedValue

/** Темы браузера — тот же набор, что и у оболочки. Выбранная тема хранится
 *  в настройках и переживает перезапуски браузера. */
enum class BrowserTheme(val key: String, val styleRes: Int, val title: String, val about: String) {
    DRAGON("dragon", R.style.Theme_Dragon, "Дракон", "Фирменный WelleZa: обсидиан, золото, медь"),
    STRICT("strict", R.style.Theme_Strict, "Строгая", "Минимализм: графит, воздух, один холодный акцент"),
    KIDS("kids", R.style.Theme_Kids, "Детская", "Светлая, тёплая, крупные мягкие карточки"),
    SOFT("soft", R.style.Theme_Soft, "Мягкая", "Пудровые тона, тёплое золото, спокойный свет")
    ;

    companion object {
        const val EXTRA = "theme"
        private const val PREFS = "browser"
        private const val KEY = "theme"
        private const val KEY_OWN = "theme_own"      // выбрал ли пользователь тему в самом браузере
        private const val KEY_SHELL = "theme_shell"  // последняя тема, присланная оболочкой

        private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * An unknown or missing stored key falls back to DRAGON.
         */
        fun current(context: Context): BrowserTheme =
            prefs(context).getString(KEY, DRAGON.key)
                ?.let { key -> values().firstOrNull { it.key == key } }
                ?: DRAGON

        /** Явный выбор в самом браузере — дальше следуем ему, а не оболочке. */
        fun save(context: Context, theme: BrowserTheme) =
            prefs(context).edit().putString(KEY, theme.key).putBoolean(KEY_OWN, true).apply()

        /** Из настроек браузера: свой выбор не навязываем, следуем оболочке. */
        fun followShell(context: Context) {
            val shell = shellTheme(context)
            // With no shell theme seen yet, the current theme stays as the user last chose until
            // the shell sends one.
            prefs(context).edit()
                .putBoolean(KEY_OWN, false)
                .also { if (shell != null) it.putString(KEY, shell.key) }
                .apply()
        }

        /** Тему пользователь выбрал сам в браузере. */
        fun chosenByUser(context: Context): Boolean = prefs(context).getBoolean(KEY_OWN, false)

        /** Тема, последней присланная оболочкой, или null, если её не было. */
        fun shellTheme(context: Context): BrowserTheme? {
            val p = prefs(context)
            val key = p.getString(KEY_SHELL, null) ?: return null
            return values().firstOrNull { it.key == key }
        }

        fun hasShellTheme(context: Context): Boolean = shellTheme(context) != null

        /** Вызвать ПЕРЕД setContentView в каждой Activity. Тема из интента
         *  оболочки (разовое событие, гасим сразу) запоминается как тема
         *  оболочки и становится текущей, если пользователь не выбирал сам.
         *  Затем к Activity применяется текущая тема. */
        fun apply(activity: Activity) {
            val extra = activity.intent?.getStringExtra(EXTRA)
            if (extra != null) {
                // The extra is removed so the same intent does not apply the shell theme again
                // when the activity is recreated.
                activity.intent.removeExtra(EXTRA)
                values().firstOrNull { it.key == extra }?.let {
                    val p = prefs(activity)
                    p.edit().putString(KEY_SHELL, it.key).apply()
                    // The shell theme is always recorded, but becomes current only while the user
                    // has not picked one in the browser.
                    if (!chosenByUser(activity)) p.edit().putString(KEY, it.key).apply()
                }
            }
            // The theme is set after the shell extra is handled, so a theme just sent applies at
            // once. It must run before setContentView, or inflated views keep the old theme.
            activity.setTheme(current(activity).styleRes)
        }

        /** Цвет по атрибуту текущей темы — для прямой отрисовки. */
        fun color(context: Context, attr: Int): Int {
            val tv = TypedValue()
            // If the attribute does not resolve, the result is not checked and the TypedValue
            // default of 0 is returned.
            context.theme.resolveAttribute(attr, tv, true)
            return tv.data
        }

        /** Идентификатор ресурса по атрибуту текущей темы. */
        fun res(context: Context, attr: Int): Int {
            val tv = TypedValue()
            context.theme.resolveAttribute(attr, tv, true)
            return tv.resourceId
        }
    }
}
