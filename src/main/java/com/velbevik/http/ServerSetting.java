package com.velbevik.http;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one setting that sends the app's own servers to a stand-in on this machine: the system
 * property guides.server, the stand-in's base URL (server.GuideServer.start() sets it). While it
 * is set, a request for one of the app's own hosts (every host the code names ends in
 * ".example") goes to base + "/" + host + path + query, the original host kept as the first path
 * segment. Other hosts (Google, Facebook, FCM) and every request while it is unset go out as
 * written. The setting is read on each request, so clients built earlier follow it too.
 */
public final class ServerSetting implements Interceptor {

    public static final String PROPERTY = "guides.server";

    /** Where url is fetched: its address at the stand-in while the setting is on, else url. */
    public static String rewrite(String url) {
        final HttpUrl parsed = HttpUrl.parse(url);
        final HttpUrl target = parsed != null ? target(parsed) : null;
        return target != null ? target.toString() : url;
    }

    private static HttpUrl target(HttpUrl url) {
        final String base = System.getProperty(PROPERTY);
        final HttpUrl server = base != null ? HttpUrl.parse(base) : null;
        if (server == null || !url.host().endsWith(".example")) {
            return null;
        }
        return server.newBuilder()
                .addPathSegment(url.host())
                .addEncodedPathSegments(url.encodedPath().substring(1))
                .encodedQuery(url.encodedQuery())
                .build();
    }

    /** Adds the redirect to an OkHttp client builder. */
    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        return builder.addInterceptor(new ServerSetting());
    }

    /**
     * Points an S3 client at the stand-in while the setting is on, path-style, so the bucket
     * (named like a host) comes first in the path.
     */
    public static AmazonS3Client apply(AmazonS3Client client) {
        final String base = System.getProperty(PROPERTY);
        if (base != null && HttpUrl.parse(base) != null) {
            client.setEndpoint(base);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final HttpUrl target = target(request.url());
        return chain.proceed(target != null ? request.newBuilder().url(target).build() : request);
    }
}
