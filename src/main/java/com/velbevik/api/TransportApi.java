package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;

import java.nio.charset.StandardCharsets;

/**
 * Static calls to the transport endpoints, authenticated with Basic auth from the stored user
 * credentials. Any thrown error is logged and turned into a null return.
 */
public final class TransportApi {

    //-------------------------------------------------------------------------------------------
    // Transport RESTful API
    //-------------------------------------------------------------------------------------------

    /**
     * Create a transport
     */
    public static ApiResponse<String> createTransport(Context context, org.json.JSONObject transport) {
        try {
            StringBuilder url = new StringBuilder("https://api.guideapp.example/");
            // New transports are always posted under guide id -1, giving
            // ".../v1/guides/-1/transports".
            url.append("v1/guides/").append("-1").append("/transports");
            org.json.JSONObject headers = new org.json.JSONObject();
            // The header value is "Basic " followed by the Base64 of the UTF-8 credentials string.
            headers.put("Authorization", "Basic " + Base64Utils.encode(AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type", "application/json");
            return HttpUtils.requestWithParams(url.toString(), transport, headers, true, "POST", context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Update the information for a transport
     */
    public static ApiResponse<String> updateTransport(Context context, org.json.JSONObject transport, int transportGuideId, int transportId) {
        try {
            StringBuilder url = new StringBuilder("https://api.guideapp.example/");
            // Guide 5 and transport 42 give ".../v1/guides/5/transports/42".
            url.append("v1/guides/").append(transportGuideId).append("/transports/").append(transportId);
            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization", "Basic " + Base64Utils.encode(AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type", "application/json");
            return HttpUtils.requestWithParams(url.toString(), transport, headers, true, "PUT", context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * Delete a transport
     */
    public static ApiResponse<String> deleteTransport(Context context, int transportGuideId, int transportId) {
        // Both ids must be positive. Otherwise no request is sent and null is returned, the same
        // as a failure.
        if (transportId > 0 && transportGuideId > 0) {
            try {
                StringBuilder url = new StringBuilder("https://api.guideapp.example/");
                url.append("v1/guides/").append(transportGuideId).append("/transports/").append(transportId);
                org.json.JSONObject headers = new org.json.JSONObject();
                headers.put("Authorization", "Basic " + Base64Utils.encode(AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
                // Sent with an empty body and no Content-Type header.
                return HttpUtils.sendRequest(url.toString(), "", headers, "DELETE", context);
            } catch (Throwable e) {
                AppUtils.logError(e, false);
                return null;
            }

        }
        return null;
    }
}
