/*
 * Stand-in for the Google Analytics Tracker (play-services-analytics-impl), which no registry serves.
 * Plain stand-in: it keeps the fields set on it and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;

public class Tracker {
    private final HashMap<String, String> fields = new HashMap<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }
}
