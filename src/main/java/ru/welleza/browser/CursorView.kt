/*
 * Draws an arrow pointer over the page for remote-control use, with its tip at cx, cy. moveBy
 * clamps the tip to the view and reports which edge the move pressed against. held shrinks the
 * arrow, and flash starts a fading ring that onDraw keeps animating by requesting new frames. Fill
 * and ring colours come from the theme accent, read once at construction.
 */
package ru.welleza.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** Курсор-стрелка для управления страницей с пульта. */
class CursorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Edge { NONE, TOP, BOTTOM, LEFT, RIGHT }

    var cx = 0f
    var cy = 0f

    private val accent = BrowserTheme.color(context, R.attr.dragonAccent)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; style = Paint.Style.FILL }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CC000000"); style = Paint.Style.STROKE; strokeWidth = 3f
        strokeJoin = Paint.Join.ROUND
    }
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#66000000"); style = Paint.Style.FILL
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent; style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val arrow = Path()
    private var clickAt = 0L

    init {
        isClickable = false          // клики проходят сквозь курсор
        setWillNotDraw(false)
    }

    var held = false                 // кнопка зажата — стрелка рисуется чуть меньше
        set(v) { field = v; invalidate() }

    /** Нажатие — расходящееся кольцо в точке курсора. */
    fun flash() {
        clickAt = System.currentTimeMillis(); invalidate()
    }

    /**
     * Uses the current size, so before layout both coordinates become 0.
     */
    fun center() { cx = width / 2f; cy = height / 2f; invalidate() }

    /** Сдвиг в пикселях, с обрезкой по экрану. Возвращает край, о который
     *  упёрлись. */
    fun moveBy(dx: Float, dy: Float): Edge {
        // Clamping to width - 1 keeps the tip on the last pixel: width 1920, cx 1915, dx 10 gives
        // 1919.
        val nx = (cx + dx).coerceIn(0f, width - 1f)
        val ny = (cy + dy).coerceIn(0f, height - 1f)
        // An edge counts only when moving toward it. Vertical edges are checked first, so a
        // diagonal push into a corner returns TOP or BOTTOM.
        val edge = when {
            dy < 0 && ny <= 0f -> Edge.TOP
            dy > 0 && ny >= height - 1f -> Edge.BOTTOM
            dx < 0 && nx <= 0f -> Edge.LEFT
            dx > 0 && nx >= width - 1f -> Edge.RIGHT
            else -> Edge.NONE
        }
        cx = nx; cy = ny; invalidate()
        return edge
    }

    override fun onDraw(canvas: Canvas) {
        if (visibility != VISIBLE) return
        val s = if (held) 0.85f else 1f      // нажата — чуть сжалась
        // With density 2 the unit is 34 px, or 28.9 px while held.
        val u = 34f * resources.displayMetrics.density / 2f * s   // единичная сторона
        // стрелка остриём в точке (cx, cy), направлена вниз-вправо:
        arrow.reset()
        arrow.moveTo(cx, cy)                          // остриё
        arrow.lineTo(cx, cy + u * 1.45f)              // левый край вниз
        arrow.lineTo(cx + u * 0.38f, cy + u * 1.10f)
        arrow.lineTo(cx + u * 0.72f, cy + u * 1.72f)  // хвост
        arrow.lineTo(cx + u * 0.96f, cy + u * 1.58f)
        arrow.lineTo(cx + u * 0.62f, cy + u * 0.98f)
        arrow.lineTo(cx + u * 1.10f, cy + u * 0.98f)
        arrow.close()
        canvas.save()
        // save and restore confine the 3, 4 px shadow offset, so the fill and outline draw
        // unshifted.
        canvas.translate(3f, 4f)
        canvas.drawPath(arrow, shadow)
        canvas.restore()
        canvas.drawPath(arrow, fill)
        canvas.drawPath(arrow, edge)
        val dt = System.currentTimeMillis() - clickAt
        // clickAt starts at 0, so dt is huge and no ring shows before the first flash.
        if (dt in 0..FLASH_MS) {
            val t = dt / FLASH_MS.toFloat()
            ring.alpha = ((1f - t) * 255).toInt()
            // The radius grows from 10 to 10 + 34·density px while alpha falls to 0.
            canvas.drawCircle(cx, cy, 10f + t * 34f * resources.displayMetrics.density, ring)
            postInvalidateOnAnimation()
        }
    }

    private companion object { const val FLASH_MS = 320L }
}
