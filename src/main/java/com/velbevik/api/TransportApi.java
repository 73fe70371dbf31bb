/*
 * Wraps the guide API's transport endpoints and its flight search in static calls. Each call
 * builds the URL, adds a Basic Authorization header made from the stored user's authentication
 * token as UTF-8 bytes in Base64, and passes the request to HttpUtils. Create and update send the
 * given JSON object with a JSON content type, while delete and search send an empty body. Any
 * Throwable, including one raised while loading the token, is logged and turned into a null
 * return, so callers must handle a null ApiResponse.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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
            // New transports are posted under guide id -1 in the path, giving
            // ".../v1/guides/-1/transports".
            url.append("v1/guides/").append("-1").append("/transports");
            org.json.JSONObject headers = new org.json.JSONObject();
            // The Basic value is the Base64 of the token alone, not of a user and password pair.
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
            // Guide 12 and transport 34 give ".../v1/guides/12/transports/34"; the ids are placed
            // in the path as given.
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
        // Both ids must be positive: with transportId 0, or with guide id -1 as used at creation,
        // no request is made and null is returned, the same result a failure gives.
        if (transportId > 0 && transportGuideId > 0) {
            try {
                StringBuilder url = new StringBuilder("https://api.guideapp.example/");
                url.append("v1/guides/").append(transportGuideId).append("/transports/").append(transportId);
                org.json.JSONObject headers = new org.json.JSONObject();
                headers.put("Authorization", "Basic " + Base64Utils.encode(AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
                // Sends an empty string body and, unlike create and update, no Content-Type
                // header.
                return HttpUtils.sendRequest(url.toString(), "", headers, "DELETE", context);
            } catch (Throwable e) {
                AppUtils.logError(e, false);
                return null;
            }

        }
        return null;
    }

    /**
     * Search the scheduled flight of a carrier's flight number on a departure day ("yyyy-MM-dd").
     * The answer holds carrier, flightNumber, both airports and the local departure and arrival times.
     */
    public static ApiResponse<String> searchFlight(Context context, String carrierCode, String flightNumber, String departureDate) {
        try {
            // Each query value is form-encoded by URLEncoder, so a space becomes "+", for example
            // "SK 261" is sent as "SK+261".
            StringBuilder url = new StringBuilder("https://api.guideapp.example/");
            // "SK", "261" and "2030-05-03" give ".../v1/flights/search?carrier=SK&flight_number=261&date=2030-05-03".
            url.append("v1/flights/search?carrier=").append(URLEncoder.encode(carrierCode, "UTF-8"))
                    .append("&flight_number=").append(URLEncoder.encode(flightNumber, "UTF-8"))
                    .append("&date=").append(URLEncoder.encode(departureDate, "UTF-8"));
            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization", "Basic " + Base64Utils.encode(AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
            // Sent as a GET with an empty body string.
            return HttpUtils.sendRequest(url.toString(), "", headers, "GET", context);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }
}
