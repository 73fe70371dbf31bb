package com.velbevik.api;

import android.content.Context;

import com.velbevik.image.HttpDownloader;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain GET downloads through the shared OkHttp client of HttpDownloader: a body as text, or a
 * body saved to a file (synchronously, or in the background with a callback).
 */
public final class FileDownloader {

    private FileDownloader() {
    }

    public static OkHttpClient getClient() {
        return HttpDownloader.getClient();
    }

    /** The body text of a successful response; null on any failure. */
    public static String download(String url, Context context) {
        try (Response response = getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return HttpDownloader.readBody(response);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /** Saves the body of a successful response to path; false when nothing was saved. */
    public static boolean download(String url, String path, Context context) {
        try (Response response = getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return StringUtils.saveResponse(response, path);
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    /**
     * Downloads in the background. callback.onResponse runs once the body is saved to path, and
     * onFailure when the call fails, the status is not 2xx or the file can't be written.
     */
    public static void download(String url, final String path, Context context, final Callback callback) {
        getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response res = response) {
                    if (StringUtils.saveResponse(res, path)) {
                        callback.onResponse(call, res);
                    } else {
                        callback.onFailure(call, new IOException("Download failed, HTTP " + res.code()));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }
        });
    }

    /** True when the server answers a HEAD request within 5 seconds with a status below 400. */
    public static boolean isUrlReachable(String url) {
        OkHttpClient client = getClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        try (Response response = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
            return response.code() < 400;
        } catch (Exception e) {
            return false;
        }
    }
}
