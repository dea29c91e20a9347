/*
 * Every call builds a new GradientDrawable, so no drawable state is shared between views, and
 * sizes in dp are scaled by the display density. getFocusColor with false returns the button
 * colour, the same as a button's resting outline, so a pressed button's outline keeps its colour.
 */
package util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import jp.gartador.yuzen.R

/**
 * The rounded, outlined backgrounds of the account screens' input fields and buttons, and the
 * colours of their outline.
 */
object BorderDrawables {

    private const val CORNER_DP = 4f
    private const val STROKE_DP = 1f

    // A white rounded rectangle with a thin outline in the stroke colour.
    fun getBorderDrawable(context: Context, isButton: Boolean): Drawable {
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = CORNER_DP * density
            setColor(Color.WHITE)
            // The stroke width is truncated, then raised to at least 1 px: density 0.75 gives 0
            // and then 1 px, density 3 gives 3 px; at density 2 the corners are 8 px.
            setStroke((STROKE_DP * density).toInt().coerceAtLeast(1), getStrokeColor(context, isButton))
        }
    }

    // The outline of a field (or button) at rest.
    fun getStrokeColor(context: Context, isButton: Boolean): Int =
        context.getColor(if (isButton) R.color.colorBorderButton else R.color.colorBorderInput)

    // The outline of a field being typed in (or of a pressed button).
    fun getFocusColor(context: Context, isInput: Boolean): Int =
        context.getColor(if (isInput) R.color.colorBorderInputFocus else R.color.colorBorderButton)

    // A rounded button filled with the colour hex ("#RRGGBB").
    fun setButtonBackground(button: Button, hex: String) {
        val density = button.resources.displayMetrics.density
        button.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = CORNER_DP * density
            // Color.parseColor throws IllegalArgumentException for an unknown colour string and
            // also accepts "#AARRGGBB"; this fill has no stroke.
            setColor(Color.parseColor(hex))
        }
    }
}
