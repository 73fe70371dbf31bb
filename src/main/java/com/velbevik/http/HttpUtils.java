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
    public static final MediaType jsonMediaType = MediaType.a("application/json");

    /**
     * Uses a multipart body when multipartAction is non-null, otherwise an empty JSON body.
     * headerAction is used in both branches, so null fails the build and is only reported. content
     * is filled only when withResponse is set and the status counts as successful.
     */
    public static ApiResponse<String> requestWithBody(final String url, final boolean withResponse, final MultipartAction multipartAction, final HeaderRequestAction headerAction, final Context context) throws IOException
    {
        HttpUtils.class.getName();
        new Diagnostics((short) 0);
        Response response = null;
        final ApiResponse<String> apiResult = new ApiResponse<>();
        try
        {
            Request r;

            //add params
            if (multipartAction != null)
            {
                final MultipartBody.Builder multi = new MultipartBody.Builder();
                multi.setType(MultipartBody.e);
                multipartAction.addPart(multi);
                final Request.Builder rb =
                        new Request.Builder();
                final MultipartBody body = multi.build();
                headerAction.addHeader(rb);
                rb.a(body);
                r = rb.a(url).a();
            }
            else
            {
                // Without parts, an empty body typed as application/json is still attached.
                final RequestBody body = RequestBody.create("",
                        jsonMediaType);
                final Request.Builder rb = new Request.Builder();
                headerAction.addHeader(rb);
                r = rb.a(url).a(body).a();
            }

            try
            {
                OkHttpClient t = HttpDownloader.getInstance().getClient();

                // Both timeouts are 60 * 1000 ms, i.e. 60 s, on a client derived per call from the
                // HttpDownloader one.
                t = t.a().b(60 * 1000, TimeUnit.MILLISECONDS).a(60 * 1000, TimeUnit.MILLISECONDS).a();

                response = t.newCall(r).b();
                // Set before the body is read, so a later read failure keeps the server status.
                apiResult.statusCode = response.d;
                if (withResponse
                        && apiResult.isSuccessful())
                {
                    final ResponseBody responseBody = response.g_3;
                    if (null != responseBody)
                    {
                        apiResult.content = responseBody.d();
                    }
                }
            }
            catch (final Exception e)
            {
                // 505 tells callers the device had no network. With connectivity the status stays
                // at its default or at the value already set.
                boolean hasInternet = AppUtils.isNetworkAvailable(context);
                AppUtils.reportException(e, hasInternet);
                if(!hasInternet)
                    apiResult.statusCode = 505;
            }
            finally
            {
                // Releases the connection even when reading failed. response is still null if the
                // call never returned.
                IOUtils.closeQuietly(response);
            }
        }
        catch (final Exception e)
        {
            boolean hasInternet = AppUtils.isNetworkAvailable(context);
            AppUtils.reportException(e, hasInternet);
        }

        return apiResult;
    }

    /**
     * A null jsonParam is sent as an empty string body.
     */
    public static ApiResponse<String> requestWithParams(final String url, final JSONObject jsonParam, final JSONObject headerParam, final boolean withResponse, final String method , final Context context ) throws IOException
    {
        final String json = (jsonParam != null) ?
                jsonParam
                        .toString() : "";
        return sendRequest(url, json, headerParam, method , context);

    }

    /**
     * The method is matched without regard to case. Any other value, null included, adds no body.
     * The body is read whatever the status, so error payloads also reach content.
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
            addParams(rb, header);
            if("POST".equalsIgnoreCase(method))
            {
                rb.a(RequestBody.create(json, jsonMediaType));
            }
            else if("PUT".equalsIgnoreCase(method))
            {
                rb.b(RequestBody.create(json, jsonMediaType));
            }
            else if("DELETE".equalsIgnoreCase(method))
            {
                // DELETE carries the same JSON body.
                rb.method("DELETE", RequestBody.create(json, jsonMediaType));
            }
            final Request r = rb.a(url).a();

            try
            {
                OkHttpClient t = HttpDownloader.getInstance().getClient();

                t = t.a().b(60 * 1000, TimeUnit.MILLISECONDS).a(60 * 1000, TimeUnit.MILLISECONDS).a();

                response = t.newCall(r).b();
                apiResult.statusCode = response.d;

                final ResponseBody responseBody = response.g_3;
                if (null != responseBody)
                {
                    apiResult.content = responseBody.d();
                }

            }
            catch (final NetworkOnMainThreadException e)
            {
                AppUtils.reportException(e, false);
            }
            catch (final Exception e)
            {
                boolean hasInternet = AppUtils.isNetworkAvailable(context);
                if(!hasInternet)
                {
                    AppUtils.reportException(e, false);
                    apiResult.statusCode = 505;
                }
                else
                {
                    // The flag is false whenever the network is limited.
                    AppUtils.reportException(e, !AppUtils.isNetworkLimited(context));
                }
            }
            finally
            {
                IOUtils.closeQuietly(response);
            }
            return apiResult;
        }
        catch (final Exception e)
        {
            AppUtils.reportException(e, true);
        }

        return apiResult;
    }

    /**
     * A null object adds nothing. Each key goes to the builder with its optString value, in the
     * object's iteration order.
     */
    private static void addParams(final Request.Builder builder, final JSONObject
            nameValueParams) throws UnsupportedEncodingException
    {

        if (nameValueParams == null)
        {
            return;
        }

        final Iterator<String> its = nameValueParams.keys();
        while (its.hasNext())
        {
            final String key = its.next();
            final String value = nameValueParams.optString(key);
            builder.b(key, value);
        }
    }

    /**
     * Returns once the call is queued, and the outcome reaches callBack off the calling thread. If
     * building fails, the error is reported and callBack is never invoked.
     */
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
                rb.a(RequestBody.create(json, jsonMediaType));
            }
            else if("PUT".equalsIgnoreCase(method))
            {
                rb.b(RequestBody.create(json, jsonMediaType));
            }
            else if("DELETE".equalsIgnoreCase(method))
            {
                rb.method("DELETE", RequestBody.create(json, jsonMediaType));
            }
            final Request r = rb.a(url).a();

            OkHttpClient t = HttpDownloader.getInstance().getClient();

            t = t.a().b(60 * 1000, TimeUnit.MILLISECONDS).a(60 * 1000, TimeUnit.MILLISECONDS).a();

            final Call c = t.newCall(r);
            c.enqueue(callBack);
        } catch (Exception e) {
            boolean hasInternet = AppUtils.isNetworkAvailable(context);
            AppUtils.reportException(e, hasInternet);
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

            // With no connection, 505 is returned without sending anything.
            if (!AppUtils.canConnect(context))
            {
                apiResult.statusCode = 505;
            }
            else
            {

                final Request r ;
                // The dictionary header is added only for a non-empty dict.
                if(!StringUtils.isEmpty(dict) )
                {
                    // The tag is stored under Object.class, so lookups must use that key.
                    r  = new Request.Builder().a(url).b("X-mTrip-Dict",dict).tag(Object.class,"DL_DATA_QUERY").a();
                }
                else
                {
                    r  = new Request.Builder().a(url).tag(Object.class,"DL_DATA_QUERY").a();
                }


                try
                {
                    OkHttpClient t = HttpDownloader.getInstance().getClient();
                    t = t.a().b(60 * 1000, TimeUnit.MILLISECONDS).a(60 * 1000, TimeUnit.MILLISECONDS).a();

                    response = t.newCall(r).b();
                    apiResult.statusCode = response.d;
                    apiResponseBody = response.g_3;
                    // content stays null unless response.a() holds and a body exists.
                    if (response.a() && apiResponseBody != null)
                    {
                        apiResult.content = apiResponseBody.d();
                    }
                }
                catch (final Exception e)
                {
                    boolean hasInternet = AppUtils.isNetworkAvailable(context);
                    if(!hasInternet)
                    {
                        AppUtils.reportException(e, false);
                        apiResult.statusCode = 505;
                    }
                    else
                    {
                        AppUtils.reportException(e, !AppUtils.isNetworkLimited(context));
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
            boolean hasInternet = AppUtils.isNetworkAvailable(context);
            if(!hasInternet)
            {
                AppUtils.reportException(e, false);
                apiResult.statusCode = 505;
            }
            else
            {
                AppUtils.reportException(e, !AppUtils.isNetworkLimited(context));
            }
        }
        finally
        {
            // Closes the body too. A null value is ignored, so this also holds when no request was
            // made.
            IOUtils.closeQuietly(apiResponseBody);
        }

        return apiResult;
    }

}
