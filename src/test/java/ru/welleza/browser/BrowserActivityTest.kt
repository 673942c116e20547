package ru.welleza.browser

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.*
import android.view.KeyEvent.*
import android.webkit.*
import android.widget.*
import java.lang.reflect.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class BrowserActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val url = "https://example.org/"
    private lateinit var a: BrowserActivity
    private lateinit var web: WebView
    private val sw get() = shadowOf(web)
    private val log = mutableListOf<String>() // what reached the web engine

    /** Opens the page as HomeActivity.open() does. */
    private fun open(): BrowserActivity {
        a = Robolectric.buildActivity(BrowserActivity::class.java,
            Intent(ctx, BrowserActivity::class.java).setData(Uri.parse(url))).setup().get()
        web = a.findViewById(R.id.web)
        engine(); web.requestLayout(); idle()
        // ShadowActivity.getCurrentFocus() ignores real focus: feed it
        a.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, v -> shadowOf(a).setCurrentFocus(v) }
        web.requestFocus() // as onCreate did, when the stub engine swallowed it
        return a
    }

    /** Robolectric's engine is an empty proxy; this one logs calls, keeps size/focus/scroll. */
    private fun engine() {
        val old = ReflectionHelpers.getField<WebViewProvider>(web, "mProvider")
        val real = mapOf(WebViewProvider.ViewDelegate::class.java to old.viewDelegate,
            WebViewProvider.ScrollDelegate::class.java to old.scrollDelegate)
        val h = object : InvocationHandler {
            override fun invoke(p: Any, m: Method, args: Array<out Any?>?): Any? {
                val x = args ?: arrayOf()
                return when (m.name) {
                    "getViewDelegate", "getScrollDelegate" -> Proxy.newProxyInstance(m.returnType.classLoader, arrayOf(m.returnType), this)
                    "setFrame" -> web.PrivateAccess().super_setFrame(x[0] as Int, x[1] as Int, x[2] as Int, x[3] as Int)
                    "requestFocus" -> web.PrivateAccess().super_requestFocus(x[0] as Int, x[1] as Rect?)
                    "findFocus" -> x[0]
                    "computeVerticalScrollOffset" -> web.scrollY
                    "computeVerticalScrollRange" -> 10_000
                    "onTouchEvent" -> (x[0] as MotionEvent).let { log += "touch ${it.action} ${it.x} ${it.y}"; true }
                    else -> { log += m.name; m.invoke(real[m.declaringClass] ?: old, *x) }
                }
            }
        }
        val c = WebViewProvider::class.java
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(c.classLoader, arrayOf(c), h))
    }

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun key(code: Int, repeat: Int = 0) {
        a.dispatchKeyEvent(KeyEvent(0, 0, ACTION_DOWN, code, repeat))
        a.dispatchKeyEvent(KeyEvent(0, 0, ACTION_UP, code, 0)); idle()
    }
    /** Presses [code] until [done], at most 60 times. */
    private fun press(code: Int, done: () -> Boolean) = repeat(60) { if (!done()) key(code) }
    private fun button(t: String) = all(a.window.decorView).filterIsInstance<Button>().single { it.text.toString() == t }
    private fun input() = all(a.window.decorView).filterIsInstance<EditText>().single()
    private fun click(id: Int) = a.findViewById<View>(id).performClick().also { idle() }
    private fun cursor() = a.findViewById<CursorView>(R.id.cursor)
    private fun offline() = a.findViewById<View>(R.id.offline).visibility
    private fun keyboard() = DragonKeyboard.isShown(a)
    private fun pole() = sw.getJavascriptInterface(PoleStranicy.ИМЯ) as PoleStranicy
    private fun field(value: String, type: String, multi: Boolean) { pole().встал(value, type, multi); idle() }
    private fun request(main: Boolean) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "isForMainFrame") main else null } as WebResourceRequest
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = ""
    }

    // The intent's URL is loaded and the cursor starts in the middle
    @Test fun startLoadsUrl() {
        open()
        assertEquals(url, sw.lastLoadedUrl)
        assertEquals(cursor().height / 2f, cursor().cy, 0f)
    }

    // A finished page lands in history and gets the field-tracking script
    @Test fun finishedPageGoesToHistory() {
        open()
        sw.webViewClient.onPageFinished(web, url)
        assertEquals(url, Store(ctx).history().first().url)
        assertEquals(PoleStranicy.СЛЕЖЕНИЕ, sw.lastEvaluatedJavascript)
    }

    // A page already in "mine" opens starred; the star removes it, then adds it back
    @Test fun starTogglesMine() {
        Store(ctx).addMine(Link("Example", url))
        val star = open().findViewById<Button>(R.id.btn_star)
        assertEquals(a.getString(R.string.btn_star_on), star.text.toString())
        star.performClick()
        assertFalse(Store(ctx).isMine(url)); assertEquals(a.getString(R.string.btn_star), star.text.toString())
        star.performClick()
        assertTrue(Store(ctx).isMine(url)); assertEquals(a.getString(R.string.btn_star_on), star.text.toString())
    }

    // Mode: desktop user agent and reload, then back to the default one
    @Test fun modeSwitchesUserAgent() {
        val mode = open().findViewById<Button>(R.id.btn_mode)
        val tv = web.settings.userAgentString
        mode.performClick()
        assertTrue(web.settings.userAgentString.contains("X11; Linux x86_64"))
        assertEquals(a.getString(R.string.btn_tv), mode.text.toString())
        mode.performClick()
        assertEquals(tv, web.settings.userAgentString)
        assertEquals(a.getString(R.string.btn_pc), mode.text.toString())
        assertEquals(2, sw.reloadInvocations)
    }

    // Bar buttons act on the page; home closes the screen
    @Test fun barButtonsActOnPage() {
        open()
        sw.pushEntryToHistory("${url}1"); sw.pushEntryToHistory("${url}2")
        click(R.id.btn_back); assertEquals(1, sw.goBackInvocations)
        click(R.id.btn_forward); assertEquals(1, sw.goForwardInvocations)
        click(R.id.btn_reload); assertEquals(1, sw.reloadInvocations)
        click(R.id.btn_zoom_in); click(R.id.btn_zoom_out)
        assertEquals(listOf("zoomIn", "zoomOut"), log.filter { it.startsWith("zoom") })
        click(R.id.btn_home)
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    // D-pad moves the cursor; centre touches the page at the cursor
    @Test fun dpadMovesCursorAndCentreTouches() {
        open()
        val c = cursor(); val x = c.cx; val y = c.cy
        key(KEYCODE_DPAD_RIGHT); key(KEYCODE_DPAD_DOWN)
        assertEquals(x + 20, c.cx, 0f); assertEquals(y + 20, c.cy, 0f)
        key(KEYCODE_DPAD_CENTER)
        assertEquals(listOf("touch 0 ${c.cx} ${c.cy}", "touch 1 ${c.cx} ${c.cy}"), log.filter { it.startsWith("touch") })
    }

    // Up at the top of an unscrolled page goes to the bar, down comes back to the page
    @Test fun upAtTopGoesToBar() {
        open()
        val c = cursor()
        press(KEYCODE_DPAD_UP) { c.cy <= 0 }
        assertSame(a.findViewById<ViewGroup>(R.id.bar).getChildAt(0), a.currentFocus)
        key(KEYCODE_DPAD_DOWN)
        assertSame(web, a.currentFocus)
        key(KEYCODE_DPAD_DOWN)
        assertEquals(20f, c.cy, 0f)
    }

    // Edges scroll the page (a scrolled page keeps focus at the top); a held key steps 2x
    @Test fun cursorEdgesScrollPage() {
        open()
        val c = cursor(); val y = c.cy
        web.scrollTo(0, 100)
        key(KEYCODE_DPAD_UP, repeat = 3)
        assertEquals(y - 40, c.cy, 0f)
        press(KEYCODE_DPAD_UP) { c.cy <= 0 }
        assertEquals(80, web.scrollY); assertSame(web, a.currentFocus)
        press(KEYCODE_DPAD_DOWN) { c.cy >= c.height - 1 }
        assertEquals(100, web.scrollY)
        press(KEYCODE_DPAD_RIGHT) { c.cx >= c.width - 1 }
        assertEquals(20, web.scrollX)
    }

    // A main-frame error shows the offline screen; retry hides it and reloads
    @Test fun mainFrameErrorShowsOffline() {
        open()
        sw.webViewClient.onReceivedError(web, request(true), error)
        assertEquals(View.VISIBLE, offline())
        assertSame(a.findViewById(R.id.btn_retry), a.currentFocus)
        click(R.id.btn_retry)
        assertEquals(View.GONE, offline())
        assertEquals(1, sw.reloadInvocations)
        assertSame(web, a.currentFocus)
    }

    // Sub-frame errors ignored; error page not in history; a new load hides offline
    @Test fun errorRules() {
        open()
        val client = sw.webViewClient
        client.onReceivedError(web, request(false), error)
        assertEquals(View.GONE, offline())
        client.onReceivedError(web, request(true), error)
        client.onPageFinished(web, url)
        assertTrue(Store(ctx).history().isEmpty())
        client.onPageStarted(web, url, null)
        assertEquals(View.GONE, offline())
    }

    // A field reported after a click opens the app keyboard; Go fills and submits it; the next
    // page forgets that field, so OK there opens nothing
    @Test fun pageFieldOpensKeyboard() {
        open()
        key(KEYCODE_DPAD_CENTER)
        field("кот", "text", false)
        assertTrue(keyboard())
        assertEquals("кот", input().text.toString())
        button("Перейти").performClick(); idle()
        assertFalse(keyboard())
        assertEquals(PoleStranicy.отправить(), sw.lastEvaluatedJavascript)
        assertEquals(View.GONE, input().visibility)
        assertSame(web, a.currentFocus)
        sw.webViewClient.onPageStarted(web, "${url}next", null)
        key(KEYCODE_DPAD_CENTER); later(1000)
        assertFalse(keyboard())
    }

    // A late report opens nothing; a click into the focused field does; after ушёл() not
    @Test fun fieldOpenRules() {
        open()
        key(KEYCODE_DPAD_CENTER); later(2000)
        field("ab", "text", false)
        assertFalse(keyboard())
        key(KEYCODE_DPAD_CENTER); later(1000)
        assertTrue(keyboard())
        assertEquals("ab", input().text.toString())
        button("Перейти").performClick()
        pole().ушёл(); idle()
        key(KEYCODE_DPAD_CENTER); later(1000)
        assertFalse(keyboard())
    }

    // A multi-line field gets the typed text without submit; a password is typed hidden
    @Test fun fieldFillRules() {
        open()
        key(KEYCODE_DPAD_CENTER)
        field("ab", "textarea", true)
        button("й").performClick()
        button("Перейти").performClick(); idle()
        assertEquals(PoleStranicy.вложить("abй"), sw.lastEvaluatedJavascript)
        key(KEYCODE_DPAD_CENTER)
        field("", "password", false)
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, input().inputType and InputType.TYPE_MASK_VARIATION)
    }

    // Back closes the keyboard (back to the page), then goes back in history, then finishes
    @Test fun backOrder() {
        open()
        sw.pushEntryToHistory("${url}1"); sw.pushEntryToHistory("${url}2")
        key(KEYCODE_DPAD_CENTER)
        field("", "text", false)
        key(KEYCODE_BACK)
        assertFalse(keyboard()); assertEquals(0, sw.goBackInvocations)
        assertEquals(View.GONE, input().visibility); assertSame(web, a.currentFocus)
        key(KEYCODE_BACK)
        assertEquals(1, sw.goBackInvocations); assertFalse(a.isFinishing)
        key(KEYCODE_BACK)
        assertTrue(a.isFinishing)
    }

    // Render setting: "compat" is a software layer, "fast" a hardware one
    @Test fun renderSetting() {
        Prefs(ctx).render = "compat"
        assertEquals(View.LAYER_TYPE_SOFTWARE, open().findViewById<WebView>(R.id.web).layerType)
        Prefs(ctx).render = "fast"
        assertEquals(View.LAYER_TYPE_HARDWARE, open().findViewById<WebView>(R.id.web).layerType)
    }
}
