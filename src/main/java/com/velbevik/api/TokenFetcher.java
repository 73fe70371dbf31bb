/*
 * Requests a token from the travelers claire_token endpoint of the guide API with a GET. Its
 * Authorization value is the Base64-encoded authentication token of the stored user profile, with
 * no "Basic " prefix. Errors are logged with a network reachability flag and the "getToken " tag,
 * and the method then returns null.
 */
package com.velbevik.api;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class TokenFetcher {

    @AnyThread
    @Nullable
    @WorkerThread
    public static ApiResponse<String> fetchToken(Context mContext) {
        try {
            UserProfile profile = AppPreferences.getInstance(mContext).loadUserInfo(mContext);
            String url = String.format("https://%s/v1/travelers/claire_token", "api.guideapp.example");
            JSONObject fields = new JSONObject();
            fields.put("Authorization", Base64Utils.encode(profile.getAuthenticationToken(mContext).getBytes(StandardCharsets.UTF_8)));
            fields.put("Content-Type", "application/json");

            return HttpUtils.sendRequest(url, "", fields, "GET", mContext);
        } catch (Exception e) {
            AppUtils.logErrorWithMessage(e, AppUtils.isInternetReachable(mContext), "getToken ");
        }

        return null;
    }
}
