/*
 * Forwards to AnalyticsTracker.sendScreenView, which itself calls trackScreen, so a null tracker
 * is ignored.
 */
package jp.gartador.yuzen.common.method;

// The name one screen uses for AnalyticsTracker.sendScreenView.
public class AnalyticsUtil {

    public static void sendScreenView(AnalyticsTracker analytics, String screenName, String screenClass) {
        AnalyticsTracker.sendScreenView(analytics, screenName, screenClass);
    }
}
