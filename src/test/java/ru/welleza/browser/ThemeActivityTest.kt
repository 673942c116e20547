/*
 * Tests the theme chooser and how a theme reaches the screens. The chooser lists the themes with "
 * ✓" after the current one and a strip of colour swatches in each row. Picking a row saves the
 * theme, marks it as chosen by the user, and finishes with `RESULT_OK`. A shell theme passed in
 * `BrowserTheme.EXTRA` applies only while the user has not chosen one. Once the user has chosen,
 * the shell theme is offered as an extra first row, and picking that row clears the user-chosen
 * flag. The last test checks that every main screen is recreated in the new theme on resume.
 */
package ru.welleza.browser

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Темы: выбор, тема оболочки из интента, пересоздание экранов. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class ThemeActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Idling after setup lets posted work finish, so the theme list is complete before it is read.
     */
    private fun chooser(intent: Intent = Intent()) =
        Robolectric.buildActivity(ThemeActivity::class.java, intent).setup().get().also { idle() }

    /**
     * Each row's first text is its title, including the "  ✓" mark on the current theme.
     */
    private fun titles(a: Activity): List<String> {
        val list = a.findViewById<LinearLayout>(R.id.themeList)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).first() }
    }

    @Test fun chooserMarksCurrentShowsStripsAndSavesPick() {
        val a = chooser()
        // With nothing saved, Дракон is the current theme, so only it carries the mark.
        assertEquals(listOf("Дракон  ✓", "Строгая", "Детская", "Мягкая"), titles(a))
        // Полоса каждой темы — из её собственной палитры.
        val list = a.findViewById<LinearLayout>(R.id.themeList)
        // The first child of each row is the strip, and each swatch's `ColorDrawable` colour is
        // collected in order.
        val strips = (0 until 4).map { i ->
            val strip = (list.getChildAt(i) as ViewGroup).getChildAt(0) as ViewGroup
            (0 until strip.childCount).map { (strip.getChildAt(it).background as ColorDrawable).color }
        }
        assertTrue(strips.all { it.size == 5 })
        // Five swatches per theme and four distinct colour lists mean that no two themes share the
        // same palette sequence.
        assertEquals(4, strips.toSet().size)
        click(list, "Детская")
        assertEquals(BrowserTheme.KIDS, BrowserTheme.current(ctx))
        assertTrue(BrowserTheme.chosenByUser(ctx))
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test fun shellThemeAppliesUnlessUserChoseThenOffersAsInShell() {
        // No theme has been chosen by the user yet, so the shell's "kids" becomes the current
        // theme.
        chooser(Intent().putExtra(BrowserTheme.EXTRA, "kids"))
        assertEquals(BrowserTheme.KIDS, BrowserTheme.current(ctx))
        // After this save the shell extra no longer overrides the theme, as the next check shows.
        BrowserTheme.save(ctx, BrowserTheme.STRICT)
        val a = chooser(Intent().putExtra(BrowserTheme.EXTRA, "soft"))
        assertEquals(BrowserTheme.STRICT, BrowserTheme.current(ctx))
        // The shell row comes first and names the shell's theme. The saved Строгая keeps the mark,
        // because the shell theme is offered but not applied.
        assertEquals(listOf("Как в оболочке: Мягкая", "Дракон", "Строгая  ✓", "Детская", "Мягкая"), titles(a))
        click(a.findViewById(R.id.themeList), "Как в оболочке: Мягкая")
        assertEquals(BrowserTheme.SOFT, BrowserTheme.current(ctx))
        assertEquals(false, BrowserTheme.chosenByUser(ctx))
    }

    @Test fun screensRecreateInNewTheme() {
        for (screen in listOf(HomeActivity::class.java, SettingsActivity::class.java, ListActivity::class.java,
                BrowserActivity::class.java)) {
            // Resetting to Дракон on every pass makes the switch to Детская a real change for each
            // screen.
            BrowserTheme.save(ctx, BrowserTheme.DRAGON)
            val c = Robolectric.buildActivity(screen, Intent()).setup()
            val first = c.get()
            BrowserTheme.save(ctx, BrowserTheme.KIDS)
            // A pause and resume is enough for a screen to notice the changed theme. A new
            // activity instance proves that it was recreated.
            c.pause().resume()
            idle()
            assertNotSame(screen.simpleName, first, c.get())
            // The recreated screen resolves `dragonBgColor` to the same colour as the `Theme_Kids`
            // style.
            assertEquals(BrowserTheme.color(ContextThemeWrapper(ctx, R.style.Theme_Kids), R.attr.dragonBgColor),
                BrowserTheme.color(c.get(), R.attr.dragonBgColor))
        }
    }
}
