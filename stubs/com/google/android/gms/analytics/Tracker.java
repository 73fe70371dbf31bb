/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served): an analytics
 * service, not rebuilt. It keeps the fields the app sets and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }
}
