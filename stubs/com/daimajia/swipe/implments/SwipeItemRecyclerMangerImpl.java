// Stand-in for AndroidSwipeLayout (com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl, the
// library's spelling): keeps which rows of a RecyclerView adapter are open, by position, so a
// recycled row shows the state of the position it is bound to; in Mode.Single, opening one row
// closes the others.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Unlike the library's manager, this stub has no openItem, closeItem, closeAllExcept or
 * getOpenItems. Rows change state only through their own SwipeLayout.
 */
public class SwipeItemRecyclerMangerImpl {
    private final SwipeAdapterInterface adapter;
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Map<SwipeLayout, PositionListener> shownLayouts = new WeakHashMap<>();

    public SwipeItemRecyclerMangerImpl(SwipeAdapterInterface adapter) {
        this.adapter = adapter;
    }

    public Attributes.Mode getMode() {
        return mode;
    }

    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts.keySet()) {
            layout.close(false, false);
        }
    }

    /** Call last in onBindViewHolder: ties the row's SwipeLayout to this position. */
    public void bindView(View target, int position) {
        int resId = adapter.getSwipeLayoutResourceId(position);
        SwipeLayout swipeLayout = (SwipeLayout) target.findViewById(resId);
        if (swipeLayout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        PositionListener listener = shownLayouts.get(swipeLayout);
        if (listener == null) {
            listener = new PositionListener();
            swipeLayout.addSwipeListener(listener);
            shownLayouts.put(swipeLayout, listener);
        }
        listener.position = position;
        if (openPositions.contains(position)) {
            swipeLayout.open(false, false);
        } else {
            swipeLayout.close(false, false);
        }
    }

    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    private class PositionListener implements SwipeLayout.SwipeListener {
        int position;

        @Override
        public void onStartOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                for (SwipeLayout other : shownLayouts.keySet()) {
                    if (other != layout) {
                        other.close();
                    }
                }
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                openPositions.clear();
            }
            openPositions.add(position);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            openPositions.remove(position);
        }
    }
}
