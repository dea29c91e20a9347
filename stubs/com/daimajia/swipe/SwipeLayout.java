// Stand-in for AndroidSwipeLayout (com.daimajia.swipe.SwipeLayout): a row whose last child (the
// surface) slides left to show the child before it (the bottom view, which it lays on its right
// edge). Open and closed by open()/close() or by a horizontal swipe when swiping is enabled; a swipe
// released past half the bottom view's width opens it. Listeners hear of the start of opening, open
// and close.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a row that opens by sliding its surface left is modelled here. The library also offers
 * other drag edges (setDragEdge) and show modes, which this stub lacks.
 */
public class SwipeLayout extends FrameLayout {
    public enum Status { Middle, Open, Close }

    /**
     * The library's SwipeListener also has onStartClose, onUpdate and onHandRelease. This stub's
     * has only these three, so no listener hears of a close starting, of drag progress or of a
     * release.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private boolean swipeEnabled = true;
    private Status status = Status.Close;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    /**
     * This stub only ever reports Open or Close, even in the middle of a drag. The library works
     * the status out from the surface's position and reports Middle when the row is partly open.
     */
    public Status getOpenStatus() {
        return status;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private int openOffset() {
        return getChildCount() < 2 ? 0 : -getChildAt(getChildCount() - 2).getWidth();
    }

    public void open() {
        open(true, true);
    }

    public void open(boolean smooth, boolean notify) {
        boolean wasOpen = status == Status.Open;
        status = Status.Open;
        slide(openOffset(), smooth);
        if (notify && !wasOpen) {
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onStartOpen(this);
            }
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onOpen(this);
            }
        }
    }

    public void close() {
        close(true, true);
    }

    public void close(boolean smooth, boolean notify) {
        boolean wasClosed = status == Status.Close;
        status = Status.Close;
        slide(0, smooth);
        if (notify && !wasClosed) {
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onClose(this);
            }
        }
    }

    private void slide(int offset, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(offset).setDuration(200);
        } else {
            surface.setTranslationX(offset);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // the bottom views lie at the right edge, whatever layout parameters they were given
        for (int i = 0; i < getChildCount() - 1; i++) {
            View bottomView = getChildAt(i);
            bottomView.layout(right - left - getPaddingRight() - bottomView.getMeasuredWidth(), bottomView.getTop(),
                    right - left - getPaddingRight(), bottomView.getBottom());
        }
        // the bottom view's width is known only now: keep an open row open
        View surface = getSurfaceView();
        if (surface != null && !dragging) {
            surface.setTranslationX(status == Status.Open ? openOffset() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getSurfaceView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = getSurfaceView().getTranslationX();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getSurfaceView() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = getSurfaceView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                float offset = Math.max(openOffset(), Math.min(0, downTranslation + event.getX() - downX));
                getSurfaceView().setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return super.onTouchEvent(event);
                }
                dragging = false;
                if (getSurfaceView().getTranslationX() < openOffset() / 2f) {
                    open(true, true);
                } else {
                    close(true, true);
                }
                return true;
            default:
                return true;
        }
    }
}
