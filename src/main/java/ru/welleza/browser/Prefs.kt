package ru.welleza.browser

import android.content.Context

/** Настройки браузера. */
class Prefs(context: Context) {
    /**
     * Setters use apply(): the next getter sees the new value at once, and the disk write happens
     * later. tileSize is clamped to 0..2 only when written; the getter returns whatever is stored.
     */
    private val p = context.getSharedPreferences("browser", Context.MODE_PRIVATE)

    /** Источник первого ряда: "standard" | "mine" | "recent" | "history". */
    var firstRow: String
        get() = p.getString("first_row", "standard") ?: "standard"
        set(v) = p.edit().putString("first_row", v).apply()

    /** Размер плиток: 0..2. */
    var tileSize: Int
        get() = p.getInt("tile_size", 1)
        set(v) = p.edit().putInt("tile_size", v.coerceIn(0, 2)).apply()

    /** Показывали ли предупреждение о старом движке. */
    var engineWarnShown: Boolean
        get() = p.getBoolean("engine_warn_shown", false)
        set(v) = p.edit().putBoolean("engine_warn_shown", v).apply()

    /** Своя экранная клавиатура или системная. */
    var ownKeyboard: Boolean
        get() = p.getBoolean("own_keyboard", true)
        set(v) = p.edit().putBoolean("own_keyboard", v).apply()

    /** Отрисовка: "fast" | "compat" | "auto". По умолчанию auto. */
    var render: String
        get() = p.getString("render", "auto") ?: "auto"
        set(v) = p.edit().putString("render", v).apply()
}
