/*
 * An on-screen keyboard panel laid over the bottom of the activity's content frame that edits a
 * given EditText through its own key buttons. The companion's show, hide and find locate the panel
 * by a view tag in that frame, and show removes any existing one first. Each key edits the field's
 * text and then calls refresh, which redraws the preview line and the suggestion row and re-links
 * upward focus. rebuild recreates the key grid whenever the layout changes. The activity passes
 * key events to handleKey, which closes the panel on BACK and hands other keys to Rows only while
 * focus is inside the panel.
 */
package ru.welleza.browser

import android.app.Activity
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Экранная клавиатура: показывается внизу экрана поверх содержимого
 * и редактирует переданное поле адреса. "Перейти" закрывает её и вызывает go.
 */
class DragonKeyboard private constructor(
    private val activity: Activity,
    private val field: EditText,
    private val go: () -> Unit,
    private val suggest: (String) -> List<Link>,
) : LinearLayout(activity) {

    /**
     * Chooses the letter rows drawn by rebuild. The language key switches only between RU and EN,
     * so pressing it from NUM goes to RU, and the "123" key toggles between NUM and RU.
     */
    private enum class Lang { RU, EN, NUM }

    private var lang = Lang.RU
    /**
     * Emptied and refilled by every refresh with at most five buttons.
     */
    private val suggestions = LinearLayout(activity).apply { orientation = HORIZONTAL }
    private val keys = LinearLayout(activity).apply { orientation = VERTICAL }
    // Текст поля (или подсказка адреса, если поле пустое)
    private val preview = TextView(activity).apply {
        textSize = 20f
        setTextColor(BrowserTheme.color(activity, R.attr.dragonText))
        setPadding(dp(8), 0, dp(8), dp(6))
        maxLines = 1
    }

    init {
        orientation = VERTICAL
        setBackgroundResource(BrowserTheme.res(activity, R.attr.dragonBarBg))
        setPadding(dp(16), dp(10), dp(16), dp(12))
        isFocusable = false   // фокус ходит внутри строк клавиатуры
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(suggestions, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(keys, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        rebuild()
        refresh()
    }

    private fun rebuild() {
        keys.removeAllViews()
        // Each string becomes one horizontal row, with one button per character.
        val rows: List<String> = when (lang) {
            Lang.RU -> listOf("йцукенгшщзхъ", "фывапролджэ", "ячсмитьбю")
            Lang.EN -> listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
            Lang.NUM -> listOf("1234567890", ".,/:-_?=&", "@#%+!*")
        }
        // When this runs from init the suggestion row is still empty, so the first row's up target
        // becomes the field until refresh re-links it.
        for ((ri, row) in rows.withIndex()) {
            val r = LinearLayout(activity).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL }
            for (ch in row) r.addView(key(ch.toString(), 1f) { type(ch.toString()) })
            keys.addView(r)
            // Из верхнего ряда фокус вверх уходит в подсказки, а без них - в поле
            if (ri == 0) upFrom(r, suggestions.getChildAt(0) ?: field)
        }
        // Строка управления и быстрые части адреса
        val ctrl = LinearLayout(activity).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL }
        // The label names the layout the key switches to, not the current one.
        val langLabel = when (lang) { Lang.RU -> "EN"; Lang.EN -> "РУ"; Lang.NUM -> "АБВ" }
        ctrl.addView(key(langLabel, 1.4f) { lang = if (lang == Lang.RU) Lang.EN else Lang.RU; rebuild() })
        ctrl.addView(key("123", 1.2f) { lang = if (lang == Lang.NUM) Lang.RU else Lang.NUM; rebuild() })
        ctrl.addView(key("пробел", 3f) { type(" ") })
        ctrl.addView(key("⌫", 1.2f) { backspace() })
        ctrl.addView(key("www.", 1.3f) { type("www.") })
        ctrl.addView(key(".ru", 1.1f) { type(".ru") })
        ctrl.addView(key(".com", 1.3f) { type(".com") })
        ctrl.addView(key("✕", 1f) { field.setText(""); refresh() })
        // The panel is removed before go runs, so the callback sees it closed.
        ctrl.addView(key("Перейти", 2f, accent = true) { hide(activity); go() })
        keys.addView(ctrl)
        // В каждом ряду фокус зацикливается: с последней кнопки вправо - на первую и обратно
        for (i in 0 until keys.childCount) wrapRow(keys.getChildAt(i) as ViewGroup)
        // Фокус в клавиатуру (на первую букву)
        post {
            (keys.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.requestFocus()
        }
    }

    /**
     * A zero width plus a weight splits each row in proportion, so the 3f space key is three times
     * as wide as a 1f letter. Every key gets the same fixed 46dp height.
     */
    private fun key(label: String, weight: Float, accent: Boolean = false, onClick: () -> Unit): View {
        val b = Button(activity).apply {
            text = label; isAllCaps = false; textSize = 19f
            setTextColor(BrowserTheme.color(activity, if (accent) R.attr.dragonAccent else R.attr.dragonCardText))
            setBackgroundResource(BrowserTheme.res(activity, R.attr.dragonCardBg))
            // Removing the state list animator drops the default elevation change on press.
            stateListAnimator = null
            minWidth = 0; minHeight = 0; setPadding(0, 0, 0, 0)
            isFocusable = true
            setOnClickListener { onClick() }
        }
        b.layoutParams = LayoutParams(0, dp(46), weight).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) }
        return b
    }

    /**
     * Links a row's ends for left and right focus. Ids are generated only where missing, and rows
     * with fewer than two children are left alone.
     */
    private fun wrapRow(row: ViewGroup) {
        val n = row.childCount
        if (n < 2) return
        val first = row.getChildAt(0); val last = row.getChildAt(n - 1)
        if (first.id == View.NO_ID) first.id = View.generateViewId()
        if (last.id == View.NO_ID) last.id = View.generateViewId()
        last.nextFocusRightId = first.id
        first.nextFocusLeftId = last.id
    }

    /**
     * Does nothing on an empty row, which is the case for the suggestion row when there are no
     * suggestions.
     */
    private fun upFrom(row: ViewGroup, to: View = field) {
        if (to.id == View.NO_ID) to.id = View.generateViewId()
        for (c in 0 until row.childCount) row.getChildAt(c).nextFocusUpId = to.id
    }

    /**
     * Replaces the selection with s and places the cursor after it. A -1 selection is treated as
     * 0, and an end before the start turns into a plain insert. For example, "ab" with the cursor
     * at 1 plus "x" gives "axb" with the cursor at 2.
     */
    private fun type(s: String) {
        val e = field.text
        val start = field.selectionStart.coerceAtLeast(0)
        val end = field.selectionEnd.coerceAtLeast(start)
        e.replace(start, end, s)
        field.setSelection(start + s.length)
        refresh()
    }

    /**
     * Deletes the selection if there is one, otherwise the character before the cursor. Nothing
     * happens at position 0 or with a -1 cursor.
     */
    private fun backspace() {
        val e = field.text
        val start = field.selectionStart
        val end = field.selectionEnd
        if (start != end) e.delete(start, end)
        else if (start > 0) e.delete(start - 1, start)
        refresh()
    }

    /**
     * Suggestions start at two characters. Each label is the title, or the host if the title is
     * blank, cut to 22 characters, followed by the short form cut to 28. Tapping one puts its url
     * into the field, closes the panel and calls go.
     */
    private fun refresh() {
        val q = field.text.toString()
        preview.text = if (q.isBlank()) activity.getString(R.string.address_hint) else q
        suggestions.removeAllViews()
        if (q.length >= 2) suggest(q).take(5).forEach { link ->
            val label = (link.title.ifBlank { link.host }).take(22) + "  ·  " + link.short.take(28)
            suggestions.addView(key(label, 1f) { field.setText(link.url); hide(activity); go() })
        }
        // Вверх: из подсказок - в поле, из верхнего ряда букв - в подсказки, а без них в поле
        upFrom(suggestions)
        // The cast depends on rebuild having already filled keys, which init ensures by calling it
        // first.
        upFrom(keys.getChildAt(0) as ViewGroup, suggestions.getChildAt(0) ?: field)
    }

    /**
     * Rounds to the nearest pixel, so 3dp at density 2.625 gives 7.875 + 0.5, which becomes 8.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // The only way find recognises the panel inside the content frame.
        private const val TAG_KB = "dragon_keyboard"

        /** Открыть клавиатуру внизу экрана (уже открытая сначала закрывается) */
        fun show(activity: Activity, field: EditText, go: () -> Unit, suggest: (String) -> List<Link>) {
            hide(activity)
            val root = activity.findViewById<FrameLayout>(android.R.id.content)
            val kb = DragonKeyboard(activity, field, go, suggest).apply { tag = TAG_KB }
            // BOTTOM gravity in the content frame draws the panel over the page instead of
            // resizing it.
            root.addView(kb, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM))
        }

        fun isShown(activity: Activity): Boolean = find(activity) != null

        fun hide(activity: Activity) {
            // Without a content frame there is nothing to remove, so the call returns quietly.
            val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
            find(activity)?.let { root.removeView(it) }
        }

        private fun find(activity: Activity): View? =
            activity.findViewById<FrameLayout>(android.R.id.content)?.findViewWithTag(TAG_KB)

        /**
         * Обработка клавиш, пока клавиатура открыта: BACK закрывает её,
         * остальные клавиши при фокусе внутри клавиатуры отдаются Rows.
         * Возвращает true, если клавиша обработана.
         */
        fun handleKey(activity: Activity, event: KeyEvent): Boolean {
            // With no panel, false lets the caller handle the key normally.
            val kb = find(activity) ?: return false
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                // BACK is consumed on both press and release, but only the release closes the
                // panel.
                if (event.action == KeyEvent.ACTION_UP) hide(activity)
                return true
            }
            val focused = activity.currentFocus ?: return false
            if (!isInside(focused, kb)) return false
            return Rows.handleKey(event, focused)
        }

        // Walks up the parent chain and stops at the first parent that is not a View.
        private fun isInside(v: View?, root: View): Boolean {
            var x: View? = v
            while (x != null) { if (x === root) return true; x = x.parent as? View }
            return false
        }
    }
}
