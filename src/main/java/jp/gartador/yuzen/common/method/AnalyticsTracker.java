/*
 * Turns screen views and events into one log line each. The static methods are the entry points:
 * they drop the call when the tracker is null, build a Bundle of parameters where needed and hand
 * it to the instance method logEvent, which writes the line.
 */
package jp.gartador.yuzen.common.method;

import android.os.Bundle;
import android.util.Log;

/**
 * Analyticsの送信. The app's analytics: screen views and events, each an event name with its
 * parameters, the way an analytics service takes them. This build has no analytics service, so
 * the events go to the log (tag "Analytics").
 * The host activity owns one instance (getAnalytics()); the screens hand it to the static methods.
 */
public class AnalyticsTracker {

    public static final String EVENT_SCREEN_VIEW = "screen_view";
    public static final String PARAM_SCREEN_NAME = "screen_name";
    public static final String PARAM_SCREEN_CLASS = "screen_class";

    // Sends one event with its parameters.
    public void logEvent(String name, Bundle params) {
        // The line is the name followed by " key=value" per parameter, for example "screen_view
        // screen_name=Home screen_class=HomeFragment"; key order is whatever the Bundle's key set
        // gives, and a null value prints as "null".
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i("Analytics", text.toString());
    }

    // A screen view: the screen's name and the class that shows it.
    public static void trackScreen(AnalyticsTracker analytics, String screenName, String screenClass) {
        if (analytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(PARAM_SCREEN_NAME, screenName);
        params.putString(PARAM_SCREEN_CLASS, screenClass);
        analytics.logEvent(EVENT_SCREEN_VIEW, params);
    }

    public static void sendScreenView(AnalyticsTracker analytics, String screenName, String screenClass) {
        trackScreen(analytics, screenName, screenClass);
    }

    public static void trackEvent(AnalyticsTracker analytics, String eventName, Bundle params) {
        if (analytics == null) {
            return;
        }
        analytics.logEvent(eventName, params);
    }

    // An event whose one parameter is the class that sent it.
    public static void trackEvent(AnalyticsTracker analytics, String eventName, String screenClass) {
        // The Bundle is built before the null check, which happens in the Bundle overload it
        // calls.
        Bundle params = new Bundle();
        params.putString(PARAM_SCREEN_CLASS, screenClass);
        trackEvent(analytics, eventName, params);
    }

    /**
     * Same as trackEvent with a Bundle; params may be null, which logs just the event name.
     */
    public static void sendEvent(AnalyticsTracker analytics, String eventName, Bundle params) {
        trackEvent(analytics, eventName, params);
    }
}
