/*
 * Adds swipe-open state to a RecyclerView adapter, and setSelectionMode decides whether opening a
 * row closes the others.
 */
package app.swipe;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.util.Attributes;

import app.selection.SelectionMode;

/**
 * Base of the adapters whose rows are SwipeLayouts. itemManager keeps which rows are open; a
 * subclass names the row's SwipeLayout in getSwipeLayoutId and calls
 * itemManager.bindView(holder.itemView, position) last in onBindViewHolder.
 */
public abstract class SwipeRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * The method reference is only called later, once per position, so the subclass's override
     * answers even though this field is set before the subclass constructor runs.
     */
    protected final SwipeItemRecyclerMangerImpl itemManager = new SwipeItemRecyclerMangerImpl(this::getSwipeLayoutId);

    public abstract int getSwipeLayoutId(int position);

    public void setSelectionMode(SelectionMode mode) {
        itemManager.setMode(mode == SelectionMode.Multiple ? Attributes.Mode.Multiple : Attributes.Mode.Single);
    }
}
