/*
 * Builds a theme picker: the saved theme is applied first, then a vertical list gets an optional
 * "as in the shell" row and one row per BrowserTheme value. Each row shows a colour strip read
 * from that theme's own style, its title and its description. Choosing a row saves or resets the
 * choice, sets RESULT_OK and closes the screen. Keys go to Rows.handleKey first and reach default
 * dispatch only when it returns false.
 */
package ru.welleza.browser

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Выбор темы. После сохранения экран закрывается с RESULT_OK. */
class ThemeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the layout
        // inflates with the chosen theme's attributes.
        BrowserTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme)
        val list = findViewById<LinearLayout>(R.id.themeList)
        val current = BrowserTheme.current(this)

        // Если есть тема оболочки, а пользователь уже выбрал другую сам, — отдельный
        // пункт «как в оболочке» (возврат к автозначению).
        val shellTheme = BrowserTheme.shellTheme(this)
        // All three checks are needed: without an explicit user choice, or with a shell theme
        // equal to the current one, this row would repeat the choice that is already active.
        if (BrowserTheme.chosenByUser(this) && shellTheme != null && shellTheme != current) {
            val row = Rows.row(
                this, getString(R.string.theme_as_shell_named, shellTheme.title),
                getString(R.string.theme_as_shell_about)
            ) {
                // followShell is called instead of save, so the choice goes back to the automatic
                // value rather than pinning the shell theme.
                BrowserTheme.followShell(this)
                Toast.makeText(this, R.string.theme_as_shell_now, Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            }
            list.addView(row, Rows.params(this))
        }

        // Holds the current theme's row so focus can start there; it stays null if no value equals
        // current.
        var currentRow: View? = null
        for (theme in BrowserTheme.values()) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(BrowserTheme.res(this@ThemeActivity, R.attr.dragonFocusFrame))
                setPadding(dp(14), dp(10), dp(14), dp(10))
                // Rows must be focusable for key navigation and for the requestFocus at the end.
                isFocusable = true
            }

            // Превью темы: полоса из ключевых цветов палитры самой этой темы (а не
            // текущей), чтобы пользователь видел, во что попадает.
            val previewContext = ContextThemeWrapper(this, theme.styleRes)
            val strip = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                background = GradientDrawable().apply {
                    cornerRadius = dp(8).toFloat()
                    setStroke(dp(1), 0x55FFFFFF)
                }
                // Clipping to the background outline keeps the square chips inside the strip's 8dp
                // rounded corners.
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }
            listOf(
                R.attr.dragonBgColor, R.attr.dragonAccent, R.attr.dragonAccentWarm,
                R.attr.dragonText, R.attr.dragonTextDim
            ).forEach { attr ->
                val chip = View(this)
                // The colour is resolved through previewContext, so each chip shows the previewed
                // theme; five 26dp chips make a strip 130dp wide and 44dp high.
                chip.setBackgroundColor(BrowserTheme.color(previewContext, attr))
                strip.addView(chip, LinearLayout.LayoutParams(dp(26), LinearLayout.LayoutParams.MATCH_PARENT))
            }
            row.addView(strip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)
            ).apply { marginEnd = dp(14) })

            val texts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(TextView(this).apply {
                // The current theme gets a check mark and the active theme's accent colour; the
                // other themes get the plain text colour.
                text = theme.title + if (theme == current) "  ✓" else ""
                textSize = 22f
                setTextColor(BrowserTheme.color(
                    this@ThemeActivity,
                    if (theme == current) R.attr.dragonAccent else R.attr.dragonText
                ))
            })
            texts.addView(TextView(this).apply {
                text = theme.about
                textSize = 15f
                setTextColor(BrowserTheme.color(this@ThemeActivity, R.attr.dragonTextDim))
            })
            // Width 0 with weight 1 gives the texts all the width left after the strip and the
            // margins.
            row.addView(texts, LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ).apply { marginStart = dp(10) })

            row.setOnClickListener {
                BrowserTheme.save(this, theme)
                setResult(RESULT_OK)
                finish()
            }
            list.addView(row, Rows.params(this))
            if (theme == current) currentRow = row
        }
        // Runs after every row is added, so the focus lands on the current theme's row.
        currentRow?.requestFocus()
    }

    /**
     * Returns true without default dispatch when Rows.handleKey consumes the event.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        Rows.handleKey(event, currentFocus) || super.dispatchKeyEvent(event)

    private fun dp(v: Int) = Rows.dp(this, v)
}
