/*
 * Shows the browser settings as a vertical list of focusable rows built from Prefs, the current
 * theme and the device engine version. Clicking a row cycles or toggles one preference, then
 * rebuilds the whole list with focus on a given row index. The theme row opens ThemeActivity
 * instead, and onResume recreates the activity when the theme style differs from the one applied
 * in onCreate. The focused row index survives recreation through saved state, and key events go
 * through Rows.handleKey so center or Enter clicks the focused row.
 */
package ru.welleza.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.LinearLayout

class SettingsActivity : Activity() {
    private lateinit var list: LinearLayout
    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, and the style recorded
        // next is what onResume compares against.
        BrowserTheme.apply(this)
        appliedStyle = BrowserTheme.current(this).styleRes
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)
        list = findViewById(R.id.settingsList)
        // Restores the row that had focus before recreation, defaulting to the first row.
        focusIndex = savedInstanceState?.getInt(STATE_FOCUS, 0) ?: 0
        build()
    }

    /** Стиль, с которым создана активность; при смене темы активность пересоздаётся. */
    private var appliedStyle = 0

    override fun onResume() {
        super.onResume()
        if (BrowserTheme.current(this).styleRes != appliedStyle)
            // Posted so recreate runs after onResume has returned, not inside it.
            window.decorView.post { recreate() }
    }

    /**
     * Index of the row to focus once build has added the rows.
     */
    private var focusIndex = 0

    private fun build() {
        list.removeAllViews()
        val theme = BrowserTheme.current(this)
        val tileSizes = resources.getStringArray(R.array.tile_sizes)
        // Any unknown stored value is shown as standard, which matches the else branch of the
        // cycle below.
        val firstRowName = when (prefs.firstRow) {
            "recent" -> getString(R.string.source_recent)
            "mine" -> getString(R.string.source_mine)
            "history" -> getString(R.string.source_history)
            else -> getString(R.string.source_standard)
        }
        val renderName = when (prefs.render) {
            "fast" -> getString(R.string.render_fast)
            "compat" -> getString(R.string.render_compat)
            else -> getString(R.string.render_auto)
        }
        val keyboardName = getString(
            if (prefs.ownKeyboard) R.string.keyboard_own else R.string.keyboard_system)
        val engine = Device.engineVersion(this)
        val engineName = when {
            engine == 0 -> getString(R.string.engine_unknown)
            // 0 means the version is unknown. Versions below ENGINE_MIN are shown as old, and
            // ENGINE_MIN is passed to the string as the threshold.
            engine < Device.ENGINE_MIN -> getString(R.string.engine_old, engine, Device.ENGINE_MIN)
            else -> getString(R.string.engine_ok, engine)
        }
        // Each Triple holds a title, a description and a click action. List order fixes the
        // indices passed to rebuild, and the theme row at index 1 does not rebuild because
        // onResume handles theme changes.
        val items = listOf(
            Triple(getString(R.string.first_row) + ": " + firstRowName,
                getString(R.string.first_row_about)) {
                // Cycles standard, mine, recent, history, then back to standard, so an unknown
                // value also restarts at standard.
                prefs.firstRow = when (prefs.firstRow) {
                    "standard" -> "mine"
                    "mine" -> "recent"
                    "recent" -> "history"
                    else -> "standard"
                }
                rebuild(0)
            },
            Triple(getString(R.string.set_theme) + ": " + theme.title, theme.about) {
                startActivity(Intent(this, ThemeActivity::class.java))
            },
            Triple(getString(R.string.set_tiles) + ": " + tileSizes[prefs.tileSize],
                getString(R.string.set_tiles_about)) {
                // Cycles 0, 1, 2, then 0 again, so a current value of 2 gives 0. The title indexes
                // tileSizes by this value, so the array needs an entry for each of 0 to 2.
                prefs.tileSize = (prefs.tileSize + 1) % 3
                rebuild(2)
            },
            Triple(getString(R.string.set_render) + ": " + renderName,
                getString(R.string.set_render_about)) {
                // auto -> fast -> compat -> auto
                prefs.render = when (prefs.render) {
                    "auto" -> "fast"
                    "fast" -> "compat"
                    else -> "auto"
                }
                rebuild(3)
            },
            Triple(getString(R.string.set_keyboard) + ": " + keyboardName,
                getString(R.string.set_keyboard_about)) {
                // The own keyboard is the default, so the first click switches to the system
                // keyboard.
                prefs.ownKeyboard = !prefs.ownKeyboard
                rebuild(4)
            },
            Triple(getString(R.string.set_engine) + ": " + engineName,
                getString(R.string.set_engine_about)) { rebuild(5) },
        )
        // Each row's click runs the action of its own Triple.
        for ((title, about, action) in items)
            list.addView(Rows.row(this, title, about) { action() }, Rows.params(this))
        // Posted so focus is requested after the new rows are attached, with the stored index
        // clamped to the last row.
        list.post { list.getChildAt(focusIndex.coerceIn(0, list.childCount - 1))?.requestFocus() }
    }

    /** Пересобирает список и ставит фокус на строку с индексом focus. */
    private fun rebuild(focus: Int) {
        // Must be set before build, which reads it when requesting focus.
        focusIndex = focus
        build()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under STATE_FOCUS so that onCreate can put focus back on the same row.
        outState.putInt(STATE_FOCUS, focusIndex)
    }

    /**
     * Center and Enter are consumed when a view has focus, and every other key follows normal
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        Rows.handleKey(event, currentFocus) || super.dispatchKeyEvent(event)

    private companion object {
        const val STATE_FOCUS = "focus"
    }
}
