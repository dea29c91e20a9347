/*
 * Times how long each web page stays on screen and logs one page_view event for it through the
 * tracker held in analytics. trackPage first closes the page held in currentUrl, then opens the
 * new one by storing its URL with the time it appeared, so currentUrl and shownAt always describe
 * the same page. reset drops the held page without logging it. Both methods lock the one shared
 * instance, so calls from different threads can't interleave.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Page views of the web screen: one "page_view" event per page, sent when the page is left,
 * with the page's URL and the seconds it was shown. Events go out through the app's
 * jp.gartador.yuzen.common.method.AnalyticsTracker.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    private final jp.gartador.yuzen.common.method.AnalyticsTracker analytics = new jp.gartador.yuzen.common.method.AnalyticsTracker();
    private String currentUrl;
    private long shownAt;

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * A page is now shown (url), or the screen is left (leaving). The page shown until now is
     * sent when another URL takes its place, when the screen is left, or when force is set.
     */
    public synchronized void trackPage(String url, boolean leaving, boolean force) {
        boolean changed = url != null && !url.equals(currentUrl);
        if (currentUrl != null && (leaving || changed || force)) {
            Bundle params = new Bundle();
            params.putString("page_location", currentUrl);
            // elapsedRealtime only moves forward, so a change of the wall clock can't make the
            // span negative; integer division truncates, so 4,900 ms is sent as 4 seconds.
            params.putLong("engagement_seconds", (SystemClock.elapsedRealtime() - shownAt) / 1000);
            analytics.logEvent("page_view", params);
            // Clearing is what lets the next block take the new URL; with force set and the same
            // URL, the page is logged and its timer starts over.
            currentUrl = null;
        }
        // A repeat of the shown URL without force skips both blocks, so its start time is kept;
        // after a leaving call nothing is held.
        if (!leaving && url != null && currentUrl == null) {
            currentUrl = url;
            shownAt = SystemClock.elapsedRealtime();
        }
    }

    // Forgets the page shown until now without sending it (a new web screen starts).
    public synchronized void reset() {
        currentUrl = null;
    }
}
