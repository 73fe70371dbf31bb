package com.velbevik.tools;

import android.os.Bundle;

/**
 * Collects the parameters of an analytics event (Firebase parameter names such as
 * "item_category") in a Bundle.
 */
public final class EventBuilder {

    private final Bundle params = new Bundle();

    public EventBuilder put(String key, String value) {
        params.putString(key, value);
        return this;
    }

    public EventBuilder put(String key, int value) {
        params.putLong(key, value);
        return this;
    }
}
