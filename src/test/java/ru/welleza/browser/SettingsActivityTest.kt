/*
 * Robolectric tests of the settings screen on a landscape TV configuration. The first test drives
 * the rows of `settingsList` by focusing a row and sending the remote's centre key. After each
 * press it checks the row's first text, that focus stays on the same row after the list is
 * rebuilt, and the values saved through `Prefs`. The second test sets the WebView default user
 * agent through `ShadowWebSettings`, so the engine row shows the Chrome major version and warns
 * when it is below 80.
 */
package ru.welleza.browser

import android.view.KeyEvent
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebSettings

/** Настройки: ряды переключаются центром пульта, тема открывает выбор, движок показывает версию. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SettingsActivityTest {

    @Test fun rowsCycleOnCentreAndKeepFocus() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }
        val list = a.findViewById<LinearLayout>(R.id.settingsList)
        // Focus comes first so that the centre key reaches this row. The row is then looked up
        // again by index, because the press rebuilds the list and a kept view reference could be
        // stale.
        fun centre(row: Int): String {
            list.getChildAt(row).requestFocus()
            press(a, KeyEvent.KEYCODE_DPAD_CENTER)
            assertEquals(list.getChildAt(row), focus(a))   // фокус остаётся на ряду после перестройки
            return texts(list.getChildAt(row)).first()
        }
        assertEquals("Первый ряд: мои закладки", centre(0))
        // Three more presses step through recent sites, history and standard bookmarks, so the
        // first-row setting has at least four values in this order.
        assertEquals(listOf("Первый ряд: недавние сайты", "Первый ряд: история", "Первый ряд: стандартные закладки"),
            List(3) { centre(0) })
        assertEquals("Размер плиток: мелкие", centre(2))
        assertEquals("Размер плиток: крупные", centre(2))
        // After two presses the label reads "крупные" and the stored `tileSize` is 0, which ties
        // the large-tile label to the value 0.
        assertEquals(0, Prefs(a).tileSize)
        assertEquals(listOf("Отрисовка: быстрая", "Отрисовка: совместимая", "Отрисовка: авто"), List(3) { centre(3) })
        // One press on the keyboard row switches to the system keyboard, and the next assertion
        // checks that `ownKeyboard` is saved as false.
        assertEquals("Клавиатура: системная", centre(4))
        assertEquals(false, Prefs(a).ownKeyboard)
    }

    @Test fun themeRowOpensChooserAndEngineRowShowsVersion() {
        // The major version shown is the number after "Chrome/", here 120, which is at least 80,
        // so no warning is added.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux) Chrome/120.0.6099.230 Safari/537.36")
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }
        val list = a.findViewById<LinearLayout>(R.id.settingsList)
        assertEquals("Тема: Дракон", texts(list.getChildAt(1)).first())
        assertEquals("Движок: 120", texts(list.getChildAt(5)).first())
        list.getChildAt(1).performClick()
        assertEquals(ThemeActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // The agent is changed after the screen was built. The click on row 5 therefore has to
        // read the version again: 79 is below 80, so the row adds the outdated note and its second
        // text becomes `set_engine_about`.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux) Chrome/79.0 Safari/537.36")
        list.getChildAt(5).performClick()
        assertEquals("Движок: 79 — устарел, нужна 80 или новее", texts(list.getChildAt(5)).first())
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.set_engine_about), texts(list.getChildAt(5))[1])
    }
}
