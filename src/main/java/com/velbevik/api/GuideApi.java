/*
 * Wraps the guide service's HTTP endpoints as static calls that each read the stored user profile
 * and authentication token from AppPreferences, build a URL and JSON headers, and hand off to
 * HttpUtils. Most methods call REST paths on the api host and carry the token Base64-encoded in an
 * Authorization header. The two voyage methods post to the www host instead: they put the token
 * inside a JSON payload that is encrypted with a key built from three string resources,
 * Base64-encoded and sent through queryData. No state is kept between calls. Every method logs and
 * returns null when an exception escapes, so callers must null-check before reading statusCode.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.http.HttpUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.time.TimeUtils;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;
import com.velbevik.tools.StringUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

/**
 * Holds no fields, so calls do not depend on each other; every method reads the current profile
 * from preferences at the moment it runs.
 */
final public class GuideApi {

    /**
     * Imports a guide identified by token into the current traveler's account with a body-less
     * POST; the response is handed back unchecked.
     */
    public static ApiResponse<String> importGuide(String token,
                                                  Context context) {
        try {
            UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);
            // The token is inserted as the last path segment without URL encoding, e.g. userId 42
            // and token "abc" give ".../travelers/42/guides/import/abc".
            String url = String.format ("https://api.guideservice.example/v1/travelers/%d/guides/import/%s",
                    userProfile.userId,
                    token);

            org.json.JSONObject headers = new org.json.JSONObject();
            // The header value is the Base64 of the UTF-8 token bytes with no scheme prefix,
            // whereas several methods below prepend "Basic ".
            headers.put("Authorization", Base64Utils.encode(userProfile.getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type", "application/json");

            ApiResponse<String> apiResponse = HttpUtils.requestWithParams(
                    url,
                    null,
                    headers,
                    true, "POST", context);

            // Status is not inspected here; success or failure is left to the caller through
            // statusCode.
            return apiResponse;
        } catch (Throwable tr) {
            // Catching Throwable means Errors as well as exceptions are logged and swallowed, and
            // execution falls through to the null return.
            AppUtils.logError(tr, false);
        }

        return null;
    }

    /**
     * Posts the given flight alerts for sharing; the caller's object is nested under a single
     * "flights" key, so {"A1":...} is sent as {"flights":{"A1":...}}.
     */
    public static ApiResponse<String> shareFlightAlerts(Context context, org.json.JSONObject flightAlertsToShare) {
        try {
            UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);

            org.json.JSONObject jsonPayload = new org.json.JSONObject();
            jsonPayload.put("flights", flightAlertsToShare);

            // With userId 42 this yields ".../travelers/42/guides/-1/share_flight_alerts", the
            // guide segment always being -1.
            String url = String.format ("https://api.guideservice.example/v1/travelers/%d/guides/%d/share_flight_alerts",
                    userProfile.userId,
                    -1);

            org.json.JSONObject headers = new org.json.JSONObject();
            // Loads the profile again from preferences instead of reusing userProfile, then sends
            // "Basic " followed by the Base64 of the token.
            headers.put("Authorization",
                    "Basic " + Base64Utils.encode(AppPreferences
                            .getInstance(context)
                            .loadUserInfo(context)
                            .getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8))
            );
            headers.put("Content-Type", "application/json");

            ApiResponse<String> apiResponse = HttpUtils.requestWithParams(
                    url,
                    jsonPayload,
                    headers,
                    true, "POST", context);

            return apiResponse;
        } catch (Throwable tr) {
            AppUtils.logError(tr, false);
        }

        return null;
    }

    /**
     * Creates a traveler record for a guide with a name and a start and end time, tagging it with
     * the current group's id as agency_id.
     */
    public static ApiResponse<String> createGuideTraveler(Context context,
                                                          String name,
                                                          long startDate,
                                                          long endDate) {
        try {
            // A new formatter is built on each call because SimpleDateFormat instances are not
            // thread-safe; the quoted 'Z' is written as a literal character, not derived from any
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            org.json.JSONObject requestBody = new org.json.JSONObject();
            requestBody.put ("name", name);
            // The time fields come from whatever TimeUtils.toUtc returns, formatted in the
            // formatter's default zone since none is set on it.
            requestBody.put("start_date", sdf.format(TimeUtils.toUtc(startDate)));
            requestBody.put("end_date", sdf.format(TimeUtils.toUtc(endDate)));
            // GroupInfo.loadCurrent reads through SharePostDao; any exception it raises is caught
            // below and turns the call into a null result.
            requestBody.put("agency_id", GroupInfo.loadCurrent(SharePostDao.getInstance(context)).groupId);
            // trip_type is sent as the fixed value "type_4" for every traveler created here.
            requestBody.put("trip_type", "type_4");

            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization",
                    "Basic " + Base64Utils.encode(AppPreferences
                            .getInstance(context)
                            .loadUserInfo(context)
                            .getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8))
            );
            headers.put("Content-Type", "application/json");

            // The URL carries no user or guide id, so the server can only tell the caller apart by
            // the Authorization header.
            ApiResponse<String> apiResponse = HttpUtils.requestWithParams(
                    "https://api.guideservice.example/v1/guides/traveler",
                    requestBody,
                    headers,
                    true, "POST", context);

            return apiResponse;
        } catch (Throwable tr) {
            AppUtils.logError(tr, false);
        }

        return null;
    }

    /**
     * Updates the traveler's name and dates with a PUT; unlike createGuideTraveler it sends
     * neither agency_id nor trip_type.
     */
    public static ApiResponse<String> updateGuideTraveler (Context context,
                                                          String name,
                                                          long startDate,
                                                          long endDate) {
        try {
            // The guide segment is the fixed value -1, matching the other guide-scoped paths in
            // this class.
            String url = "https://api.guideservice.example/v1/guides/-1/traveler";

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            org.json.JSONObject requestBody = new org.json.JSONObject();
            requestBody.put ("name", name);
            requestBody.put("start_date", sdf.format(TimeUtils.toUtc(startDate)));
            requestBody.put("end_date", sdf.format(TimeUtils.toUtc(endDate)));

            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization",
                    "Basic " + Base64Utils.encode(AppPreferences
                            .getInstance(context)
                            .loadUserInfo(context)
                            .getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8))
            );
            headers.put("Content-Type", "application/json");

            ApiResponse<String> apiResponse = HttpUtils.requestWithParams(
                    url,
                    requestBody,
                    headers,
                    true, "PUT", context);

            return apiResponse;
        } catch (Throwable tr) {
            AppUtils.logError(tr, false);
        }

        return null;
    }

    /**
     * Deletes one guide of the current traveler with a body-less DELETE.
     */
    public static ApiResponse<String> deleteGuide(Context context, int guideId) {
        try {
            UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);

            // Built by concatenation rather than String.format, e.g. userId 42 and guideId 7 give
            // ".../travelers/42/guides/7".
            String url = "https://api.guideservice.example/v1/travelers/" + userProfile.userId + "/guides/" + guideId;

            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization", Base64Utils.encode(userProfile.getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type", "application/json");

            // Passes false for the boolean argument where the POST and PUT calls pass true, and
            // null as the body.
            ApiResponse<String> apiResponse = HttpUtils.requestWithParams(
                    url,
                    null,
                    headers,
                    false, "DELETE", context);

            return apiResponse;
        } catch (Throwable tr) {
            AppUtils.logError(tr, false);
        }

        return null;
    }

    /**
     * Fetches tracking data with a GET through sendRequest; the profile is used only for its
     * token, and the guide segment is -1.
     */
    public static ApiResponse<String> getTracking(Context context) {
        try {
            UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);
            String url = String.format ("https://api.guideservice.example/v1/guides/%d/tracking",
                    -1);

            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization", Base64Utils.encode(userProfile.getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type", "application/json");

            // sendRequest takes the body as a string, so an empty string stands for "no body"
            // here.
            ApiResponse<String> apiResponse = HttpUtils.sendRequest(
                    url,
                    "",
                    headers, "GET", context);

            return apiResponse;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    /**
     * Reads the voyage approvals of the current traveler, whose userId fills the path, with a GET
     * and an empty body.
     */
    public static ApiResponse<String> getVoyageApprovals(Context context) {
        try {
            UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);
            String url = String.format ("https://api.guideservice.example/v1/travelers/%d/voyage_approvals",
                    userProfile.userId);

            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization", Base64Utils.encode(userProfile.getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type", "application/json");

            ApiResponse<String> apiResponse = HttpUtils.sendRequest(
                    url,
                    "",
                    headers, "GET", context);

            return apiResponse;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return null;
    }

    /**
     * Asks for the user's voyages by posting an encrypted payload that describes the device,
     * language and optional push binding along with the token.
     */
    public static ApiResponse<String> getUserVoyages (Context context) {
        try {
            org.json.JSONObject jsonPayload = new org.json.JSONObject();
            final AppPreferences appPref = AppPreferences.getInstance(context);
            jsonPayload.put("device_type", appPref.deviceInfo);
            // The udid sent is the flight notification id from AppUtils rather than a hardware
            // identifier.
            jsonPayload.put("udid", AppUtils.getFlightNotificationId(context));
            // The locale's language code is passed through normalizeLanguage before sending, so
            // the server receives the app's normalized form.
            jsonPayload.put("app_language", AppPreferences.normalizeLanguage(AppPreferences.getLocale(context).getLanguage()));

            // Push binding info is optional; when buildBindingPayload returns null the key is left
            // out entirely, which later decides whether the flag is written.
            org.json.JSONObject localPushNotificationInfo = DeviceBinding.buildBindingPayload(context);
            if (localPushNotificationInfo != null) {
                jsonPayload.put("push_notification_info", localPushNotificationInfo);
            }

            // guide_id is the fixed number 111 and voyage_content_list the string "1"; the same
            // 111 appears in the error log below.
            jsonPayload.put("guide_id", 111);
            jsonPayload.put("voyage_content_list", "1");
            // This endpoint takes the token inside the encrypted body instead of an Authorization
            // header.
            jsonPayload.put("authentication_token", appPref.loadUserInfo(context).getAuthenticationToken(context));

            // the payload is encrypted, then Base64-encoded before sending
            ApiResponse<String> apiResponsePost = HttpUtils.queryData(
                    "https://www.guideservice.example/get_user_voyages_with_transport",
                    Base64Utils.encode(
                            StringUtils.encrypt(
                                    jsonPayload.toString().getBytes(StandardCharsets.UTF_8),
                                    StringUtils.buildKey(context.getString(R.string.PLGRGNNDDAR_sk),
                                            context.getString(R.string.PLGRGNNDDAR_em),
                                            context.getString(R.string.PLGRGNNDDAR_ss)))
                    ),
                    context);

            // The sent-notification flag is set only on exactly 200; any other status leaves it
            // untouched so the binding is offered again next time.
            if (apiResponsePost.statusCode == 200) {
                // check if we had a push notification info
                if (jsonPayload.has("push_notification_info")) {
                    appPref.writeBoolean("KEY_HAS_NOTIF_SENDED", true);
                }
            }
            return apiResponsePost;
        } catch (Exception e) {
            // Logs with the endpoint and "|gid:111" appended, plus whether the internet was
            // reachable, then returns null.
            AppUtils.logErrorWithMessage(e, AppUtils.isInternetReachable(context),"https://www.guideservice.example/get_user_voyages_with_transport" +
                    "|gid:" + 111);
        }

        return null;
    }

    /**
     * Fetches one voyage by id, asking for its visits and for the last accommodation visit to be
     * dropped, optionally relative to a timestamp.
     */
    public static ApiResponse<String> getVoyage(final Context context, int vId, long timestamp) {
        try {
            org.json.JSONObject jsonPayload = new org.json.JSONObject();

            // Push binding is attached before the other keys here; JSON key order does not change
            // what the server reads.
            org.json.JSONObject localPushNotificationInfo = DeviceBinding.buildBindingPayload(context);
            if (localPushNotificationInfo != null) {
                jsonPayload.put("push_notification_info", localPushNotificationInfo);
            }
            final AppPreferences appPref = AppPreferences.getInstance(context);
            jsonPayload.put("device_type", appPref.deviceInfo);
            jsonPayload.put("udid", AppUtils.getFlightNotificationId(context));

            jsonPayload.put("voyage_id", vId);
            jsonPayload.put("app_language", AppPreferences.normalizeLanguage(AppPreferences.getLocale(context).getLanguage()));
            // Both options are sent as the integer 1, the same style as the string flag used in
            // getUserVoyages.
            jsonPayload.put("with_visits", 1);
            jsonPayload.put("remove_last_accommodation_visit", 1);
            jsonPayload.put("authentication_token", appPref.loadUserInfo(context).getAuthenticationToken(context));

            // Only a positive timestamp is sent: 0 or a negative value omits the key, so the
            // request is not tied to a timestamp.
            if (timestamp > 0) {
                jsonPayload.put("timestamp", timestamp);
            }

            // Encrypted and encoded exactly as in getUserVoyages, with the same key resources, but
            // to the get_voyage endpoint.
            ApiResponse<String> apiResponsePost = HttpUtils.queryData(
                    "https://www.guideservice.example/get_voyage",
                    Base64Utils.encode(
                            StringUtils.encrypt(
                                    jsonPayload.toString().getBytes(StandardCharsets.UTF_8),
                                    StringUtils.buildKey(context.getString(R.string.PLGRGNNDDAR_sk),
                                            context.getString(R.string.PLGRGNNDDAR_em),
                                            context.getString(R.string.PLGRGNNDDAR_ss)))
                    ),
                    context);

            // Unlike getUserVoyages, a 206 partial response also counts as success for marking the
            // push binding as sent.
            if ((apiResponsePost.statusCode == 200) || (apiResponsePost.statusCode == 206)) {
                // check if we had a push notification info
                if (jsonPayload.has("push_notification_info")) {
                    appPref.writeBoolean("KEY_HAS_NOTIF_SENDED", true);
                }
            }

            return apiResponsePost;
        } catch (Exception e) {
            // The logged context joins the endpoint and the voyage id, e.g. vId 5 gives
            // ".../get_voyage|v_id:5".
            AppUtils.logErrorWithMessage(e, AppUtils.isInternetReachable(context),
                    "https://www.guideservice.example/get_voyage" + "|v_id:" + String.valueOf(vId));
        }

        return null;
    }

    /**
     * Posts a JSON object of activities to the guide -1 activities path through requestWithParams,
     * with a "Basic " Authorization header.
     */
    public static ApiResponse<String> createActivities(Context context, org.json.JSONObject activities) {
        try {
            String url = String.format ("https://api.guideservice.example/v1/guides/%d/activities",
                    -1);

            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization",
                    "Basic " + Base64Utils.encode(AppPreferences
                            .getInstance(context)
                            .loadUserInfo(context)
                            .getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8))
            );

            headers.put("Content-Type", "application/json");

            ApiResponse<String> apiResponse = HttpUtils.requestWithParams(
                    url,
                    activities,
                    headers,
                    true, "POST", context);

            return apiResponse;
        } catch (Throwable tr) {
            AppUtils.logError(tr, false);
        }

        return null;
    }

    /**
     * Deletes one activity with a body-less DELETE; the header holds the Base64 token without the
     * "Basic " prefix.
     */
    public static ApiResponse<String> deleteActivity(Context context,
                                                     int guideId,
                                                     int activityId) {
        try {
            UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);

            // Both ids fill the path, e.g. guideId 7 and activityId 3 give
            // ".../guides/7/activities/3".
            String url = String.format ("https://api.guideservice.example/v1/guides/%d/activities/%d",
                            guideId,
                            activityId);
            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization", Base64Utils.encode(userProfile.getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type", "application/json");

            ApiResponse<String> apiResponse = HttpUtils.requestWithParams(
                    url,
                    null,
                    headers,
                    false, "DELETE", context);

            return apiResponse;
        } catch (Throwable tr) {
            AppUtils.logError(tr, false);
        }

        return null;
    }

    /**
     * Posts to the same path as createActivities but takes a JSON array and sends it through
     * sendRequest as its serialized string.
     */
    public static ApiResponse<String> createActivity(Context context, org.json.JSONArray activity) {
        try {
            String url = String.format ("https://api.guideservice.example/v1/guides/%d/activities",
                    -1);

            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization",
                    "Basic " + Base64Utils.encode(AppPreferences
                            .getInstance(context)
                            .loadUserInfo(context)
                            .getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8))
            );

            headers.put("Content-Type", "application/json");

            ApiResponse<String> apiResponse = HttpUtils.sendRequest(
                    url,
                    activity.toString(),
                    headers, "POST", context);

            return apiResponse;
        } catch (Throwable tr) {
            AppUtils.logError(tr, false);
        }

        return null;
    }

    /**
     * Replaces one activity with a PUT of the given object, addressed by guide and activity id in
     * the path rather than the fixed -1.
     */
    public static ApiResponse<String> updateActivity (Context context, org.json.JSONObject activity, int guideId, int activityId) {
        try {
            String url = String.format ("https://api.guideservice.example/v1/guides/%d/activities/%d",
                    guideId,
                    activityId);

            org.json.JSONObject headers = new org.json.JSONObject();
            headers.put("Authorization",
                    "Basic " + Base64Utils.encode(AppPreferences
                            .getInstance(context)
                            .loadUserInfo(context)
                            .getAuthenticationToken(context).getBytes(StandardCharsets.UTF_8))
            );

            headers.put("Content-Type", "application/json");

            ApiResponse<String> apiResponse = HttpUtils.requestWithParams(
                    url,
                    activity,
                    headers,
                    true, "PUT", context);

            return apiResponse;
        } catch (Throwable tr) {
            AppUtils.logError(tr, false);
        }

        return null;
    }

}
