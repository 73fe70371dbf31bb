package com.velbevik.dao.services.sync;

import java.io.IOException;

import okhttp3.ae;
import okhttp3.w;

/**
 * OkHttp interceptor that wraps the response body with ProgressResponseBody
 * to report download progress via a ProgressListener callback.
 */
final class ProgressInterceptor implements w {

    private final DataDownloader.ProgressListener listener;

    public ProgressInterceptor(DataDownloader.ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public ae a(w.a_2 chain) throws IOException {
        DataDownloader.ProgressListener pl = this.listener;

        ae origin = chain.a(chain.a());
        // Rebuilds the response with its body wrapped in ProgressResponseBody, so reads through it
        // reach the listener. The request is passed on unchanged.
        return origin.b()
                .a(new DataDownloader.ProgressResponseBody(origin.g_3, pl))
                .a();
    }
}
