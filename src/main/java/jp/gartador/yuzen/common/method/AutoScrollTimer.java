/*
 * Lets a pager's page changes run for a fixed duration: both startScroll overloads replace the
 * requested duration by the one stored through setScrollDuration, schedule or setInterval, which
 * all set the same value.
 */
package jp.gartador.yuzen.common.method;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller that the banner pagers put in place of ViewPager's own, so that a page change
 * (by the auto-scroll or by a swipe) takes the duration set here.
 */
public class AutoScrollTimer extends Scroller {

    // Page change duration in ms; a negative value keeps the duration the pager asks for.
    private int scrollDuration = -1;

    public AutoScrollTimer(Context context) {
        super(context);
    }

    public AutoScrollTimer(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
    }

    public void schedule(int duration) {
        setScrollDuration(duration);
    }

    public void setInterval(int duration) {
        setScrollDuration(duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // With nothing set, the four-argument form uses 250 ms, the Scroller default.
        startScroll(startX, startY, dx, dy, scrollDuration >= 0 ? scrollDuration : 250);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // A stored value of 0 makes the change instant; 800 makes every change take 800 ms
        // whatever the pager asks.
        super.startScroll(startX, startY, dx, dy, scrollDuration >= 0 ? scrollDuration : duration);
    }
}
