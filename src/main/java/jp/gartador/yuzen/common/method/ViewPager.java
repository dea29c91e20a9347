/*
 * Extends the support ViewPager with a page transformer that shifts each page by half the
 * horizontal room left in the pager. It also adds several aliases that install the transformer,
 * change the current item or scroll. The shift applies only once the transformer is installed,
 * through any of the init aliases or setCurrentItemInCenter. Installing it again just replaces the
 * earlier one.
 */
package jp.gartador.yuzen.common.method;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The card pager: its pages are narrower than the pager (getPageWidth below 1), and it shows the
 * current page in the middle with the neighbours peeking in at both sides.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Shifts every page by half the room its slot leaves, so the page in view sits in the middle.
    public void applyPageTransformer() {
        // false keeps the normal drawing order of the pages.
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // A pager 1000 px wide with 20 px padding on each side and a 720 px page leaves
                // 240 px, and the page moves right by 120.
                int free = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - page.getWidth();
                // Pages at least as wide as the padded pager are not moved. The shift ignores
                // position, so every page moves by the same amount.
                page.setTranslationX(free > 0 ? free / 2f : 0f);
            }
        });
    }

    public void initPages() {
        applyPageTransformer();
    }

    public void initialize() {
        applyPageTransformer();
    }

    public void setupPaging() {
        applyPageTransformer();
    }

    // Shows the item in the middle of the pager at once.
    public void setCurrentItemInCenter(int item) {
        applyPageTransformer();
        // false jumps to the item without animation.
        setCurrentItem(item, false);
    }

    public void moveToItem(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }

    // Back to the start before a new set of pages is shown.
    public void reset() {
        // Only scrolls the content back to the origin. setCurrentItem is not called, so the
        // current item index is left as it is.
        scrollTo(0, 0);
    }

    public void resetScroll() {
        reset();
    }
}
