/*
 * Issues the expense calls for one guide: list, create, update, delete and emailing a report, all
 * under /v1/guides/{id}/expenses on the guide API. Each method loads the stored user profile and
 * builds a header object from its Base64-encoded token with a Basic prefix plus a JSON content
 * type. It then passes URL, body and headers with the HTTP verb to HttpUtils. Every exception is
 * logged with the flag false and yields null, so a null return means something threw before a
 * response came back. That is distinct from an error status carried inside ApiResponse.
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

public final class ExpenseApi {

    @AnyThread
    @Nullable
    @WorkerThread
    public static ApiResponse<String> deleteExpense(int guideId, int expenseId, Context mContext) {
        try {
            String url = String.format("%s://%s/%d/expenses/%d", "https", "api.guideapp.example/v1/guides", guideId, expenseId);
            JSONObject fields = new JSONObject();
            UserProfile profile = AppPreferences.getInstance(mContext).loadUserInfo(mContext);
            fields.put("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(mContext).getBytes(StandardCharsets.UTF_8)));
            fields.put("Content-Type", "application/json");

            // The delete sends an empty string body; the JSON content type header is still
            // included like in the other calls.
            return HttpUtils.sendRequest(url, "", fields, "DELETE", mContext);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    @AnyThread
    @Nullable
    @WorkerThread
    public static ApiResponse<String> updateExpense(int guideId, int expenseId, JSONObject requestBody, Context mContext) {
        try {
            String url = String.format("%s://%s/%d/expenses/%d", "https", "api.guideapp.example/v1/guides", guideId, expenseId);
            JSONObject fields = new JSONObject();
            UserProfile profile = AppPreferences.getInstance(mContext).loadUserInfo(mContext);
            fields.put("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(mContext).getBytes(StandardCharsets.UTF_8)));
            fields.put("Content-Type", "application/json");

            // The caller's JSON object is sent unchanged as the PUT body to the single-expense
            // URL.
            return HttpUtils.requestWithParams(url, requestBody, fields, true, "PUT", mContext);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    @AnyThread
    @Nullable
    @WorkerThread
    public static ApiResponse<String> createExpense(int guideId, JSONObject requestBody, Context mContext) {
        try {
            // Creation posts to the collection URL, so no expense id appears in the path; the
            // server is left to assign one.
            String url = String.format("%s://%s/%d/expenses", "https", "api.guideapp.example/v1/guides", guideId);
            JSONObject fields = new JSONObject();
            UserProfile profile = AppPreferences.getInstance(mContext).loadUserInfo(mContext);
            fields.put("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(mContext).getBytes(StandardCharsets.UTF_8)));
            fields.put("Content-Type", "application/json");

            return HttpUtils.requestWithParams(url, requestBody, fields, true, "POST", mContext);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    @AnyThread
    @Nullable
    @WorkerThread
    public static ApiResponse<String> listExpenses(int expenseJobId, Context mContext) {
        try {
            String url = String.format("%s://%s/%d/expenses", "https", "api.guideapp.example/v1/guides", expenseJobId);
            // The GET is given an empty JSON object as its body argument, as requestWithParams
            // takes one for every verb.
            JSONObject requestBody = new JSONObject();
            JSONObject fields = new JSONObject();
            UserProfile profile = AppPreferences.getInstance(mContext).loadUserInfo(mContext);
            fields.put("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(mContext).getBytes(StandardCharsets.UTF_8)));
            fields.put("Content-Type", "application/json");

            return HttpUtils.requestWithParams(url, requestBody, fields, true, "GET", mContext);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    @AnyThread
    @Nullable
    @WorkerThread
    public static ApiResponse<String> sendExpensesByEmail(int expenseId, String toEmail, String language, Context mContext) {
        try {
            String url = String.format("%s://%s/%d/expenses/send_to_email", "https", "api.guideapp.example/v1/guides", expenseId);
            JSONObject fields = new JSONObject();
            UserProfile profile = AppPreferences.getInstance(mContext).loadUserInfo(mContext);
            fields.put("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(mContext).getBytes(StandardCharsets.UTF_8)));
            fields.put("Content-Type", "application/json");

            // The server receives the target address and the language for the report as the only
            // two fields of the POST body.
            JSONObject requestBody = new JSONObject();
            requestBody.put("email", toEmail);
            requestBody.put("language", language);

            return HttpUtils.requestWithParams(url, requestBody, fields, true, "POST", mContext);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return null;
    }
}
