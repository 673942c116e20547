package ru.welleza.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowWebSettings

/** Домашний экран: запуск, адрес, плитки, своя закладка, входящая ссылка, значки, старый движок. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class HomeActivityTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { idle() }

    private fun tiles(a: Activity) = all(a.findViewById(R.id.sections)).filter { it.tag == "tile" }
    private fun urls(a: Activity) = tiles(a).mapNotNull { it.getTag(R.id.tag_url) as? String }
    private fun tile(a: Activity, url: String) = tiles(a).first { it.getTag(R.id.tag_url) == url }
    private fun opened(a: Activity): String? = shadowOf(a).nextStartedActivity?.let {
        it.component?.shortClassName + " " + it.dataString.orEmpty()
    }
    private fun menu(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    private fun keyboard(a: Activity) = all(a.window.decorView).firstOrNull { it is DragonKeyboard }

    @Test fun startShowsClockVersionStandardTilesAndSections() {
        val a = start()
        assertTrue(a.findViewById<TextView>(R.id.clock).text.matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(a.findViewById<TextView>(R.id.date).text.isNotBlank())
        assertEquals("Браузер WelleZa, версия 0.2.51 (57)", a.findViewById<TextView>(R.id.version).text)
        assertEquals(Store.DEFAULTS.map { it.url }.filter { it.isNotBlank() }, urls(a))
        assertEquals(listOf("G", "Google"), texts(tile(a, "https://www.google.com")))
        assertEquals(listOf("Закладки", "Недавние", "История", "Настройки"),
            tiles(a).filter { it.getTag(R.id.tag_url) == null }.map { texts(it).first() })
        // Подсказка следует за фокусом: шапка или плитки.
        val hint = a.findViewById<TextView>(R.id.hint)
        a.findViewById<View>(R.id.address).requestFocus()
        assertEquals(a.getString(R.string.home_hint_header), hint.text)
        tile(a, "https://ya.ru").requestFocus()
        assertEquals(a.getString(R.string.home_hint), hint.text)
    }

    @Test fun firstRowSourceAndTileSizeFollowSettings() {
        Prefs(ctx).apply { firstRow = "history"; tileSize = 0 }
        Store(ctx).touchHistory(Link("Пример", "https://example.org/a"))
        val a = start()
        assertEquals(listOf("https://example.org/a"), urls(a))
        // Три колонки: плитка и два пустых места.
        assertEquals(3, (a.findViewById<ViewGroup>(R.id.sections).getChildAt(0) as ViewGroup).childCount)
    }

    @Test fun addressOpensOwnKeyboardAndGoOpensTypedAddress() {
        val a = start()
        val address = a.findViewById<EditText>(R.id.address)
        address.requestFocus()
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("", address.text.toString())
        val kb = keyboard(a)!!
        for (k in listOf("EN", "y", "a", "a", "⌫", ".ru")) click(kb, k)
        assertEquals("ya.ru", address.text.toString())
        assertTrue(texts(kb).contains("ya.ru  ·  ya.ru"))   // подсказка из Store.suggest
        click(kb, "Перейти")
        assertNull(keyboard(a))
        assertEquals(".BrowserActivity https://ya.ru", opened(a))
    }

    // Удержание ОК на поле адреса — настройки, без клавиатуры.
    @Test fun holdingOkOnAddressOpensSettings() {
        val a = start()
        a.findViewById<View>(R.id.address).requestFocus()
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, hold = true)
        assertEquals(".SettingsActivity ", opened(a))
        assertNull(keyboard(a))
    }

    @Test fun suggestionIsReachedByUpFromLetters() {
        Store(ctx).touchHistory(Link("Пример", "https://example.org/page"))
        val a = start()
        a.findViewById<View>(R.id.address).requestFocus()
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        for (k in listOf("EN", "e", "x")) click(keyboard(a)!!, k)
        assertEquals("q", (focus(a) as TextView).text)
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(".BrowserActivity https://example.org/page", opened(a))
    }

    @Test fun systemKeyboardPerSettingAndBlankAddressOpensHomeSite() {
        Prefs(ctx).ownKeyboard = false
        val a = start()
        val address = a.findViewById<EditText>(R.id.address)
        address.requestFocus()
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertNull(keyboard(a))
        assertTrue(shadowOf(a.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        address.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(".BrowserActivity https://homesite.example/tv", opened(a))
    }

    @Test fun tileOpensPageAndStandardMenuActsOnStore() {
        val a = start()
        tile(a, "https://ya.ru").performClick()
        assertEquals(".BrowserActivity https://ya.ru", opened(a))
        tile(a, "https://www.google.com").performLongClick()
        assertEquals(listOf("Открыть", "В мои закладки", "Переименовать", "Сдвинуть влево", "Сдвинуть вправо", "Удалить"),
            rows(menu()))
        click(menu().window!!.decorView, "Удалить")
        idle()
        assertFalse("https://www.google.com" in urls(a))
        // Удалённая стандартная не возвращается и после нового запуска.
        assertFalse(Store(ctx).standard().any { it.url == "https://www.google.com" })
        tile(a, "https://rutube.ru").performLongClick()
        click(menu().window!!.decorView, "В мои закладки")
        assertEquals(listOf("https://rutube.ru"), Store(ctx).mine().map { it.url })
    }

    @Test fun shortOkOnTileOpensPageOnce() {
        val a = start()
        tile(a, "https://ya.ru").requestFocus()
        press(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(".BrowserActivity https://ya.ru", opened(a))
        assertNull(opened(a))
    }

    @Test fun holdingOkOnTileOpensMenuAndReleaseClicksNothing() {
        val a = start()
        tile(a, "https://ya.ru").requestFocus()
        press(a, KeyEvent.KEYCODE_DPAD_CENTER, hold = true)
        assertEquals("Открыть", rows(menu()).first())
        assertTrue(menu().isShowing)   // отпускание не нажало ряд меню
        assertNull(opened(a))
    }

    @Test fun mineMenuRenamesAndMovesAndRecentMenuOnlyCopies() {
        Store(ctx).apply { addMine(Link("Раз", "https://one.example")); addMine(Link("Два", "https://two.example")) }
        Prefs(ctx).firstRow = "mine"
        val a = start()
        tile(a, "https://one.example").performLongClick()
        assertEquals(listOf("Открыть", "Переименовать", "Сдвинуть влево", "Сдвинуть вправо", "Удалить"), rows(menu()))
        click(menu().window!!.decorView, "Сдвинуть вправо")
        idle()
        assertEquals(listOf("https://two.example", "https://one.example"), urls(a))
        tile(a, "https://two.example").performLongClick()
        click(menu().window!!.decorView, "Переименовать")
        val rename = menu()
        all(rename.window!!.decorView).filterIsInstance<EditText>().first().setText("Второй")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Второй", Store(ctx).mine().first().title)
        // Недавние: только открыть и в свои.
        Store(ctx).touchHistory(Link("", "https://three.example/page"))
        Prefs(ctx).firstRow = "recent"
        val b = start()
        tile(b, "https://three.example/page").performLongClick()
        assertEquals(listOf("Открыть", "В мои закладки"), rows(menu()))
        click(menu().window!!.decorView, "В мои закладки")
        assertEquals(Link("three.example", "https://three.example/page"), Store(ctx).mine().last())
    }

    @Test fun addTileSavesOwnBookmarkAndSkipsEmptyAddress() {
        Prefs(ctx).firstRow = "mine"
        val a = start()
        val add = tiles(a).first { texts(it).first() == "+ Добавить" }
        assertNull(add.getTag(R.id.tag_url))
        add.performClick()
        var dialog = menu()
        dialog.findViewById<EditText>(R.id.bm_url).setText("example.org")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(Link("example.org", "https://example.org")), Store(ctx).mine())
        assertEquals(listOf("https://example.org"), urls(a))
        tiles(a).first { texts(it).first() == "+ Добавить" }.performClick()
        dialog = menu()
        dialog.findViewById<EditText>(R.id.bm_name).setText("Пусто")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(1, Store(ctx).mine().size)
    }

    @Test fun incomingLinkOpensBrowserAtOnceAndOnlyOnce() {
        val c = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news"))).setup()
        assertEquals(".BrowserActivity https://example.org/news", opened(c.get()))
        c.recreate(); idle()   // как после смены темы
        assertNull(opened(c.get()))
    }

    @Test fun launcherHasAppIconAndBanner() {
        val app = ctx.packageManager.getApplicationInfo(ctx.packageName, 0)
        assertEquals(R.mipmap.ic_launcher, app.icon)
        assertEquals(R.drawable.banner, app.banner)
        assertEquals("ru.welleza.browser:mipmap/ic_launcher", ctx.resources.getResourceName(app.icon))
        assertEquals("ru.welleza.browser:drawable/banner", ctx.resources.getResourceName(app.banner))
        assertTrue(ctx.getDrawable(app.icon)!!.intrinsicWidth > 0 && ctx.getDrawable(app.banner)!!.intrinsicWidth > 0)
    }

    @Test fun oldEngineWarningStaysUntilOk() {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux) AppleWebKit/537.36 Chrome/70.0.3538.110 Safari/537.36")
        val a = start()
        val warning = a.findViewById<ViewGroup>(R.id.sections).getChildAt(0)
        assertEquals(listOf(a.getString(R.string.old_engine_title), a.getString(R.string.old_engine_text),
            a.getString(R.string.old_engine_way), "Установлена версия 70", "Понятно"), texts(warning))
        click(warning, "Понятно")
        assertTrue(Prefs(ctx).engineWarnShown)
        assertFalse(texts(a.findViewById(R.id.sections)).contains("Понятно"))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun siteIconsLoadOverHttpAndShowOnTintedTile() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 30)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val asked = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            synchronized(asked) { asked += ex.requestURI.path }
            // Значок есть только у 127.0.0.1; у localhost — ничего.
            val own = ex.requestHeaders.getFirst("Host").startsWith("127.0.0.1")
            val body = if (own && ex.requestURI.path == "/apple-touch-icon.png") png else ByteArray(0)
            if (body.isEmpty()) ex.sendResponseHeaders(404, -1)
            else { ex.responseHeaders.add("Content-Type", "image/png"); ex.sendResponseHeaders(200, body.size.toLong()) }
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/"
            Store(ctx).addMine(Link("Своя", url))
            Prefs(ctx).firstRow = "mine"
            val a = start()
            var image: ImageView? = null
            for (i in 0 until 100) {
                idle()
                image = all(tile(a, url)).filterIsInstance<ImageView>().firstOrNull() ?: run { Thread.sleep(100); null }
                if (image != null) break
            }
            assertNotNull("значок не появился", image)
            assertNotNull((image!!.parent as View).background)   // подложка цвета значка
            assertEquals("/apple-touch-icon.png", asked.first())
            // Хост без значка помечается и больше не запрашивается.
            val icons = Icons(ctx)
            val bad = "http://localhost:${server.address.port}/"
            assertFalse(icons.fetchAll(listOf(bad)))
            val count = asked.size
            assertFalse(icons.fetchAll(listOf(bad)))
            assertEquals(count, asked.size)
        } finally {
            server.stop(0)
        }
    }

    @Test fun storeMigratesOldFilesAndMergesDefaults() {
        val dir = ctx.filesDir
        File(dir, "bookmarks.json").writeText("""[{"title":"Я","url":"https://ya.ru"},{"title":"Своя","url":"https://own.example"}]""")
        File(dir, "recent.json").writeText("""[{"title":"A","url":"https://a.example"},{"title":"B","url":"https://b.example"}]""")
        val store = Store(ctx)
        // Чего не было в старых закладках, считается удалённым.
        assertEquals(listOf("https://ya.ru"), store.standard().map { it.url })
        assertEquals(listOf("https://own.example"), store.mine().map { it.url })
        assertEquals(listOf("https://a.example", "https://b.example"), store.history().map { it.url })
        assertFalse(File(dir, "bookmarks.json").exists() || File(dir, "recent.json").exists())
        val merged = Store.mergeDefaults(listOf(Link("G", "https://www.google.com"), Link("X", "https://gone.example")),
            listOf(Link("", "https://www.youtube.com")))
        assertEquals(listOf("https://www.google.com", "https://ya.ru", "https://rutube.ru", "https://yandex.ru/pogoda",
            "https://www.kinopoisk.ru", "https://sitehub.example"), merged.map { it.url }.filter { it.isNotBlank() })
    }
}

/* ── общие помощники тестов ─────────────────────────────────────── */

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun all(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

fun texts(v: View): List<String> = all(v).filterIsInstance<TextView>().map { it.text.toString() }

/** Нажимает вид с текстом [text] или ближайший нажимаемый вид над ним. */
fun click(root: View, text: String) {
    var view = all(root).first { it is TextView && it.text.toString() == text }
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    idle()
}

/** Ряды меню: первые строки рядов в том же столбце, что и «Открыть». */
fun rows(dialog: AlertDialog): List<String> {
    val open = all(dialog.window!!.decorView).first { it is TextView && it.text.toString() == "Открыть" }
    val box = open.parent.parent as ViewGroup
    return (0 until box.childCount).map { texts(box.getChildAt(it)).first() }
}

/** Вид в фокусе. Activity.getCurrentFocus под Robolectric отдаёт только то, что задал тест. */
fun focus(a: Activity): View? = a.window.decorView.findFocus()

/**
 * Клавиша пульта, как её шлёт система: вне режима касания, в верхнее окно (экран или диалог над
 * ним) через его ViewRootImpl, где D-pad и двигает фокус; вид в фокусе сообщается и тени Activity.
 * [hold] — удержание: между нажатием и отпусканием повтор с флагом долгого нажатия.
 */
fun press(a: Activity, code: Int, hold: Boolean = false) {
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
    val down = KeyEvent(KeyEvent.ACTION_DOWN, code)
    val repeat = KeyEvent.changeTimeRepeat(down, down.eventTime, 1, KeyEvent.FLAG_LONG_PRESS)
    for (e in listOfNotNull(down, repeat.takeIf { hold }, KeyEvent.changeAction(down, KeyEvent.ACTION_UP))) {
        val root = WindowManagerGlobal.getInstance().windowViews.last().parent as ViewRootImpl
        if (!root.view.hasWindowFocus()) { root.windowFocusChanged(true); idle() }
        shadowOf(a).setCurrentFocus(focus(a))
        root.dispatchKeyFromIme(e)
        idle()
    }
}
