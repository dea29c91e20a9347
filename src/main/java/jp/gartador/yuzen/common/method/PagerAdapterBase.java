/*
 * Routes each PagerAdapter callback to a like-named hook, so a subclass may override either. The
 * defaults give no pages, treat a page as matching its key only when the view is the key object
 * itself, and make every page fill the pager's width. createPage and destroyPage fall back to
 * PagerAdapter's own instantiateItem and destroyItem.
 */
package jp.gartador.yuzen.common.method;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Base of the card and banner pager adapters. An adapter overrides either PagerAdapter's methods
 * or the page-named ones (getPageCount, isPageView, getPageWeight, createPage, destroyPage), which
 * PagerAdapter's methods hand on to. finishUpdate() runs each time the pager has finished an
 * update of its pages.
 */
public abstract class PagerAdapterBase extends PagerAdapter {

    @Override
    public int getCount() {
        return getPageCount();
    }

    public int getPageCount() {
        // Zero pages, so the pager shows nothing until a subclass overrides this or getCount.
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return isPageView(view, object);
    }

    public boolean isPageView(View view, Object object) {
        // Identity match, so createPage should return the page view itself as the key.
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        return getPageWeight(position);
    }

    public float getPageWeight(int position) {
        // 1.0 is the pager's full width. The card pager relies on adapters returning less.
        return 1.0f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    public Object createPage(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        destroyPage(container, position, object);
    }

    public void destroyPage(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // The pager's own finishing runs first, then the no-argument hook.
        super.finishUpdate(container);
        finishUpdate();
    }

    /**
     * Empty by default. Runs after every update of the pager's pages.
     */
    public void finishUpdate() {
    }
}
