/*
 * Builds the home screen of a TV-style browser: a clock and date updated by a repeating runnable,
 * an address field, a first row of link tiles chosen in settings, and a fixed row of section
 * tiles, all placed inside the `sections` container. onCreate finds the views and sets up the
 * listeners. onResume either recreates the activity after a theme change, or starts the clock,
 * rebuilds the grid and starts a background icon fetch that rebuilds again when icons arrive.
 * rebuild removes every child view, then adds an optional engine warning, the link grid and the
 * section row. On the next loop pass it restores focus, using the tile URL or view id that the
 * global focus listener recorded and that is saved across recreation. Keys go to DragonKeyboard
 * first, then to Rows for tiles and header views, and tile menus change Store and then call
 * rebuild.
 */
package ru.welleza.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Домашний экран: строка адреса, часы с датой, первый ряд плиток-ссылок
 * (выбирается в настройках) и ряд плиток-разделов.
 */
class HomeActivity : Activity() {

    /** Что показать в ряду плиток-ссылок. */
    enum class Kind { STANDARD, MINE, RECENT, HISTORY }

    /**
     * Provides the link lists and address suggestions, and receives every edit made from tile
     * menus and dialogs. It is assigned in onCreate, so using it earlier throws.
     */
    private lateinit var store: Store
    private lateinit var icons: Icons
    private lateinit var prefs: Prefs
    /**
     * Container that rebuild empties and refills. Every tile, note, warning and section row lives
     * under it, and firstTile and findTile search from here.
     */
    private lateinit var sections: LinearLayout
    private lateinit var address: EditText
    private lateinit var clock: TextView
    private lateinit var date: TextView
    private lateinit var hint: TextView
    /**
     * Main-looper handler. It runs the clock tick and carries rebuilds from the icon worker thread
     * back to the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Checked and set on the UI thread before the worker starts, and cleared in the worker's
     * finally block. This keeps a second fetch from starting while one is still running. It is
     * volatile because another thread writes it.
     */
    @Volatile private var fetching = false

    /** Тема, с которой открылись. При её смене экран пересоздаётся. */
    private var appliedTheme = 0

    /** Последний фокус — чтобы вернуть его после перестройки или пересоздания экрана. */
    private var lastFocusId = View.NO_ID
    /**
     * URL of the last focused link tile. When it is set and nothing was focused at rebuild time,
     * restoreFocus tries it before lastFocusId.
     */
    private var lastFocusUrl: String? = null

    companion object {
        /**
         * Tag for header views. The focus listener switches the bottom hint when a view with this
         * tag gains focus, and dispatchKeyEvent sends its keys to Rows.
         */
        private const val HEADER = "header"
        /**
         * Tag on every focusable tile: link tiles, section tiles and the "add" tile. firstTile,
         * findTile and dispatchKeyEvent all test for it.
         */
        private const val TILE = "tile"

        /**
         * Bundle keys that onSaveInstanceState writes and onCreate reads back, so focus survives
         * recreation.
         */
        private const val STATE_FOCUS_ID = "focus_id"
        private const val STATE_FOCUS_URL = "focus_url"
    }

    /**
     * Formats the time in the device locale and the date in Russian, capitalising the first letter
     * of the weekday name. It then re-posts itself every 15 seconds, so the minute shown can lag
     * by up to that long. It runs only between the post in onResume and the removal in onPause.
     */
    private val tick = object : Runnable {
        override fun run() {
            val now = Date()
            clock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
            date.text = SimpleDateFormat("EEEE, d MMMM", Locale("ru")).format(now)
                .replaceFirstChar { it.uppercase() }
            ui.postDelayed(this, 15_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before the layout is inflated. Its style resource is recorded so
        // that onResume can detect a theme chosen on another screen.
        BrowserTheme.apply(this)
        appliedTheme = BrowserTheme.current(this).styleRes
        super.onCreate(savedInstanceState)
        // Пришли с адресом из другого приложения — сразу открываем его в браузере; при
        // пересоздании экрана (тема, поворот) интент тот же, но адрес уже открыт.
        val url = intent?.dataString.orEmpty()
        if (savedInstanceState == null && url.isNotBlank())
            startActivity(Intent(this, BrowserActivity::class.java).setData(Uri.parse(url)))
        setContentView(R.layout.activity_home)

        store = Store(this)
        icons = Icons(this)
        prefs = Prefs(this)
        sections = findViewById(R.id.sections)
        address = findViewById(R.id.address)
        clock = findViewById(R.id.clock)
        date = findViewById(R.id.date)
        hint = findViewById(R.id.hint)

        // Focus memory is read back only after recreation. The first rebuild then uses it in
        // restoreFocus.
        if (savedInstanceState != null) {
            lastFocusId = savedInstanceState.getInt(STATE_FOCUS_ID, View.NO_ID)
            lastFocusUrl = savedInstanceState.getString(STATE_FOCUS_URL)
        }
        showVersion()
        // Подсказка внизу следует за фокусом: на шапке — одна, на остальном — другая.
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            hint.setText(if (newFocus?.tag == HEADER) R.string.home_hint_header else R.string.home_hint)
            // Запоминаем фокус: плитку — по адресу, остальное — по id.
            newFocus?.let {
                // Only link tiles carry tag_url, so a non-null value means a link tile took focus.
                // Clearing lastFocusId in that case stops a stale id from winning over the URL.
                val url = it.getTag(R.id.tag_url) as? String
                lastFocusUrl = url
                // Section tiles carry no URL and no id. Their id is View.NO_ID, so focus on them
                // falls back to the first tile.
                lastFocusId = if (url == null) it.id else View.NO_ID
            }
        }

        // Адрес по умолчанию; при входе в поле он стирается.
        address.setText("homesite.example/tv")
        // The first lambda clears the field only while it still holds the default text. The second
        // asks Store for suggestions. The trailing lambda opens the typed address.
        Keyboard.attach(address,
            { if (address.text.toString() == "homesite.example/tv") address.setText("") },
            { store.suggest(it) }
        ) {
            // Address.toUrl turns typed text into a URL. If the result is blank, open ignores it
            // and nothing happens.
            val typed = address.text.toString()
            // Пустая строка ведёт на домашний сайт.
            open(if (typed.isBlank()) "https://homesite.example/tv" else Address.toUrl(typed))
        }
        // Долгое нажатие на строку адреса открывает настройки.
        address.setOnLongClickListener { openSettings(); true }

        findViewById<ImageButton>(R.id.themeButton).setOnClickListener {
            startActivity(Intent(this, ThemeActivity::class.java))
        }
        findViewById<ImageButton>(R.id.settingsButton).setOnClickListener { openSettings() }
        // The brand label opens the same home site as an empty address line.
        findViewById<TextView>(R.id.brandSite).setOnClickListener { open("https://homesite.example/tv") }
    }

    /**
     * Stores the focus memory so that a theme change or rotation brings focus back to the same
     * tile or view.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_FOCUS_ID, lastFocusId)
        outState.putString(STATE_FOCUS_URL, lastFocusUrl)
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /** Строка с названием и версией приложения. */
    private fun showVersion() {
        // If the package lookup or the string formatting throws, the version line stays empty and
        // onCreate continues.
        val versionText = try {
            val info = packageManager.getPackageInfo(packageName, 0)
            getString(R.string.version_line, getString(R.string.app_name), info.versionName, info.versionCode)
        } catch (_: Exception) { "" }
        findViewById<TextView>(R.id.version).text = versionText
    }

    /** При возврате: сменилась тема — пересоздаём экран, иначе перестраиваем плитки. */
    override fun onResume() {
        super.onResume()
        // A mismatch with the style resource applied in onCreate means the theme was changed while
        // this screen was in the background.
        if (BrowserTheme.current(this).styleRes != appliedTheme) {
            // recreate() откладываем до следующего прохода очереди.
            window.decorView.post { if (!isFinishing) recreate() }
            // Returning here skips the clock, rebuild and icon fetch. The recreated instance does
            // them in its own onResume.
            return
        }
        ui.post(tick)
        // Puts the default text back when the user left the field empty, so the clear-on-entry
        // lambda has something to clear again.
        if (address.text.toString().isBlank()) address.setText("homesite.example/tv")
        rebuild()
        fetchMissingIcons()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with ui.post(tick) in onResume, so the clock does not keep rescheduling itself
        // while the screen is hidden.
        ui.removeCallbacks(tick)
    }

    /**
     * Сначала клавиши отдаются DragonKeyboard, затем навигация по плиткам
     * и шапке идёт через Rows.handleKey.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // DragonKeyboard sees every key first. Only when it declines and focus is on a tile or
        // header does Rows.handleKey get a chance to move focus. Everything else falls through to
        // default dispatch.
        if (DragonKeyboard.handleKey(this, event)) return true
        val focused = currentFocus
        if (focused != null && (focused.tag == TILE || focused.tag == HEADER) &&
            Rows.handleKey(event, focused)) return true
        return super.dispatchKeyEvent(event)
    }

    /** Открывает адрес в BrowserActivity; пустой игнорируется. */
    private fun open(url: String) {
        // A blank URL starts nothing, which covers a failed Address.toUrl conversion.
        if (url.isBlank()) return
        startActivity(Intent(this, BrowserActivity::class.java).setData(Uri.parse(url)))
    }

    /** Догружает значки сайтов в фоне и перестраивает экран, если что-то нашлось. */
    private fun fetchMissingIcons() {
        if (fetching) return
        // URLs come from the standard, own and full history lists whatever row is shown, so icons
        // are ready after the first-row setting changes.
        val urls = (store.standard() + store.mine() + store.history()).map { it.url }
        fetching = true
        // fetchAll runs off the UI thread. The rebuild is posted to the main thread only when it
        // reports a find and the activity is not finishing.
        Thread {
            val found = try {
                icons.fetchAll(urls)
            } finally {
                fetching = false
            }
            if (found) ui.post { if (!isFinishing) rebuild() }
        }.start()
    }

    private fun rebuild() {
        // Перестройка выкидывает все вью вместе с фокусом: запоминаем адрес
        // плитки в фокусе и возвращаем фокус в следующем тике.
        val focusedUrl = currentFocus?.getTag(R.id.tag_url) as? String
        sections.removeAllViews()
        // The warning box sits above the grid on every rebuild until its button sets
        // engineWarnShown.
        if (Device.isEngineOld(this) && !prefs.engineWarnShown) addEngineWarning()
        // Свои закладки завершаются плиткой «добавить».
        addGrid(firstRowLinks(), firstRowKind(),
            if (firstRowKind() == Kind.MINE) sectionTile(getString(R.string.add_tile), "") { addDialog() } else null)
        addSections()
        // Posted so that the tile lookup runs after the new views are attached and can take focus.
        sections.post { restoreFocus(focusedUrl) }
    }

    /**
     * The URL captured at rebuild wins. lastFocusUrl is used only when nothing was focused at that
     * moment. Example: after a bookmark is removed, its URL finds no tile, so lastFocusId is tried
     * next. Focusing that tile had set lastFocusId to NO_ID, so focus falls to the first tile.
     */
    private fun restoreFocus(url: String?) {
        // Плитка по адресу, затем вью по id, затем первая плитка.
        val target = (url ?: lastFocusUrl)?.let { findTile(sections, it) }
            ?: lastFocusId.takeIf { it != View.NO_ID }?.let { findViewById<View>(it) }?.takeIf { it.isFocusable }
            ?: firstTile(sections)
        target?.requestFocus()
    }

    /** Какой ряд показывать первым — по настройке. */
    private fun firstRowKind(): Kind = when (prefs.firstRow) {
        "mine" -> Kind.MINE
        "recent" -> Kind.RECENT
        "history" -> Kind.HISTORY
        else -> Kind.STANDARD
    }

    /** Ссылки первого ряда; недавние и история — не больше двух рядов. */
    private fun firstRowLinks(): List<Link> = when (firstRowKind()) {
        Kind.MINE -> store.mine()
        // Recent and history are capped at two full rows; with 4 columns that is 8 tiles. Own and
        // standard bookmarks are not capped.
        Kind.RECENT -> store.recentSites(columns * 2)
        Kind.HISTORY -> store.history().take(columns * 2)
        Kind.STANDARD -> store.standard()
    }

    /** Ряд плиток-разделов: закладки, недавние, история, настройки. */
    private fun addSections() {
        // Section tiles get zero width with weight 1, so the four share the row equally.
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val items = listOf(
            Triple(R.string.section_bookmarks, R.string.bookmarks_about) { openList(Kind.STANDARD) },
            Triple(R.string.section_recent, R.string.recent_about) { openList(Kind.RECENT) },
            Triple(R.string.section_history, R.string.history_about) { openList(Kind.HISTORY) },
            Triple(R.string.section_settings, R.string.settings_about) { openSettings() },
        )
        for ((title, about, tap) in items) {
            row.addView(sectionTile(getString(title), getString(about), tap), sectionParams())
        }
        sections.addView(row)
    }

    /**
     * Same height as a link tile (tileH), so both rows line up.
     */
    private fun sectionParams() = LinearLayout.LayoutParams(0, tileH, 1f).apply {
        setMargins(dp(8), dp(8), dp(8), dp(8))
    }

    /**
     * A section tile is tagged TILE, so it takes part in Rows navigation and the firstTile
     * fallback. It has no tag_url, so focus on it is remembered by view id. Its title is 2sp
     * larger than link titles and its caption 5sp smaller; at the middle tile size that gives 20sp
     * and 13sp.
     */
    private fun sectionTile(title: String, about: String, tap: () -> Unit): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundResource(BrowserTheme.res(this@HomeActivity, R.attr.dragonCardBg))
            setPadding(dp(14), dp(10), dp(14), dp(10))
            isFocusable = true
            // Focusable in touch mode as well, so the tile can hold focus for both remote keys and
            // touch.
            isFocusableInTouchMode = true
            tag = TILE
            setOnClickListener { tap() }
            addView(TextView(this@HomeActivity).apply {
                text = title
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonAccent))
                textSize = titleSp + 2f
                maxLines = 1
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(TextView(this@HomeActivity).apply {
                text = about
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonTextDim))
                textSize = titleSp - 5f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            })
        }

    private fun openList(kind: Kind) {
        // The kind travels as its enum name under the "kind" extra, so the receiving screen has to
        // read the same string.
        startActivity(Intent(this, ListActivity::class.java).putExtra("kind", kind.name))
    }

    /** Первая плитка в дереве вью — куда по умолчанию встаёт фокус. */
    private fun firstTile(v: View): View? {
        // Depth-first search in child order. It descends only into LinearLayout children, which is
        // how section rows and grid lines are built.
        if (v.tag == TILE) return v
        if (v is LinearLayout) for (i in 0 until v.childCount) firstTile(v.getChildAt(i))
            ?.let { return it }
        return null
    }

    /** Плитка с данным адресом. */
    private fun findTile(v: View, url: String): View? {
        // Same walk as firstTile, matching tag_url by equality. If a URL appears twice, the first
        // tile in layout order wins.
        if (v.tag == TILE && v.getTag(R.id.tag_url) == url) return v
        if (v is LinearLayout) for (i in 0 until v.childCount) findTile(v.getChildAt(i), url)
            ?.let { return it }
        return null
    }

    /* ── общий конструктор сетки ─────────────────────────────────────── */

    /** Ширина плитки: ширина экрана без отступов, делённая на колонки, минус поля. */
    private val tileW get() = (resources.displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.screen_padding) * 2) / columns - dp(8) * 2
    /**
     * Zero width with weight 1 splits the line evenly. Filler views use the same params, so tiles
     * in a short last row keep the same width as the rows above.
     */
    private fun tileParams() = LinearLayout.LayoutParams(0, tileH, 1f).apply {
        setMargins(dp(8), dp(8), dp(8), dp(8))
    }

    /** Предупреждение о старом движке WebView с кнопкой «понятно». */
    private fun addEngineWarning() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(BrowserTheme.res(this@HomeActivity, R.attr.dragonCardBg))
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        box.addView(TextView(this).apply {
            text = getString(R.string.old_engine_title)
            textSize = 20f
            setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonAccent))
        })
        box.addView(TextView(this).apply {
            text = getString(R.string.old_engine_text)
            textSize = 16f
            setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonCardText))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        box.addView(TextView(this).apply {
            text = getString(R.string.old_engine_way)
            textSize = 16f
            setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonText))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        // Установленная версия движка.
        box.addView(TextView(this).apply {
            text = getString(R.string.old_engine_version, Device.engineVersion(this@HomeActivity))
            textSize = 13f
            setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonTextDim))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        // The button stores the flag and rebuilds, and that rebuild no longer adds this box.
        val ok = Rows.row(this, getString(R.string.old_engine_ok), big = true) {
            prefs.engineWarnShown = true
            rebuild()
        }
        box.addView(ok, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        sections.addView(box, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(8); marginStart = dp(8); marginEnd = dp(8) })
    }

    @Suppress("unused")
    private fun addSubHeader(text: String) {
        val view = TextView(this).apply {
            this.text = text
            setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonText))
            textSize = 16f
            setPadding(dp(8), dp(4), 0, dp(2))
        }
        sections.addView(view)
    }

    /**
     * Shown by addGrid in place of an empty grid.
     */
    private fun addNote(text: String) {
        val view = TextView(this).apply {
            this.text = text
            setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonTextDim))
            textSize = 17f
            setPadding(dp(6), 0, 0, dp(16))
        }
        sections.addView(view)
    }

    // Размеры зависят от выбранного в настройках размера плиток.
    private val columns get() = intArrayOf(3, 4, 5)[prefs.tileSize]
    private val titleSp get() = floatArrayOf(21f, 18f, 15f)[prefs.tileSize]
    /** Плитка с соотношением сторон 16:9. */
    private val tileH get() = tileW * 9 / 16
    private val iconPx get() = (tileH * 0.65f).toInt()

    /**
     * Плитки ссылок рядами по [columns]; [trailing] — необязательная вью после них.
     * Неполный ряд добивается пустыми вью, пустой список заменяется заметкой.
     */
    private fun addGrid(links: List<Link>, kind: Kind, trailing: View?) {
        // The trailing "add" tile counts as a cell and takes a grid slot. The own-bookmarks row
        // therefore never shows the note, while an empty recent, history or standard list does.
        val cells: List<View> = links.map { tile(it, kind) } + listOfNotNull(trailing)
        if (cells.isEmpty()) {
            addNote(getString(R.string.no_mine))
            return
        }
        // Example: 5 cells with 4 columns make lines of 4 and 1, and the second line gets 3 empty
        // filler views.
        for (row in cells.chunked(columns)) {
            val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEach { line.addView(it, tileParams()) }
            repeat(columns - row.size) { line.addView(View(this), tileParams()) }
            sections.addView(line)
        }
    }

    /** Подложка под значок: основной цвет сайта, смешанный с фоном темы. */
    private fun tintFrame(frame: View, host: String) {
        // When Icons has no dominant colour for the host, the frame keeps no background at all.
        val accent = icons.dominantColor(host) ?: return
        val bg = BrowserTheme.color(this, R.attr.dragonBgColor)
        frame.background = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            // The site colour is mixed with the theme background, in a share that Icons.tintPart
            // chooses from that background.
            setColor(Icons.blend(accent, bg, Icons.tintPart(bg)))
        }
    }

    /**
     * The title falls back to the host when blank. The picture is chosen in order: a bundled image
     * for the host when its resource id is nonzero, then a large fetched icon, then the first
     * letter of the title.
     */
    private fun tile(link: Link, kind: Kind): View {
        val title = link.title.ifBlank { link.host }
        val img = icons.load(link.host)
        val home = Icons.tileImage(this, link.host)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(BrowserTheme.res(this@HomeActivity, R.attr.dragonCardBg))
            setPadding(dp(5), dp(5), dp(5), dp(4))
            isFocusable = true
            isFocusableInTouchMode = true
            tag = TILE
            // The URL tag is what marks a link tile for the focus listener, findTile and
            // restoreFocus.
            setTag(R.id.tag_url, link.url)

            // Картинка плитки: своя из ресурсов, крупный значок на подложке
            // или первая буква названия.
            val frame = FrameLayout(this@HomeActivity).apply {
                if (home != 0) {
                    addView(ImageView(this@HomeActivity).apply {
                        setImageResource(home)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                } else if (Icons.isBig(img)) {
                    tintFrame(this, link.host)
                    addView(ImageView(this@HomeActivity).apply {
                        setImageBitmap(img)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        (tileH * 0.12f).toInt().let { setPadding(it, it, it, it) }
                    }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                } else {
                    tintFrame(this, link.host)
                    addView(TextView(this@HomeActivity).apply {
                        text = title.take(1).uppercase()
                        gravity = Gravity.CENTER
                        textSize = titleSp + 14
                        setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonText))
                    }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
            }
            // The picture takes all height left after the title line, through zero height and
            // weight 1.
            addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

            addView(TextView(this@HomeActivity).apply {
                // Own bookmarks get a star before the title in the own-bookmarks row.
                text = if (kind == Kind.MINE) "\u2605 $title" else title
                gravity = Gravity.CENTER_HORIZONTAL
                setTextColor(BrowserTheme.color(this@HomeActivity, R.attr.dragonCardText))
                textSize = titleSp
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(2)
            })

            setOnClickListener { open(link.url) }
            // Returning true consumes the long press, so the click that would open the link does
            // not also fire.
            setOnLongClickListener { tileMenu(link, kind); true }
        }
    }

    /** Меню действий плитки. */
    private fun tileMenu(link: Link, kind: Kind) {
        val title = link.title.ifBlank { link.host }
        // Declared before the rows so their lambdas can dismiss it. They run only after show, by
        // which time it is assigned.
        var dialog: AlertDialog? = null
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(12))
        }
        val actions = mutableListOf<Pair<Int, () -> Unit>>()
        // "Open" is always the first row, and setOnShowListener gives it focus.
        actions += R.string.bm_open to { open(link.url) }
        when (kind) {
            // A move passes -1 or +1 to shift the bookmark left or right in stored order. Every
            // action ends in rebuild so the grid matches Store again.
            Kind.MINE -> actions += listOf(
                R.string.bm_rename to { renameDialog(link, kind) },
                R.string.bm_left to { store.moveMine(link.url, -1); rebuild() },
                R.string.bm_right to { store.moveMine(link.url, 1); rebuild() },
                R.string.bm_remove to { store.removeMine(link.url); Toast.makeText(this, R.string.removed, Toast.LENGTH_SHORT).show(); rebuild() },
            )
            Kind.STANDARD -> actions += listOf(
                R.string.bm_to_mine to { store.addMine(link); Toast.makeText(this, R.string.added, Toast.LENGTH_SHORT).show(); rebuild() },
                R.string.bm_rename to { renameDialog(link, kind) },
                R.string.bm_left to { store.moveStandard(link.url, -1); rebuild() },
                R.string.bm_right to { store.moveStandard(link.url, 1); rebuild() },
                R.string.bm_remove to { store.removeStandard(link.url); Toast.makeText(this, R.string.removed, Toast.LENGTH_SHORT).show(); rebuild() },
            )
            // «Недавно» и «История» просто копируют в свои закладки.
            else -> actions += R.string.bm_to_mine to {
                // Copies with the displayed title, so a link with a blank stored title is saved
                // under its host name.
                store.addMine(Link(title, link.url))
                Toast.makeText(this, R.string.added, Toast.LENGTH_SHORT).show(); rebuild()
            }
        }
        // Each row dismisses the menu before running its action, so a rename dialog opens only
        // after the menu has closed.
        for ((textRes, action) in actions) box.addView(Rows.row(this, getString(textRes)) { dialog?.dismiss(); action() }, Rows.params(this))
        dialog = AlertDialog.Builder(this).setTitle(getString(R.string.bm_actions_title, title)).setView(box).create()
        Rows.attach(dialog)
        // Child 0 is the "Open" row, added first above.
        dialog.setOnShowListener { box.getChildAt(0).requestFocus() }
        dialog.show()
    }

    /**
     * Every kind other than MINE renames through renameStandard. Only the own and standard menus
     * offer this action.
     */
    private fun renameDialog(link: Link, kind: Kind) {
        val field = EditText(this).apply {
            setText(link.title.ifBlank { link.host })
            setSelectAllOnFocus(true)
            textSize = 20f
            isSingleLine = true
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.bm_rename_title)
            .setView(LinearLayout(this).apply {
                setPadding(dp(20), dp(10), dp(20), 0)
                addView(field, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            })
            .setPositiveButton(R.string.save) { _, _ ->
                val name = field.text.toString().trim()
                // An empty or whitespace-only name changes nothing and gives no message; the
                // dialog simply closes.
                if (name.isNotEmpty()) {
                    if (kind == Kind.MINE) store.renameMine(link.url, name) else store.renameStandard(link.url, name)
                    Toast.makeText(this, R.string.renamed, Toast.LENGTH_SHORT).show()
                    rebuild()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Диалог добавления своей закладки; без названия берётся хост. */
    private fun addDialog() {
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_bookmark, null)
        val nameField = view.findViewById<EditText>(R.id.bm_name)
        val urlField = view.findViewById<EditText>(R.id.bm_url)
        AlertDialog.Builder(this)
            .setTitle(R.string.bm_add_title)
            .setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                val url = Address.toUrl(urlField.text.toString())
                if (url.isBlank()) return@setPositiveButton
                // A blank name is replaced by the host that Link derives from the URL.
                val name = nameField.text.toString().trim().ifBlank { Link("", url).host }
                store.addMine(Link(name, url))
                Toast.makeText(this, R.string.added, Toast.LENGTH_SHORT).show()
                rebuild()
                // A new bookmark may have no icon yet, so a fetch starts, and it rebuilds again if
                // it finds one.
                fetchMissingIcons()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Rounds to the nearest pixel. Example: density 1.5 makes dp(8) = 8*1.5+0.5 = 12.5, truncated
     * to 12.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
