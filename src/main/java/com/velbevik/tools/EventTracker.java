package com.velbevik.tools;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shares, articles and screens recorded in the device log, and the user's travel group set as
 * Firebase user properties.
 */
public final class EventTracker {

    private static final String TAG = "EventTracker";

    private EventTracker() {
    }

    /** An event: the action on a kind of item, with the item's id. */
    public static void logEvent(String action, String itemType, int itemId) {
        Log.i(TAG, action + " " + itemType + " " + itemId);
    }

    public static void trackArticle(String title, int articleId) {
        Log.i(TAG, "article " + articleId + " " + title);
    }

    /** Records the screen and returns its name. */
    public static String trackScreen(String screenName) {
        Log.i(TAG, "screen " + screenName);
        return screenName;
    }

    public static void trackGroupId(Context context, int groupId) {
        FirebaseAnalytics.getInstance(context).setUserProperty("group_id", String.valueOf(groupId));
    }

    public static void trackGroupName(Context context, String groupName) {
        FirebaseAnalytics.getInstance(context).setUserProperty("group_name", groupName);
    }
}
