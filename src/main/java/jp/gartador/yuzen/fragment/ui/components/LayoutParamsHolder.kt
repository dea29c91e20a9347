/*
 * Builds FrameLayout and LinearLayout LayoutParams from unscaled sizes: width and height pass
 * through scaleDimension, margins through metrics.toPx, and gravity goes in unchanged. factory and
 * ComponentParamsFactory return the companion itself, while create and createLayoutParams only
 * forward to createFrameParams and createLinearParamsWithMargins.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.widget.FrameLayout
import android.widget.LinearLayout
import app.util.LocaleManager

/** Typed LayoutParams construction with sizes and margins converted to pixels. */
internal class LayoutParamsHolder {

    companion object Factory {
        /** Converts a dimension to pixels. Negative values (wrap_content/match_parent) pass through untouched. */
        private fun scaleDimension(value: Int): Int =
            if (value >= 0) LocaleManager.metrics.toPx(value.toFloat()) else value

        /**
         * For example createFrameParams(-1, 48) keeps width -1 (MATCH_PARENT) and converts only
         * the height with toPx.
         */
        fun createFrameParams(width: Int, height: Int): FrameLayout.LayoutParams =
            FrameLayout.LayoutParams(scaleDimension(width), scaleDimension(height))

        // The names the screens also use for these factories.
        val factory: Factory get() = this
        val ComponentParamsFactory: Factory get() = this

        fun create(width: Int, height: Int): FrameLayout.LayoutParams = createFrameParams(width, height)

        /**
         * Same argument order as createLinearParamsWithMargins; margins are Floats while width and
         * height are Ints.
         */
        fun createLayoutParams(width: Int, height: Int, leftMargin: Float, topMargin: Float, rightMargin: Float, bottomMargin: Float): LinearLayout.LayoutParams =
            createLinearParamsWithMargins(width, height, leftMargin, topMargin, rightMargin, bottomMargin)

        fun createFrameParamsWithMargins(
            width: Int,
            height: Int,
            gravity: Int,
            leftMargin: Float,
            topMargin: Float,
            rightMargin: Float,
            bottomMargin: Float
        ): FrameLayout.LayoutParams {
            // gravity is an Int flag set passed through without conversion.
            val params = FrameLayout.LayoutParams(scaleDimension(width), scaleDimension(height), gravity)
            val metrics = LocaleManager.metrics
            // Margins do not go through scaleDimension, so a negative margin is converted by toPx
            // rather than passed through.
            params.setMargins(
                metrics.toPx(leftMargin),
                metrics.toPx(topMargin),
                metrics.toPx(rightMargin),
                metrics.toPx(bottomMargin)
            )
            return params
        }

        fun createLinearParamsWithMargins(
            width: Int,
            height: Int,
            leftMargin: Float,
            topMargin: Float,
            rightMargin: Float,
            bottomMargin: Float
        ): LinearLayout.LayoutParams {
            val params = LinearLayout.LayoutParams(scaleDimension(width), scaleDimension(height))
            val metrics = LocaleManager.metrics
            // Same margin conversion as createFrameParamsWithMargins, without gravity.
            params.setMargins(
                metrics.toPx(leftMargin),
                metrics.toPx(topMargin),
                metrics.toPx(rightMargin),
                metrics.toPx(bottomMargin)
            )
            return params
        }
    }
}
