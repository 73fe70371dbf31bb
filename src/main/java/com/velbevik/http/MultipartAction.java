package com.velbevik.http;

import okhttp3.MultipartBody;

/**
 * Adds parts to the multipart body HttpUtils builds for a request.
 */
public interface MultipartAction {

    void addPart(MultipartBody.Builder multi);

}
