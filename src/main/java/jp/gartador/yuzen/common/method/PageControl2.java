/*
 * Reuses PageControl's dot row, but lets the screen choose the size, margin and colours, and sends
 * taps to a listener of its own. Because notifySelected is overridden, a listener set through the
 * inherited setOnPageControlListener is never called. Only the one from
 * setOnPageControlGuidListener hears taps.
 */
package jp.gartador.yuzen.common.method;

import android.content.Context;

/**
 * The dots of the guide pagers: the screen sets the dot size and colours. Tapping a dot reports
 * its page number, counted from 1.
 */
public class PageControl2 extends PageControl {

    // The guide screens implement it under one of three names.
    public interface PageControlListener {
        default void onPageControlSelected(int pageNumber) {
        }

        default void onGuidePageSelected(int pageNumber) {
        }

        default void selectPage(int pageNumber) {
        }
    }

    /**
     * Separate from the parent's listener field. Its interface type is this class's own
     * PageControlListener.
     */
    private PageControlListener guideListener;

    public PageControl2(Context context) {
        super(context);
    }

    public void setOnPageControlGuidListener(PageControlListener listener) {
        this.guideListener = listener;
    }

    public void setPageControlColor(int color) {
        // A colour change repaints the existing dots at once. Dots added later pick it up through
        // paintDots.
        dotColor = color;
        paintDots();
    }

    public void setPageControlSelectedColor(int color) {
        selectedDotColor = color;
        paintDots();
    }

    // One dot of size dp with margin dp on each side.
    public void addControl(int size, int margin) {
        addDot(size, margin);
    }

    @Override
    public void addDot(int size, int margin) {
        // The override only makes the parent's package-private method public.
        super.addDot(size, margin);
    }

    @Override
    void notifySelected(int pageNumber) {
        // With no guide listener set, a tap only moves the selection.
        if (guideListener != null) {
            guideListener.onPageControlSelected(pageNumber);
            guideListener.onGuidePageSelected(pageNumber);
            guideListener.selectPage(pageNumber);
        }
    }
}
