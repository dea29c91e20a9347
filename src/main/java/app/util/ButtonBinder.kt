package app.util

import android.os.SystemClock
import android.view.View

/**
 * Click handlers for the account screens' buttons. A second tap within 500 ms of the one before
 * is ignored, so a double tap does not send a request twice.
 */
object ButtonBinder {

    private const val MIN_INTERVAL_MS = 500L

    @JvmStatic
    fun bind(view: View, action: () -> Unit) {
        var lastClick = -MIN_INTERVAL_MS
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClick >= MIN_INTERVAL_MS) {
                lastClick = now
                action()
            }
        }
    }

    @JvmStatic
    fun bindClick(view: View, action: () -> Unit) = bind(view, action)

    @JvmStatic
    fun setClickListener(view: View, action: () -> Unit) = bind(view, action)

    @JvmStatic
    fun setClickListenerWithView(view: View, action: () -> Unit) = bind(view, action)

    @JvmStatic
    fun setOnClickAction(view: View, action: () -> Unit) = bind(view, action)
}
