/*
 * Sends HTTP requests through the shared client from HttpDownloader and reports the outcome as an
 * ApiResponse status and body. Each call first copies that client with 60-second connect and read
 * timeouts. requestWithBody posts either a multipart form or an empty JSON body. sendRequest and
 * sendAsync choose POST, PUT or DELETE from a method name, and queryData issues a GET. Exceptions
 * are logged rather than thrown. Several failure paths set status 505 when the connectivity check
 * reports no network, so callers can tell an offline failure from a server answer.
 */
package com.velbevik.http;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import com.velbevik.image.HttpDownloader;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class HttpUtils
{
    /**
     * The JSON media type shared by every JSON body built here, including the empty one.
     */
    public static final MediaType jsonMediaType = MediaType.get("application/json");

    /**
     * Uses a multipart body when multipartAction is non-null, otherwise an empty JSON body.
     * headerAction is used in both branches, so null fails the build and is only reported. body
     * is filled only when withResponse is set and the status counts as successful.
     */
    public static ApiResponse<String> requestWithBody(final String url, final boolean withResponse, final MultipartAction multipartAction, final HeaderRequestAction headerAction, final Context context) throws IOException
    {
        HttpUtils.class.getName();
        new Diagnostics((short) 0);
        // Declared outside the try so the finally block can close it. It stays null when execute
        // throws, and closeQuietly ignores null.
        Response response = null;
        final ApiResponse<String> apiResult = new ApiResponse<>();
        try
        {
            Request r;

            //add params
            if (multipartAction != null)
            {
                final MultipartBody.Builder multi = new MultipartBody.Builder();
                // FORM gives a multipart/form-data content type. Without it OkHttp's builder uses
                // multipart/mixed.
                multi.setType(MultipartBody.FORM);
                // The caller must add at least one part here. OkHttp's build() throws
                // IllegalStateException on an empty multipart body; the outer catch logs that, and
                // no status is set.
                multipartAction.addPart(multi);
                final Request.Builder rb =
                        new Request.Builder();
                final MultipartBody body = multi.build();
                headerAction.addHeader(rb);
                rb.post(body);
                r = rb.url(url).build();
            }
            else
            {
                // OkHttp requires a body for POST, so an empty JSON-typed body is sent when there
                // is no form.
                final RequestBody body = RequestBody.create(jsonMediaType,
                        "");
                final Request.Builder rb = new Request.Builder();
                headerAction.addHeader(rb);
                r = rb.url(url).post(body).build();
            }

            try
            {
                OkHttpClient t = HttpDownloader.getClient();

                // newBuilder keeps the shared client's connection pool and dispatcher and
                // overrides only the timeouts. 60 * 1000 ms is 60 seconds.
                t = t.newBuilder().connectTimeout(60 * 1000, TimeUnit.MILLISECONDS).readTimeout(60 * 1000, TimeUnit.MILLISECONDS).build();

                // Blocks the calling thread until the response headers arrive.
                response = t.newCall(r).execute();
                apiResult.statusCode = response.code();
                // statusCode has just been set, so ApiResponse.isSuccessful judges this server's
                // answer.
                if (withResponse
                        && apiResult.isSuccessful())
                {
                    final ResponseBody responseBody = response.body();
                    if (null != responseBody)
                    {
                        // Reads the whole body into memory, decoding with the charset from the
                        // content type (UTF-8 when none is given).
                        apiResult.body = responseBody.string();
                    }
                }
            }
            catch (final Exception e)
            {
                // The status set earlier survives unless the device is offline. For example, a 200
                // whose body read fails keeps 200 with no body while online, but becomes 505 when
                // offline.
                boolean hasInternet = AppUtils.isNetworkConnected(context);
                AppUtils.logError(e, hasInternet);
                if(!hasInternet)
                    apiResult.statusCode = 505;
            }
            finally
            {
                // Releases the connection whether or not the body was read.
                IOUtils.closeQuietly(response);
            }
        }
        catch (final Exception e)
        {
            // Catches failures while building the request, such as an invalid URL or a null
            // headerAction. The status is left as constructed.
            boolean hasInternet = AppUtils.isNetworkConnected(context);
            AppUtils.logError(e, hasInternet);
        }

        return apiResult;
    }

    public static ApiResponse<String> requestWithParams(final String url, final JSONObject jsonParam, final JSONObject headerParam, final boolean withResponse, final String method , final Context context ) throws IOException
    {
        // A null jsonParam becomes an empty string, so sendRequest always receives a string for
        // the body.
        final String json = (jsonParam != null) ?
                jsonParam
                        .toString() : "";
        return sendRequest(url, json, headerParam, method , context);

    }

    /**
     * The method is matched without regard to case. Any other value, null included, adds no body.
     * The body is read whatever the status, so error payloads also reach body.
     */
    public static ApiResponse<String> sendRequest(final String url, final String json, final JSONObject header, final String method , final Context context) throws IOException
    {
        HttpUtils.class.getName();
        new Diagnostics((short) 0);
        final ApiResponse<String> apiResult = new ApiResponse<>();
        Response response = null;

        try
        {
            final Request.Builder rb =
                    new Request.Builder();
            // Each entry of the header object becomes a request header before the method is
            // chosen.
            addParams(rb, header);
            // When no branch matches, the builder keeps its default GET and json is not sent. For
            // example, "patch" or null produces a GET.
            if("POST".equalsIgnoreCase(method))
            {
                rb.post(RequestBody.create(jsonMediaType, json));
            }
            else if("PUT".equalsIgnoreCase(method))
            {
                rb.put(RequestBody.create(jsonMediaType, json));
            }
            else if("DELETE".equalsIgnoreCase(method))
            {
                // method() attaches the JSON body to DELETE explicitly.
                rb.method("DELETE", RequestBody.create(jsonMediaType, json));
            }
            final Request r = rb.url(url).build();

            try
            {
                OkHttpClient t = HttpDownloader.getClient();

                t = t.newBuilder().connectTimeout(60 * 1000, TimeUnit.MILLISECONDS).readTimeout(60 * 1000, TimeUnit.MILLISECONDS).build();

                response = t.newCall(r).execute();
                // The status is set before the body is read, so a failed read still leaves the
                // server's code.
                apiResult.statusCode = response.code();

                final ResponseBody responseBody = response.body();
                if (null != responseBody)
                {
                    apiResult.body = responseBody.string();
                }

            }
            catch (final NetworkOnMainThreadException e)
            {
                AppUtils.logError(e, false);
            }
            catch (final Exception e)
            {
                boolean hasInternet = AppUtils.isNetworkConnected(context);
                if(!hasInternet)
                {
                    AppUtils.logError(e, false);
                    apiResult.statusCode = 505;
                }
                else
                {
                    // When connected, the flag passed to logError is the negation of
                    // isGoogleReachableOnly.
                    AppUtils.logError(e, !AppUtils.isGoogleReachableOnly(context));
                }
            }
            finally
            {
                IOUtils.closeQuietly(response);
            }
            // Returned from inside the try. The outer catch handles only failures while building
            // the request.
            return apiResult;
        }
        catch (final Exception e)
        {
            // Reached when building throws, for example when rb.url rejects the URL or header()
            // rejects a name or value. The error is logged with true, and no status is set.
            AppUtils.logError(e, true);
        }

        return apiResult;
    }

    private static void addParams(final Request.Builder builder, final JSONObject
            nameValueParams) throws UnsupportedEncodingException
    {

        // A null header object adds no headers.
        if (nameValueParams == null)
        {
            return;
        }

        final Iterator<String> its = nameValueParams.keys();
        while (its.hasNext())
        {
            final String key = its.next();
            // optString gives the string form of each value, so a number 5 becomes "5". A header()
            // call for a name that already exists replaces the earlier value.
            final String value = nameValueParams.optString(key);
            builder.header(key, value);
        }
    }

    public static void sendAsync(final String url, final String json, final JSONObject header, final String method ,
            final Callback callBack , final Context context) throws IOException
    {
        HttpUtils.class.getName();
        new Diagnostics((short) 0);
        try {
            final Request.Builder rb =
                    new Request.Builder();
            addParams(rb, header);
            if("POST".equalsIgnoreCase(method))
            {
                rb.post(RequestBody.create(jsonMediaType, json));
            }
            else if("PUT".equalsIgnoreCase(method))
            {
                rb.put(RequestBody.create(jsonMediaType, json));
            }
            else if("DELETE".equalsIgnoreCase(method))
            {
                rb.method("DELETE", RequestBody.create(jsonMediaType, json));
            }
            // Built the same way as in sendRequest, including GET when method matches none of the
            // three names.
            final Request r = rb.url(url).build();

            OkHttpClient t = HttpDownloader.getClient();

            t = t.newBuilder().connectTimeout(60 * 1000, TimeUnit.MILLISECONDS).readTimeout(60 * 1000, TimeUnit.MILLISECONDS).build();

            // newCall only creates the call; nothing is sent until enqueue.
            final Call c = t.newCall(r);
            // The request runs on OkHttp's dispatcher thread, and the result goes to callBack.
            // Closing the response there is the callback's job. A failure inside this try never
            // reaches callBack; it is only logged.
            c.enqueue(callBack);
        } catch (Exception e) {
            boolean hasInternet = AppUtils.isNetworkConnected(context);
            AppUtils.logError(e, hasInternet);
        }
    }

    public static ApiResponse<String> queryData(final String url, final String dict , final Context context)
    {
        HttpUtils.class.getName();
        new Diagnostics((short) 0);
        final ApiResponse<String> apiResult = new ApiResponse<>();

        Response response = null;
        ResponseBody apiResponseBody = null;
        try
        {

            // Connectivity is checked first, so an offline device gets 505 without a request being
            // made.
            if (!AppUtils.isNetworkConnected(context))
            {
                apiResult.statusCode = 505;
            }
            else
            {

                final Request r ;
                // The X-mTrip-Dict header is added only when dict is not empty.
                if(!StringUtils.isEmpty(dict) )
                {
                    // The typed tag lets code that inspects Request.tag(Object.class) recognise
                    // these calls.
                    r  = new Request.Builder().url(url).header("X-mTrip-Dict",dict).tag(Object.class,"DL_DATA_QUERY").build();
                }
                else
                {
                    r  = new Request.Builder().url(url).tag(Object.class,"DL_DATA_QUERY").build();
                }


                try
                {
                    OkHttpClient t = HttpDownloader.getClient();
                    t = t.newBuilder().connectTimeout(60 * 1000, TimeUnit.MILLISECONDS).readTimeout(60 * 1000, TimeUnit.MILLISECONDS).build();

                    response = t.newCall(r).execute();
                    apiResult.statusCode = response.code();
                    // Held in an outer variable so the outer finally closes it too.
                    apiResponseBody = response.body();
                    // body stays null unless the response is successful and a body exists.
                    if (response.isSuccessful() && apiResponseBody != null)
                    {
                        apiResult.body = apiResponseBody.string();
                    }
                }
                catch (final Exception e)
                {
                    boolean hasInternet = AppUtils.isNetworkConnected(context);
                    if(!hasInternet)
                    {
                        AppUtils.logError(e, false);
                        apiResult.statusCode = 505;
                    }
                    else
                    {
                        // As in sendRequest, the logError flag is the negation of
                        // isGoogleReachableOnly.
                        AppUtils.logError(e, !AppUtils.isGoogleReachableOnly(context));
                    }
                }
                finally
                {
                    IOUtils.closeQuietly(response);
                }
            }
        }
        catch (final Exception e)
        {
            // Covers request-building failures too. For example, an unparseable URL makes url()
            // throw, and this catch then sets 505 if the device is offline.
            boolean hasInternet = AppUtils.isNetworkConnected(context);
            if(!hasInternet)
            {
                AppUtils.logError(e, false);
                apiResult.statusCode = 505;
            }
            else
            {
                AppUtils.logError(e, !AppUtils.isGoogleReachableOnly(context));
            }
        }
        finally
        {
            IOUtils.closeQuietly(apiResponseBody);
        }

        return apiResult;
    }

}
