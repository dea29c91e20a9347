/*
 * Keeps the spanned text's width in the line but leaves that space blank: getSize measures the
 * characters and draw paints nothing.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Reserves the measured width of the spanned text without drawing anything.
 */
internal class MeasureOnlySpan : ReplacementSpan() {
    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // toInt truncates, so 12.7 reserves 12.
        return paint.measureText(text, start, end).toInt()
    }
}
