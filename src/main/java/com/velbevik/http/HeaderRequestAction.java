package com.velbevik.http;

import okhttp3.Request;

/**
 * Adds headers to a request builder before HttpUtils sends it.
 */
public interface HeaderRequestAction {

    void addHeader(Request.Builder rb);

}
