package app.callback;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.g_2;

import app.shopedit.ItemChangeListener;
import app.shopedit.RowActionListener;

/**
 * Touch helper callback that sends row drags and swipes to an ItemChangeListener. View holders
 * must implement RowActionListener, or the casts below fail.
 */
public class SwipeDragCallback extends g_2.e_2 {

    private final ItemChangeListener listener;

    public SwipeDragCallback(ItemChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.e0_2 viewHolder) {
        // drag up/down, swipe start/end
        return g_2.e_2.t(3, 48);
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.e0_2 source, RecyclerView.e0_2 target) {
        // Returning true reports the move as done, so the listener must reorder its data to match.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void B(final RecyclerView.e0_2 holder, final int direction) {
        // The swipe direction is ignored, and both directions are treated the same.
        listener.onItemSwiped(holder.getAdapterPosition());
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.e0_2 viewHolder) {
        // The row is told it is cleared only after the base class resets its view.
        super.c(recyclerView, viewHolder);
        ((RowActionListener) viewHolder).onRowCleared();
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public boolean r() {
        return true;
    }

    @Override
    public void A(RecyclerView.e0_2 viewHolder, int actionState) {
        // State 0 means idle, so only a drag or swipe start marks the row as selected.
        if (actionState != 0) {
            ((RowActionListener) viewHolder).onRowSelected();
        }
        super.A(viewHolder, actionState);
    }

}
