/*
 * Stand-in for com.crashlytics.android.Crashlytics, which no registry serves.
 * Fabric Crashlytics and Answers (Fabric repository closed). Plain stand-in: nothing is reported.
 */
package com.crashlytics.android;

public class Crashlytics {
    public static void setString(String key, String value) {
    }
}
