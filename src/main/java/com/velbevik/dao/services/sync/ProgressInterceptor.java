package com.velbevik.dao.services.sync;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Interceptor;

/**
 * OkHttp interceptor that wraps the response body with ProgressResponseBody
 * to report download progress via a ProgressListener callback.
 */
final class ProgressInterceptor implements Interceptor {

    private final DataDownloader.ProgressListener listener;

    public ProgressInterceptor(DataDownloader.ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        DataDownloader.ProgressListener pl = this.listener;

        Response origin = chain.proceed(chain.request());
        // Rebuilds the response with its body wrapped in ProgressResponseBody, so reads through it
        // reach the listener. The request is passed on unchanged.
        return origin.newBuilder()
                .body(new DataDownloader.ProgressResponseBody(origin.body(), pl))
                .build();
    }
}
