/*
 * Fetches the VCC list for a segment through an authenticated GET request and returns the raw
 * response, or null on failure.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * VCC listing.
 */
public final class VccService {

    /**
     * Return the list of the VCC for a segment.
     */
    public static ApiResponse<String> getVccList(final int iLoadMode, final String pPassportNo, final Context pContext) {
        try {
            final UserProfile user = AppPreferences.getInstance(pContext).loadUserInfo(pContext);
            // The guide slot is fixed at -1. For example, pPassportNo "AB123" and iLoadMode 2 give
            // .../guides/-1/segments/AB123/2/vcc.
            final String sUrl = String.format("https://api.guideapp.example/v1/guides/%d/segments/%s/%d/vcc", -1, pPassportNo, iLoadMode);

            final JSONObject vHeaders = new JSONObject();
            // The header is the Base64 of the stored token's UTF-8 bytes, with no scheme prefix.
            vHeaders.put("Authorization", Base64Utils.encode(user.getAuthenticationToken(pContext).getBytes(StandardCharsets.UTF_8)));
            vHeaders.put("Content-Type", "application/json");
            return HttpUtils.sendRequest(sUrl, "", vHeaders, "GET", pContext);
        } catch (Exception e) {
            // Logs with the current reachability, then returns null instead of a response.
            AppUtils.logErrorWithMessage(e, AppUtils.isInternetReachable(pContext), "getVCC list ");
            return null;
        }
    }
}
