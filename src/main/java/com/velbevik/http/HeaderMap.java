package com.velbevik.http;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * Collects header names and values, then sets each one on the request builder.
 */
public final class HeaderMap implements HeaderRequestAction {
    private final Map<String, String> headers = new LinkedHashMap<>();

    public final void add(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public final void addHeader(Request.Builder rb) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            rb.header(header.getKey(), header.getValue());
        }
    }
}
