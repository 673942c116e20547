package ru.welleza.browser

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.welleza.browser.HomeActivity.Kind

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class ListActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val store get() = Store(ctx)

    /** Opens the list as HomeActivity.openList() does. */
    private fun start(kind: Kind) = Robolectric.buildActivity(ListActivity::class.java,
        Intent(ctx, ListActivity::class.java).putExtra("kind", kind.name)).setup().also { idle() }
    private fun list(a: Activity) = a.findViewById<LinearLayout>(R.id.list)
    private fun title(a: Activity) = a.findViewById<TextView>(R.id.title).text.toString()
    /** Top line of each list entry: a header or a row's title. */
    private fun rows(a: Activity) = (0 until list(a).childCount).map { i ->
        val v = list(a).getChildAt(i)
        ((v as? ViewGroup)?.getChildAt(0) ?: v).let { (it as TextView).text.toString() }
    }
    private fun s(id: Int) = ctx.getString(id)
    private fun visit(title: String, url: String) = store.touchHistory(Link(title, url))

    // Bookmarks: "mine" first, then the standard ones, each under its header
    @Test fun standardListsMineThenStandard() {
        store.addMine(Link("Кот", "https://example.org/cat"))
        val a = start(Kind.STANDARD).get()
        assertEquals(s(R.string.section_bookmarks), title(a))
        val std = store.standard().map { it.title.ifBlank { it.host } }
        assertEquals(listOf(s(R.string.mine), "Кот", s(R.string.standard)) + std, rows(a))
    }

    // Recent: one site per host, newest first
    @Test fun recentListsRecentSites() {
        visit("A", "https://example.org/a"); visit("B", "https://example.org/b"); visit("C", "https://example.net/")
        val a = start(Kind.RECENT).get()
        assertEquals(s(R.string.section_recent), title(a))
        assertEquals(listOf("C", "B"), rows(a))
    }

    // History: the clear row first, then the pages, newest first; focus and OK on the newest page
    @Test fun historyListsClearRowFirst() {
        visit("A", "https://example.org/a"); visit("B", "https://example.org/b")
        val a = start(Kind.HISTORY).get()
        assertEquals(s(R.string.section_history), title(a))
        val r = rows(a)
        assertEquals(s(R.string.clear_history), r.first())
        assertEquals(listOf("B", "A"), r.takeLast(2))
        assertEquals("B", texts(focus(a)!!).first())
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("https://example.org/b", shadowOf(a).nextStartedActivity.dataString)
        assertFalse(store.history().isEmpty())
    }

    // Focus is on the first row; the row opens its URL in the browser
    @Test fun rowOpensBrowser() {
        visit("A", "https://example.org/a")
        val a = start(Kind.RECENT).get()
        val first = list(a).getChildAt(0)
        assertSame(first, a.window.decorView.findFocus())
        first.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, next.component?.className)
        assertEquals("https://example.org/a", next.dataString)
    }

    // Clearing empties the history and the list says so
    @Test fun clearHistoryEmptiesList() {
        visit("A", "https://example.org/a")
        val a = start(Kind.HISTORY).get()
        list(a).getChildAt(0).performClick()
        assertTrue(store.history().isEmpty())
        assertEquals(listOf(s(R.string.empty_history)), rows(a))
    }

    // Coming back to the screen rebuilds the list with the new page
    @Test fun resumeRebuilds() {
        val c = start(Kind.HISTORY)
        c.pause()
        visit("A", "https://example.org/a")
        c.resume(); idle()
        assertEquals("A", rows(c.get()).last())
    }

    // Empty sections explain themselves
    @Test fun emptyListsExplain() {
        assertEquals(listOf(s(R.string.empty_recent)), rows(start(Kind.RECENT).get()))
        assertEquals(s(R.string.empty_mine), rows(start(Kind.STANDARD).get())[1])
    }
}
