/*
 * Fills a shape chosen by shapeType over the current bounds with the owner's ripplePaint. setAlpha
 * and setColorFilter leave drawing unchanged, so the look depends only on that paint.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import app.util.LocaleManager

/** Circle/rounded-rectangle drawable painted with the owner's ripple paint. */
internal class RippleShapeDrawable(
    private val shapeType: Int,
    private val owner: FavoriteShopListView
) : Drawable() {

    /**
     * Allocated on the first rounded-rect draw and reused afterwards.
     */
    private var roundRectBuffer: RectF? = null

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // Type 7 is a rounded rectangle; 1 and 6 a fixed-size circle, 3 a circle inscribed in the
        // bounds, any other type a circle reaching the corners of the bounds.
        if (shapeType == 7) {
            if (roundRectBuffer == null) {
                roundRectBuffer = RectF()
            }
            val buffer = roundRectBuffer!!
            buffer.set(bounds)
            val metrics = LocaleManager.metrics
            canvas.drawRoundRect(buffer, metrics.toPx(6f).toFloat(), metrics.toPx(6f).toFloat(), owner.ripplePaint)
        } else {
            val radius = when {
                shapeType == 1 || shapeType == 6 -> {
                    LocaleManager.metrics.toPx(20f)
                }
                // For 100x60 bounds the radius is 50: the circle meets the left and right edges
                // and runs 20 past the top and bottom.
                shapeType == 3 -> Math.max(bounds.width(), bounds.height()) / 2
                else -> {
                    val dx = (bounds.left - bounds.centerX()) * (bounds.left - bounds.centerX())
                    val dy = (bounds.top - bounds.centerY()) * (bounds.top - bounds.centerY())
                    // Distance from the center to the top-left corner, rounded up: for 100x60
                    // bounds dx=2500, dy=900, sqrt(3400)≈58.3, radius 59.
                    Math.ceil(Math.sqrt((dx + dy).toDouble())).toInt()
                }
            }
            // The center uses Rect's integer centerX and centerY, so odd sizes round down.
            canvas.drawCircle(bounds.centerX().toFloat(), bounds.centerY().toFloat(), radius.toFloat(), owner.ripplePaint)
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.UNKNOWN
}
