package com.velbevik.tools;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * App-wide analytics and error reports without a context: screens, events and errors go to the
 * device log; download results, which come with a context, go to Firebase Analytics.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackScreen(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public static void logEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void report(String message) {
        Log.e(TAG, "report " + message);
    }

    public static void report(Throwable error) {
        Log.e(TAG, "report", error);
    }

    /** Records a purchase result: the SKU (with the billing message on failure) and success. */
    public static void trackPurchase(String purchase, boolean success) {
        Log.i(TAG, "purchase " + purchase + " success=" + success);
    }

    public static void trackLogin(String loginType, boolean success, int statusCode) {
        Log.i(TAG, "login " + loginType + " success=" + success + " status=" + statusCode);
    }

    public static void trackResendConfirmation(int result) {
        Log.i(TAG, "resend confirmation " + result);
    }

    public static void trackResetPassword(int result) {
        Log.i(TAG, "reset password " + result);
    }

    public static void logProviderResult(int result) {
        Log.i(TAG, "provider result " + result);
    }

    /**
     * Sends one download result to Firebase: the item name, whether it succeeded, whether its
     * task was still running, and the failed step when there is one.
     */
    public static void logDownload(String name, boolean success, boolean running, Context context, String step) {
        if (context == null) {
            return;
        }
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        params.putLong(FirebaseAnalytics.Param.SUCCESS, success ? 1L : 0L);
        params.putLong("running", running ? 1L : 0L);
        if (step != null) {
            params.putString("step", step);
        }
        FirebaseAnalytics.getInstance(context).logEvent("download", params);
    }

    /** Nothing is buffered here; kept for the callers that flush before leaving a screen. */
    public static void flush() {
        Log.d(TAG, "flush");
    }
}
