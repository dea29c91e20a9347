/*
 * Handles single taps on a FavoriteShopListView through GestureDetector; the other callbacks do
 * nothing or return false. A tap on a pressed item marks it pressed and, when owner.canSelect is
 * true, reports the click at once; it then posts a PressedStateRunnable after the pressed-state
 * duration, which clears the pressed state and reports the click itself if canSelect is false by
 * then. A waiting long-press runnable is removed and the long press dispatched at once.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import java.util.concurrent.atomic.AtomicReference
import app.util.LocaleManager

/** Gesture-driven touch handling: single taps and pressed-state feedback. */
internal class TapGestureListener(
    private val owner: FavoriteShopListView
) : GestureDetector.SimpleOnGestureListener() {

    /**
     * Clears the pressed state after the pressed-state duration and, when the tap was not
     * reported right away, reports it to the owner's listeners.
     */
    private class PressedStateRunnable(
        private val owner: FavoriteShopListView,
        private val view: View?,
        private val position: AtomicReference<Int?>,
        private val x: Float,
        private val y: Float
    ) : Runnable {
        override fun run() {
            // Clears the owner's reference only while it still points to this runnable, so a later
            // tap's runnable stays registered.
            if (this == owner.pressedRunnable) {
                owner.pressedRunnable = null
            }
            if (view != null) {
                owner.setItemPressed(view, 0f, 0f, false)
                // canSelect is read again here, so this report depends on its value when the delay
                // ends, not at tap time.
                if (!owner.canSelect) {
                    view.playSoundEffect(SoundEffectConstants.CLICK)
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                    if (position.get() != -1) {
                        // onSelectPosition runs when itemClickListener is null, with coordinates
                        // made relative to the view, as in onSingleTapUp.
                        owner.itemClickListener?.onItemClick(view, position.get()!!)
                            ?: owner.onSelectPositionListener?.onSelectPosition(view, position.get()!!, x - view.x, y - view.y)
                    }
                }
            }
        }
    }

    override fun onDown(e: MotionEvent): Boolean = false

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean = false

    override fun onLongPress(e: MotionEvent) {
        super.onLongPress(e)
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = false

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Without a pressed view or any listener the tap is ignored, though true is still
        // returned.
        if (owner.pressedView != null && (owner.itemClickListener != null || owner.onSelectPositionListener != null)) {
            val x = e.x
            val y = e.y
            owner.setItemPressed(owner.pressedView, x, y, true)
            val view = owner.pressedView
            // The position is read once here and shared with the runnable, so both report the same
            // value.
            val position = AtomicReference<Int?>()
            position.set(owner.selectedPosition)
            if (owner.canSelect && position.get() != -1 && view != null) {
                view.playSoundEffect(SoundEffectConstants.CLICK)
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                val clickListener: FavoriteShopListView.OnItemClickListener? = owner.itemClickListener
                val selectListener = owner.onSelectPositionListener
                if (clickListener != null) {
                    clickListener.onItemClick(view, position.get()!!)
                } else if (selectListener != null) {
                    selectListener.onSelectPosition(view, position.get()!!, x - view.x, y - view.y)
                }
            }
            val metrics = LocaleManager.metrics
            val runnable = PressedStateRunnable(owner, view, position, x, y)
            // Stored before posting so run() can tell whether it is still the current one.
            owner.pressedRunnable = runnable
            metrics.postDelayed(runnable, ViewConfiguration.getPressedStateDuration().toLong())

            if (owner.pendingRunnable != null) {
                val pressedView = owner.pressedView as View
                metrics.removeCallbacks(owner.pendingRunnable!!)
                owner.pendingRunnable = null
                owner.longPressTarget = null
                owner.longPressHandled = false
                owner.dispatchLongPress(pressedView, e)
            }
        }
        return true
    }
}
