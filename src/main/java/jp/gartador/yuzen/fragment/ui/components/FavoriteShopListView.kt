/*
 * A RecyclerView that watches touches without taking them, so that it can highlight and report
 * taps on cells. On ACTION_DOWN, findTouchedCell records the touched cell and its position if the
 * adapter allows it. Every event is then passed to a GestureDetector driven by TapGestureListener.
 * That listener reads and writes the shared internal fields and calls setItemPressed and
 * dispatchLongPress. The highlight is a RippleShapeDrawable whose bounds are set to the pressed
 * cell, and dispatchDraw draws it over the children.
 */
package jp.gartador.yuzen.fragment.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The cell list of the settings and account screens. A tap on a cell that its adapter calls
 * selectable shows a rounded press highlight over the cell and is reported to the item click
 * listener with the cell's position (TapGestureListener does the tap handling).
 */
class FavoriteShopListView(context: Context) : RecyclerView(context) {

    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    interface OnSelectPositionListener {
        fun onSelectPosition(view: View, position: Int, x: Float, y: Float)
    }

    /** The adapters of the list: each says which of its cells react to a tap (under one of two names). */
    abstract class CellAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Both checks default to true, and a cell reacts only when both return true.
         */
        open fun isItemSelectable(holder: RecyclerView.ViewHolder?): Boolean = true

        open fun isSelectable(holder: RecyclerView.ViewHolder?): Boolean = true
    }

    class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // state shared with TapGestureListener and RippleShapeDrawable
    internal var canSelect = true
    /**
     * Listeners and press state that TapGestureListener and RippleShapeDrawable read and update.
     */
    internal var itemClickListener: OnItemClickListener? = null
    internal var onSelectPositionListener: OnSelectPositionListener? = null
    internal var pressedView: View? = null
    internal var pressedRunnable: Runnable? = null
    internal var pendingRunnable: Runnable? = null
    /**
     * -1 means that no cell was selected at the last ACTION_DOWN.
     */
    internal var selectedPosition = -1
    internal var longPressHandled = false
    internal var longPressTarget: View? = null
    /**
     * A translucent black paint for the press effect.
     */
    internal val ripplePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1F000000 }

    private val highlight = RippleShapeDrawable(7, this)
    private var highlightShown = false
    /**
     * The detector gets each event only after findTouchedCell has run for it, so its callbacks
     * already see this gesture's pressedView.
     */
    private val gestureDetector = GestureDetector(context, TapGestureListener(this))

    init {
        addOnItemTouchListener(object : SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Every new gesture starts by choosing its target cell afresh.
                    findTouchedCell(e)
                } else if (e.actionMasked == MotionEvent.ACTION_CANCEL) {
                    // On a cancelled gesture, for example when the list takes over to scroll, the
                    // highlight is cleared and the target is dropped.
                    setItemPressed(pressedView, 0f, 0f, false)
                    pressedView = null
                }
                gestureDetector.onTouchEvent(e)
                // Returning false means the list never takes the events away from its children;
                // this listener only watches them.
                return false
            }
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    // The cell under the finger, if its adapter lets it be selected.
    private fun findTouchedCell(e: MotionEvent) {
        val child = findChildViewUnder(e.x, e.y)
        val holder = child?.let { getChildViewHolder(it) }
        val cellAdapter = adapter as? CellAdapter
        // An adapter that is not a CellAdapter, or no adapter at all, lets every cell be selected.
        // A touch between cells selects nothing.
        if (child == null || holder == null || (cellAdapter != null && !(cellAdapter.isItemSelectable(holder) && cellAdapter.isSelectable(holder)))) {
            pressedView = null
            selectedPosition = -1
        } else {
            pressedView = child
            // bindingAdapterPosition can be RecyclerView.NO_POSITION, which is -1, while the
            // holder's data is being updated.
            selectedPosition = holder.bindingAdapterPosition
        }
    }

    // Shows (or clears) the press highlight over the cell.
    internal fun setItemPressed(view: View?, x: Float, y: Float, pressed: Boolean) {
        view?.isPressed = pressed
        // The highlight shows only while a view is pressed; a null view always clears it.
        highlightShown = pressed && view != null
        if (highlightShown) {
            // The child's edges are in the list's own coordinates, which is where dispatchDraw
            // draws the highlight.
            highlight.bounds = Rect(view!!.left, view.top, view.right, view.bottom)
        }
        // invalidate makes dispatchDraw run again, so the highlight appears or disappears.
        invalidate()
    }

    // A long press on the cell: the cell's own long-click handling.
    internal fun dispatchLongPress(view: View?, e: MotionEvent) {
        if (view != null) {
            // The result of performLongClick is stored, which records whether the cell handled the
            // long press.
            longPressHandled = view.performLongClick()
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The highlight is drawn after the children, so it lies on top of the pressed cell.
        super.dispatchDraw(canvas)
        if (highlightShown) {
            highlight.draw(canvas)
        }
    }
}
