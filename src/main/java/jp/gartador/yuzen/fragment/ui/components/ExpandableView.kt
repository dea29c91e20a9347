/*
 * A FrameLayout whose measured height is its content's height scaled by progress, a value from 0
 * to 1. expand and collapse animate progress toward 1 or 0, and every frame goes through update.
 * update stores the value, sets the visibility, asks for a new layout and tells the listener.
 * onMeasure then applies the value. Only one animator runs at a time, and a new call always starts
 * from the current progress.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * A container that opens and closes its content by animating its height (the password reset
 * screen's zip code and birthday alternatives). It starts open.
 */
class ExpandableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface ExpandListener {
        /** progress from 0 (closed) to 1 (open); delta 1 while opening, -1 while closing. */
        fun onExpandChanged(progress: Float, delta: Int)
    }

    /**
     * 1 means fully open; the view starts open and visible.
     */
    private var progress = 1f
    private var animator: ValueAnimator? = null
    private var listener: ExpandListener? = null

    fun setOnExpansionUpdateListener(listener: ExpandListener?) {
        this.listener = listener
    }

    fun expand() = animateTo(1f)

    fun collapse() = animateTo(0f)

    private fun animateTo(target: Float) {
        // Any running animation is cancelled first, so a new call reverses from where the height
        // is now rather than jumping.
        animator?.cancel()
        if (progress == target) {
            // When already at the target there is no animation, but the listener still gets one
            // call with delta 0.
            update(target, 0)
            return
        }
        // The direction is fixed for the whole run, because the starting progress is always
        // different from the target here.
        val delta = if (target > progress) 1 else -1
        animator = ValueAnimator.ofFloat(progress, target).apply {
            // Every run lasts 300 ms, whatever distance it covers, so reversing at progress 0.5
            // still takes 300 ms to reach 0.
            duration = 300
            addUpdateListener { update(it.animatedValue as Float, delta) }
            start()
        }
    }

    private fun update(value: Float, delta: Int) {
        progress = value
        // At exactly 0 the view is GONE and takes no space; the first frame of an expand makes it
        // visible again.
        visibility = if (value == 0f) GONE else VISIBLE
        requestLayout()
        listener?.onExpandChanged(value, delta)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The content is measured at full size and the height is then scaled: 200 px at progress
        // 0.25 gives 50 px. Children larger than that are cut off by the frame.
        setMeasuredDimension(measuredWidth, (measuredHeight * progress).roundToInt())
    }
}
