package com.velbevik.tools;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Category/action/label events and page views, sent to Firebase Analytics.
 */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    /**
     * Sends an event named after its category, with the action and label as parameters.
     * interactive tells whether a user action caused it.
     */
    public static void trackEvent(String category, String action, String label, boolean interactive, boolean immediate, Context context) {
        if (context == null) {
            return;
        }
        final Bundle params = new Bundle();
        params.putString("action", action);
        if (label != null) {
            params.putString("label", label);
        }
        params.putLong("interactive", interactive ? 1L : 0L);
        FirebaseAnalytics.getInstance(context).logEvent(eventName(category), params);
    }

    /** Sends a page view for the page path. */
    public static void trackPage(String page, boolean interactive, boolean immediate, Context context) {
        if (context == null) {
            return;
        }
        final Bundle params = new Bundle();
        params.putString("screen_name", page);
        FirebaseAnalytics.getInstance(context).logEvent("screen_view", params);
    }

    /** Firebase event names take letters, digits and underscores, start with a letter, at most 40 long. */
    static String eventName(String text) {
        String name = StringUtils.nullToEmpty(text).replaceAll("[^A-Za-z0-9_]", "_");
        if (name.isEmpty() || !Character.isLetter(name.charAt(0))) {
            name = "event_" + name;
        }
        return name.length() > 40 ? name.substring(0, 40) : name;
    }
}
