package ru.welleza.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Списки: закладки (свои и стандартные), недавние сайты, история по дням. */
class ListActivity : Activity() {
    private lateinit var list: LinearLayout
    private lateinit var store: Store
    private lateinit var kind: HomeActivity.Kind

    /** Стиль, с которым создана активность; при смене темы активность пересоздаётся. */
    private var appliedStyle = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        BrowserTheme.apply(this)
        appliedStyle = BrowserTheme.current(this).styleRes
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        store = Store(this)
        list = findViewById(R.id.list)
        kind = HomeActivity.Kind.values().firstOrNull { it.name == intent?.getStringExtra("kind") }
            ?: HomeActivity.Kind.STANDARD
        findViewById<TextView>(R.id.title).setText(when (kind) {
            HomeActivity.Kind.RECENT -> R.string.section_recent
            HomeActivity.Kind.HISTORY -> R.string.section_history
            else -> R.string.section_bookmarks
        })
    }

    /** При возврате список перестраивается: со страницы могла прийти новая история. */
    override fun onResume() {
        super.onResume()
        if (BrowserTheme.current(this).styleRes != appliedStyle) {
            window.decorView.post { recreate() }
            return
        }
        build()
    }

    private fun build() {
        list.removeAllViews()
        var clear: View? = null
        when (kind) {
            HomeActivity.Kind.RECENT -> links(store.recentSites(), R.string.empty_recent, R.string.empty_recent_how)
            HomeActivity.Kind.HISTORY -> {
                val days = store.historyByDay()
                if (days.isEmpty()) links(emptyList(), R.string.empty_history, R.string.empty_history_how)
                else list.addView(Rows.row(this, getString(R.string.clear_history), accent = true) {
                    store.clearHistory()
                    Toast.makeText(this, R.string.history_cleared, Toast.LENGTH_SHORT).show()
                    build()
                }.also { clear = it }, Rows.params(this))
                for ((day, items) in days) {
                    header(day)
                    links(items, 0, 0)
                }
            }
            else -> {
                header(getString(R.string.mine))
                links(store.mine(), R.string.empty_mine, R.string.empty_mine_how)
                header(getString(R.string.standard))
                links(store.standard(), 0, 0)
            }
        }
        // Фокус - на первый ряд, но не на «Очистить историю»: первое нажатие ОК её не стирает.
        list.post { (0 until list.childCount).map(list::getChildAt).firstOrNull { it.isFocusable && it !== clear }?.requestFocus() }
    }

    /** Ряды ссылок; пустой список — ряд с пояснением [empty] и [how]. */
    private fun links(items: List<Link>, empty: Int, how: Int) {
        if (items.isEmpty() && empty != 0)
            list.addView(Rows.row(this, getString(empty), getString(how)) {}, Rows.params(this))
        for (link in items)
            list.addView(Rows.row(this, link.title.ifBlank { link.host }, link.short) { open(link.url) }, Rows.params(this))
    }

    private fun header(text: String) {
        list.addView(TextView(this).apply {
            this.text = text
            textSize = 17f
            setTextColor(BrowserTheme.color(this@ListActivity, R.attr.dragonAccent))
            setPadding(Rows.dp(this@ListActivity, 18), Rows.dp(this@ListActivity, 14), 0, 0)
        })
    }

    /** Открывает адрес в BrowserActivity, как HomeActivity.open(). */
    private fun open(url: String) {
        startActivity(Intent(this, BrowserActivity::class.java).setData(Uri.parse(url)))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        Rows.handleKey(event, currentFocus) || super.dispatchKeyEvent(event)
}
