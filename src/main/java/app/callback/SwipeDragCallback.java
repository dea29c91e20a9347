/*
 * Turns ItemTouchHelper gestures into ItemChangeListener calls: a drag reports a move and a swipe
 * reports a removal. Each row's view holder must implement RowActionListener. It gets a secondary
 * action when it is picked up and a primary action when it is released.
 */
package app.callback;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.shopedit.ItemChangeListener;
import app.shopedit.RowActionListener;

public class SwipeDragCallback extends ItemTouchHelper.Callback {

    private final ItemChangeListener listener;

    public SwipeDragCallback(ItemChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows are dragged vertically and swiped horizontally in either direction.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells the helper the move took place, so the next drag step starts from
        // the target position.
        return true;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder holder, final int direction) {
        // The swipe direction is ignored, so both directions remove the row.
        listener.onItemRemoved(holder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((RowActionListener) viewHolder).onPrimaryAction();
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long-press off, a drag begins only when startDrag is called on the helper.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // In the idle state (0) the helper passes a null holder, so only the start of a drag or
        // swipe reaches the cast.
        if (actionState != 0) {
            ((RowActionListener) viewHolder).onSecondaryAction();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

}
