package com.velbevik.tools;

import android.os.Bundle;

/**
 * Collects the parameters of an analytics event (Firebase parameter names such as
 * "item_category") in a Bundle; send records the finished event.
 */
public final class EventBuilder {

    public final Bundle params = new Bundle();

    public EventBuilder put(String key, String value) {
        params.putString(key, value);
        return this;
    }

    public EventBuilder put(String key, int value) {
        params.putLong(key, value);
        return this;
    }

    /** Adds the last parameter and records the event with all its parameters. */
    public void send(String key, String value) {
        put(key, value);
        Analytics.logEvent(params.toString());
    }
}
