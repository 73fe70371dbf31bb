/*
 * Stand-in for com.crashlytics.android.Crashlytics of Fabric Crashlytics and Answers, which no registry
 * serves (Fabric's repository is closed). Plain stand-in: nothing is reported.
 */
package com.crashlytics.android;

public class Crashlytics {
    public static void setString(String key, String value) {
    }
}
