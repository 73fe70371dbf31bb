package com.velbevik.http;

/**
 * Result of one HTTP call made through HttpUtils: the status code (505 stands for "no network",
 * set on the client side) and the response body when one was read.
 */
public class ApiResponse<T> {

    public int statusCode;

    public T body;

    /** Local file the call wrote to, for downloads. */
    public String path;

    /** A 2xx status. */
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    /** HTTP 426: the server asks for a newer app. */
    public boolean isUpgradeRequired() {
        return statusCode == 426;
    }
}
