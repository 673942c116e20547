package ru.welleza.browser

import android.app.Activity
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Общий ряд списков: фокус выделяется фоном.
 */
object Rows {
    fun row(a: Activity, title: String, about: String? = null, accent: Boolean = false,
            big: Boolean = false, onClick: () -> Unit): View {
        val r = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(BrowserTheme.res(a, R.attr.dragonFocusFrame))
            setPadding(dp(a, 18), dp(a, 10), dp(a, 18), dp(a, 10))
            // Without focus the row cannot be reached with the D-pad, and the focus frame never
            // shows.
            isFocusable = true
            setOnClickListener { onClick() }
        }
        r.addView(TextView(a).apply {
            text = title
            textSize = if (big) 24f else 21f
            setTextColor(BrowserTheme.color(a,
                if (accent) R.attr.dragonAccent else R.attr.dragonText))
        })
        if (!about.isNullOrBlank()) r.addView(TextView(a).apply {
            text = about
            textSize = 15f
            setTextColor(BrowserTheme.color(a, R.attr.dragonTextDim))
        })
        return r
    }

    fun params(a: Activity) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(a, 4)
    }

    /**
     * Центр/Enter нажимает сфокусированный вид: нажатие на ACTION_DOWN,
     * клик на ACTION_UP.
     */
    fun handleKey(event: KeyEvent, focused: View?): Boolean {
        val center = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER
            || event.keyCode == KeyEvent.KEYCODE_ENTER
            || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        // Other keys, or no focused view, return false so the caller's normal handling runs.
        if (!center || focused == null) return false
        // repeatCount 0 keeps a held key from re-pressing the view. The click fires only on
        // ACTION_UP of a pressed view, so one key press gives exactly one click.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
            focused.isPressed = true
        // Удержание (первый повтор помечен как долгое нажатие) - долгое нажатие вида; если оно
        // сработало, вид отпускается, и отпускание клавиши уже ничего не нажимает.
        if (event.action == KeyEvent.ACTION_DOWN && event.isLongPress && focused.performLongClick())
            focused.isPressed = false
        if (event.action == KeyEvent.ACTION_UP && focused.isPressed) {
            focused.isPressed = false
            focused.performClick()
        }
        // Both DOWN and UP are consumed, so default handling cannot click the view a second time.
        return true
    }

    /** Передаёт центр/Enter диалога сфокусированному ряду. */
    fun attach(dialog: AlertDialog) {
        dialog.setOnKeyListener { d, _, event ->
            handleKey(event, (d as AlertDialog).currentFocus)
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 18 dp at density 1.75 is 31.5, plus 0.5 is 32.0,
     * which gives 32 px.
     */
    fun dp(a: Activity, v: Int): Int =
        (v * a.resources.displayMetrics.density + 0.5f).toInt()
}
