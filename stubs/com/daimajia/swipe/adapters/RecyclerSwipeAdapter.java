// Stand-in for AndroidSwipeLayout (com.daimajia.swipe.adapters.RecyclerSwipeAdapter): a
// RecyclerView adapter whose rows are SwipeLayouts; mItemManger (the library's spelling) keeps
// their open state. Subclasses name the SwipeLayout of a row and call
// mItemManger.bindView(holder.itemView, position) at the end of onBindViewHolder.
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
        implements SwipeAdapterInterface {
    public SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);
}
