/*
 * Builds a horizontal row of dot views, one per added page, and repaints them all whenever a dot
 * is added or the selection moves. Apart from the colours, the only state is the selected index;
 * paintDots reads it and draws every child as an oval. A dot's click handler first moves the
 * selection, then notifies the listener. Dots must be added in page order after init or reset,
 * because each dot takes its page number from the count of dots already present.
 */
package jp.gartador.yuzen.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of dots under a pager: one dot per page, the current page's dot in the selected colour.
 * Tapping a dot reports its page number, counted from 1.
 */
public class PageControl extends LinearLayout {

    // The screens implement it under one of three names.
    public interface PageControlListener {
        default void onPageControlSelected(int pageNumber) {
        }

        default void onControlSelected(int pageNumber) {
        }

        default void goToPage(int pageNumber) {
        }
    }

    private PageControlListener listener;
    /**
     * Package-private so that PageControl2 can change both colours.
     */
    int dotColor = Color.rgb(0xCC, 0xCC, 0xCC);
    int selectedDotColor = Color.rgb(0x66, 0x66, 0x66);
    /**
     * Index from 0 into the child views, kept within range by setSelectedControl.
     */
    private int selected = 0;

    public PageControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * Removes all dots and selects the first. Dots added afterwards are numbered from 1 again.
     */
    public void init() {
        removeAllViews();
        selected = 0;
    }

    public void reset() {
        init();
    }

    /**
     * Drops the listener as well, so a later tap reaches no screen until a new one is set.
     */
    public void release() {
        listener = null;
        removeAllViews();
    }

    public void setOnPageControlListener(PageControlListener listener) {
        this.listener = listener;
    }

    public void addControl() {
        // The default dot is 8 dp wide with 4 dp on each side.
        addDot(8, 4);
    }

    public void addDot() {
        addControl();
    }

    // Adds one dot of size dp with margin dp on each side.
    void addDot(int size, int margin) {
        // Converts dp to pixels. At density 2.0 an 8 dp dot is 16 px, and its 4 dp margins are 8
        // px.
        float density = getResources().getDisplayMetrics().density;
        View dot = new View(getContext());
        LayoutParams params = new LayoutParams((int) (size * density), (int) (size * density));
        params.setMargins((int) (margin * density), 0, (int) (margin * density), 0);
        dot.setLayoutParams(params);
        // Fixed when the dot is added. The third dot added finds two children and so reports page
        // 3.
        final int pageNumber = getChildCount() + 1;
        dot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is zero-based, while the reported page number is counted from 1.
                setSelectedControl(pageNumber - 1);
                notifySelected(pageNumber);
            }
        });
        addView(dot);
        // Repaints every dot, so the new one takes the unselected colour unless its index is the
        // selected one.
        paintDots();
    }

    void notifySelected(int pageNumber) {
        // All three names are called in this order. Taps while no listener is set only move the
        // selection.
        if (listener != null) {
            listener.onPageControlSelected(pageNumber);
            listener.onControlSelected(pageNumber);
            listener.goToPage(pageNumber);
        }
    }

    // Marks the dot of the page index (from 0); an index past the last dot wraps round.
    public void setSelectedControl(int index) {
        // With 4 dots, index 5 gives 1 and index -3 gives 3 (abs is taken first). With no dots the
        // index is 0, which avoids a division by zero.
        selected = getChildCount() == 0 ? 0 : Math.abs(index) % getChildCount();
        paintDots();
    }

    void paintDots() {
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets a fresh oval drawable on every repaint, coloured by whether its index
            // is the selected one.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == selected ? selectedDotColor : dotColor);
            getChildAt(i).setBackground(circle);
        }
    }
}
