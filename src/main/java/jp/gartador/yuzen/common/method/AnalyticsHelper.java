/*
 * Forwards its arguments unchanged to AnalyticsTracker.trackScreen, which ignores a null tracker.
 */
package jp.gartador.yuzen.common.method;

// The name one screen uses for AnalyticsTracker.trackScreen.
public class AnalyticsHelper {

    public static void trackScreen(AnalyticsTracker analytics, String screenName, String screenClass) {
        AnalyticsTracker.trackScreen(analytics, screenName, screenClass);
    }
}
