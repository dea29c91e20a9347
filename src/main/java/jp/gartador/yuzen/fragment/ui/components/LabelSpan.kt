/*
 * Replaces the spanned characters with the constructor's label text, drawn over a filled rounded
 * rectangle. getSize and draw both call ensureLayout first, which builds one StaticLayout and
 * caches its first-line width and total height; getSize turns that width into the span's advance,
 * and draw uses both values to place the box and text above the baseline.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ReplacementSpan
import app.util.LocaleManager

/**
 * Draws its text as a small label on a rounded-rect background in place of the spanned text.
 */
internal class LabelSpan(
    spanText: CharSequence,
    private var backgroundColor: Int,
    private var textColor: Int
) : ReplacementSpan() {

    private var text: CharSequence = ""
    private var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var layout: StaticLayout? = null
    /**
     * Both stay 0 until ensureLayout has run; only the first line's width is kept, so a label that
     * wraps or holds a newline is sized by its first line.
     */
    private var textWidth = 0f
    private var textHeight = 0f

    init {
        text = spanText
        backgroundPaint.style = Paint.Style.FILL
        textPaint.textSize = LocaleManager.metrics.toPx(9f).toFloat()
    }

    private fun ensureLayout(): StaticLayout? {
        if (layout == null) {
            // Built once and never rebuilt, since the text and the paint's size do not change
            // afterwards; the display width is the wrapping limit.
            val newLayout = StaticLayout(
                text,
                textPaint,
                LocaleManager.metrics.displaySize().x,
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                false
            )
            layout = newLayout
            textWidth = newLayout.getLineWidth(0)
            textHeight = newLayout.height.toFloat()
        }
        return layout
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        ensureLayout()
        backgroundPaint.color = backgroundColor
        textPaint.color = textColor
        val metrics = LocaleManager.metrics
        val left = x + metrics.toPx(2f)
        // The box bottom sits toPx(0.5f) above the baseline y: with y=100, textHeight=30 and
        // toPx(0.5f)=1, the box spans 69 to 99.
        val rectTop = y - textHeight - metrics.toPx(0.5f)
        metrics.scratchRect().set(left, rectTop, left + textWidth, rectTop + textHeight)

        val padding = metrics.toPx(4.4f).toFloat()
        metrics.scratchRect().inset(metrics.toPx(-5f).toFloat(), metrics.toPx(-4f).toFloat())
        canvas.drawRoundRect(metrics.scratchRect(), padding, padding, backgroundPaint)

        canvas.save()
        canvas.translate(left, rectTop)
        val staticLayout = layout
        staticLayout!!.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        ensureLayout()
        // With toPx returning its argument and textWidth 40, the advance is 50 while the
        // background spans x-3 to x+47; fm is not changed.
        return (LocaleManager.metrics.toPx(10f) + textWidth).toInt()
    }
}
