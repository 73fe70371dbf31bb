/*
 * Adds one fixed header to a request builder. OkHttp's header() replaces any earlier value with
 * the same name instead of adding a second one.
 */
package com.velbevik.http;

import okhttp3.Request;

public final class HeaderAction implements HeaderRequestAction {
    final String name;
    final String value;

    @Override
    public final void addHeader(Request.Builder rb) {
        rb.header(name, value);
    }

    public HeaderAction(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
