/*
 * Sends account, login and coupon requests to the backend and reports each outcome as an integer
 * status. Every request builds a JSON payload holding the device type and the value from
 * AppUtils.getFlightNotificationId, encrypts its UTF-8 bytes with a key built from one of two sets
 * of three string resources, and sends the Base64 of the result in an X-Guide-Dict header. Account
 * creation and login copy the returned user fields into the UserProfile that AppPreferences loads
 * and saves; login also logs out any stored account first and writes groups, ancillaries and
 * journal ownership to the Database. validateCoupon stores an accepted coupon under a preference
 * key that consumeCoupon removes once consumption is confirmed, so validation is expected to come
 * first.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.http.HeaderAction;
import com.velbevik.http.HttpUtils;
import com.velbevik.image.HttpDownloader;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.JournalStore;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Account and coupon calls against the backend.
 */
public final class AccountService {

    /**
     * Registers an account and returns the HTTP status, or -1 when no request was sent or anything
     * threw. The payload puts pEmail under "username" and pUserName under "email".
     */
    public static int createAccount(Context pContext, int pFlag, String pEmail, String pUserName, String pPassword) {
        int status = -1;

        try {

            final JSONObject payload = new JSONObject();
            payload.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            payload.put("username", pEmail);
            payload.put("guide_id", 111);
            payload.put("udid", AppUtils.getFlightNotificationId(pContext));
            payload.put("language", AppPreferences.normalizeLanguage(AppPreferences.getLocale(pContext).getLanguage()));
            // A request is made only when both pUserName and pPassword are non-empty; otherwise
            // status stays -1 and is returned at the end.
            if (pUserName != null && pUserName.length() > 0 && pPassword != null && pPassword.length() > 0) {
                payload.put("email", pUserName);
                payload.put("password", pPassword);
                final byte[] encData = StringUtils.encrypt(payload.toString().getBytes(StandardCharsets.UTF_8),
                        StringUtils.buildKey(pContext.getString(R.string.GNVBOAKREWQGTEQO_sk), pContext.getString(R.string.GNVBOAKREWQGTEQO_em), pContext.getString(R.string.GNVBOAKREWQGTEQO_ss)));
                final ApiResponse<String> response = HttpUtils.requestWithBody("https://www.guideapp.example/create_new_user_account", true, null, new HeaderAction("X-Guide-Dict", Base64Utils.encode(encData)), pContext);
                status = response.statusCode;
                // 200, 201 and 203 return at once when pFlag is 55 and fall through to store the
                // user for any other flag. 202 and 208 always store the user, 207 returns without
                // storing, and any other code is returned unchanged. For example, 201 with pFlag 0
                // stores the user and returns 201.
                switch (status) {
                case 200:
                case 201:
                case 203:
                    if (pFlag == 55) {
                        return status;
                    }
                    //$FALL-THROUGH$
                case 202:
                case 208:
                    // Loads the current profile, overwrites its fields from the response body,
                    // then persists it with saveUserInfo. The setters run before the save.
                    final UserProfile user = AppPreferences.getInstance(pContext).loadUserInfo(pContext);
                    final JSONObject userJson = new JSONObject(response.body);
                    user.setAuthenticationToken(userJson.optString("authentication_token"), pContext);
                    user.setPhone(userJson.optString("phone"), pContext);
                    user.setFirstName(userJson.optString("first_name"), pContext);
                    user.setLastName(userJson.optString("last_name"), pContext);
                    user.setUsername(userJson.optString("username"), pContext);
                    user.setEmail(userJson.optString("email"), pContext);
                    user.setUrlName(userJson.optString("urlname"), pContext);
                    user.setAvatar(userJson.optString("avatar"), pContext);
                    // getInt throws when "id" is absent or not numeric. The catch then returns -1
                    // and saveUserInfo is never reached.
                    user.userId = userJson.getInt("id");
                    AppPreferences.getInstance(pContext).saveUserInfo(user, pContext);
                    break;
                case 207:
                    // returned without storing the user
                    break;
                default:
                    return status;
                }
            }
        } catch (Throwable t) {
            // Every failure, including encryption, network and JSON errors, is logged with the
            // flag false and reported as -1.
            AppUtils.logError(t, false);
            return -1;
        }
        return status;
    }

    /**
     * Resend the confirmation email.
     *
     * @param pEmail Email that needs to get reactivation email
     */
    public static int resendConfirmation(String pEmail, Context pContext) {
        // Stays -1 unless a response arrives. The finally block reports this value to analytics in
        // every case.
        int result = -1;
        try {
            final JSONObject payload = new JSONObject();
            payload.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            payload.put("udid", AppUtils.getFlightNotificationId(pContext));
            payload.put("guide_id", 111);
            payload.put("email", pEmail);

            final byte[] encData = StringUtils.encrypt(payload.toString().getBytes(StandardCharsets.UTF_8),
                    StringUtils.buildKey(pContext.getString(R.string.GNVBOAKREWQGTEQO_sk), pContext.getString(R.string.GNVBOAKREWQGTEQO_em), pContext.getString(R.string.GNVBOAKREWQGTEQO_ss)));
            final String sEncryptedData = Base64Utils.encode(encData);
            final Request req = new Request.Builder()
                    .url("https://www.guideapp.example/resend_user_confirmation")
                    .header("X-Guide-Dict", sEncryptedData)
                    .build();
            // Builds a client per call from the shared one with 60-second connect and read
            // timeouts. No method is set on the request, so OkHttp sends a GET that carries the
            // payload only in the header. try-with-resources closes the response.
            try (Response response = HttpDownloader.getClient().newBuilder()
                   .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                   .readTimeout(60000L, TimeUnit.MILLISECONDS)
                   .build().newCall(req).execute()) {
                // The status is returned as-is, so 4xx and 5xx codes reach the caller unchanged.
                result = response.code();
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            Analytics.trackResendConfirmation(result);
        }
        return result;
    }

    /**
     * Send a reset link
     *
     * @param pEmail The user login
     */
    public static int sendResetPassword(String pEmail, Context pContext) {
        // Follows the same pattern as resendConfirmation: -1 until a response arrives, and the
        // result is always reported to analytics.
        int result = -1;
        try {

            final JSONObject payload = new JSONObject();
            payload.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            payload.put("udid", AppUtils.getFlightNotificationId(pContext));
            payload.put("email", pEmail);
            payload.put("guide_id", 111);

            final byte[] encData = StringUtils.encrypt(payload.toString().getBytes(StandardCharsets.UTF_8),
                    StringUtils.buildKey(pContext.getString(R.string.GNVBOAKREWQGTEQO_sk), pContext.getString(R.string.GNVBOAKREWQGTEQO_em), pContext.getString(R.string.GNVBOAKREWQGTEQO_ss)));
            final String sEncryptedData = Base64Utils.encode(encData);
            final Request req = new Request.Builder()
                    .url("https://www.guideapp.example/send_reset_password")
                    .header("X-Guide-Dict", sEncryptedData)
                    .build();
            // request failures are logged with the flag set, building failures without
            try (Response response = HttpDownloader.getClient().newBuilder()
                   .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                   .readTimeout(60000L, TimeUnit.MILLISECONDS)
                   .build().newCall(req).execute()) {
                result = response.code();
            } catch (Throwable t) {
                AppUtils.logError(t, true);
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            // Runs after both catches, so analytics also records -1 when building or sending
            // failed.
            Analytics.trackResetPassword(result);
        }
        return result;
    }

    /**
     * Validate if a coupon is actually valid against the server
     *
     * @param pCoupon    The coupon key
     * @param pProduct   The product key
     * @param pGuideSKU  The guide sku
     * @param pContext   The context
     * @return 200 when the coupon is valid, 801 when it is rejected, the HTTP code of a failed response,
     * 800 on error
     */
    public static Integer validateCoupon(String pCoupon, String pProduct, String pGuideSKU, Context pContext) {

        // Returns 800 only from the bottom of the method, which is reached after an Exception is
        // caught. Every path through the try returns earlier.
        try {
            final JSONObject root_1 = new JSONObject();
            root_1.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            root_1.put("promo_code", pCoupon);
            root_1.put("product", pProduct);
            root_1.put("guide_sku", pGuideSKU);
            root_1.put("udid", AppUtils.getFlightNotificationId(pContext));

            // The coupon calls build their key from a different resource set than the account
            // calls.
            final String sDecodedSecret_1 = StringUtils.buildKey(pContext.getString(R.string.AFGNBJOKEWRWMSDF_sk),
                    pContext.getString(R.string.AFGNBJOKEWRWMSDF_em), pContext.getString(R.string.AFGNBJOKEWRWMSDF_ss));
            final byte[] encData_3 = StringUtils.encrypt(root_1.toString().getBytes(StandardCharsets.UTF_8), sDecodedSecret_1);
            final String sEncryptedData_1 = Base64Utils.encode(encData_3);
            final Request req_1 = new Request.Builder()
                    .url("https://coupons.guideapp.example/validate_in_app_coupon")
                    .header("X-Guide-Dict", sEncryptedData_1)
                    .build();
            final Response res_1;
            // res_1 and resTry_1 refer to the same response, and the try block closes it on every
            // return.
            try (Response resTry_1 = res_1 = HttpDownloader.getClient().newBuilder()
                   .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                   .readTimeout(60000L, TimeUnit.MILLISECONDS)
                   .build().newCall(req_1).execute()) {
                final ResponseBody body_2 = res_1.body();
                // A non-200 status is returned as the result, so a 404 yields 404.
                if (res_1.code() == 200 && body_2 != null) {
                    // string() reads the whole body, which can be consumed only once.
                    final String responseBody_1 = body_2.string();
                    if (StringUtils.isEmpty(responseBody_1)) {
                        return 801;
                    } else {
                        final JSONObject root_2 = new JSONObject(responseBody_1);
                        // An empty object such as {} counts as a rejected coupon and yields 801.
                        if (root_2.length() > 0) {
                            final JSONObject coupon_2 = root_2.optJSONObject("promo_code");
                            // The coupon is accepted only when the echoed promo_code key matches
                            // pCoupon and the echoed product matches pProduct, both ignoring case.
                            // For example, a server key of "SPRING10" matches a pCoupon of
                            // "spring10".
                            if (!StringUtils.isEmpty(coupon_2.toString()) && coupon_2.optString("key").equalsIgnoreCase(pCoupon)
                                    && root_2.optString("product").equalsIgnoreCase(pProduct)) {
                                // Remembers the accepted coupon. consumeCoupon removes this same
                                // key after a successful consume.
                                AppPreferences.getInstance(pContext).writeStringPref("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY", pCoupon);
                                return 200;
                            } else {
                                return 801;
                            }
                        } else {
                            return 801;
                        }
                    }
                } else {
                    return res_1.code();
                }
            }
        } catch (Exception t_1) {
            AppUtils.logError(t_1, false);
        }
        return 800;
    }

    /**
     * Consume the coupon code value on the backend so it's not valid anymore
     *
     * @param pCoupon    The coupon key
     * @param pGuideSKU  The guide sku
     * @param pContext   The context
     * @return 200 when the coupon was consumed, 801 when it is rejected, 800 on error
     */
    public static Integer consumeCoupon(String pCoupon, String pProduct, String pGuideSKU, Context pContext) {
        // Unlike validateCoupon, this method returns 800 for an unsuccessful response instead of
        // its HTTP code. It sends through HttpUtils.requestWithBody rather than a per-call client.
        try {

            final String sUrl_1 = "https://coupons.guideapp.example/consume_in_app_coupon";
            final JSONObject root_1 = new JSONObject();
            root_1.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            root_1.put("promo_code", pCoupon);
            root_1.put("product", pProduct);
            root_1.put("guide_sku", pGuideSKU);
            root_1.put("udid", AppUtils.getFlightNotificationId(pContext));

            final String sDecodedSecret_1 = StringUtils.buildKey(pContext.getString(R.string.AFGNBJOKEWRWMSDF_sk),
                    pContext.getString(R.string.AFGNBJOKEWRWMSDF_em), pContext.getString(R.string.AFGNBJOKEWRWMSDF_ss));
            final byte[] encData_3 = StringUtils.encrypt(root_1.toString().getBytes(StandardCharsets.UTF_8), sDecodedSecret_1);
            final ApiResponse<String> response;
            if ((response = HttpUtils.requestWithBody(sUrl_1, true, null,
                    new HeaderAction("X-Guide-Dict", Base64Utils.encode(encData_3)), pContext)).isSuccessful()) {
                // An empty body from a successful response is treated as an error (800), not as a
                // rejection (801).
                if (StringUtils.isEmpty(response.body)) {
                    return 800;
                } else {
                    //consume and handle the responses
                    final JSONObject root_2 = new JSONObject(response.body);
                    final JSONObject coupon_2 = root_2.optJSONObject("promo_code");
                    if (!StringUtils.isEmpty(coupon_2.toString()) && coupon_2.optString("key").equalsIgnoreCase(pCoupon)
                            && root_2.optString("product").equalsIgnoreCase(pProduct)) {
                        // The stored coupon is cleared only when the echoed key and product both
                        // match.
                        AppPreferences.getInstance(pContext).removeKey("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY");
                        return 200;
                    } else {
                        return 801;
                    }
                }
            }
        } catch (Exception t_1) {
            AppUtils.logError(t_1, false);
        }
        return 800;
    }

// -------------------------------------------------------------------------

    /**
     * Verify if the user has a valid login
     */
    public static int verifyLogin(Context pContext, String pFacebookToken, String pEmail, String pPassword,
                                  String pFirstName, String pLastName, String pBookingRef, String pIDMFlightId,
                                  String pIDMAuthToken, Database pDb, String pLoginType) {
        int result = -1;
        // Declared outside the try so the finally block can read the status even after an
        // exception.
        ApiResponse<String> response = null;
        try {
            final JSONObject payload = new JSONObject();
            final AppPreferences prefs = AppPreferences.getInstance(pContext);
            payload.put("device_type", prefs.deviceInfo);
            payload.put("language", AppPreferences.normalizeLanguage(AppPreferences.getLocale(pContext).getLanguage()));
            payload.put("udid", AppUtils.getFlightNotificationId(pContext));
            payload.put("guide_id", 111);
            payload.put("with_ancillaries", false);

            // Cleared before every attempt and set again only on a 200 whose payload carried push
            // info. Any failed login therefore leaves it false.
            prefs.writeBoolean("KEY_HAS_NOTIF_SENDED", false);

            // Push binding data is optional; without it the payload simply lacks the field.
            final JSONObject pushInfo = DeviceBinding.buildBindingPayload(pContext);
            if (pushInfo != null) {
                payload.put("push_notification_info", pushInfo);
            }

            // Optional fields are sent only when non-empty, so callers pass "" for unused ones.
            if (!StringUtils.isEmpty(pFirstName)) {
                payload.put("first_name", pFirstName);
            }
            if (!StringUtils.isEmpty(pLastName)) {
                payload.put("last_name", pLastName);
            }
            if (!StringUtils.isEmpty(pBookingRef)) {
                payload.put("booking_reference", pBookingRef);
            }
            if (!StringUtils.isEmpty(pIDMFlightId)) {
                payload.put("id", pIDMFlightId);
            }
            if (!StringUtils.isEmpty(pIDMAuthToken)) {
                payload.put("authentication_token", pIDMAuthToken);
            }
            if (!StringUtils.isEmpty(null)) {
                payload.put("auth0_token", null);
            }
            if (!StringUtils.isEmpty(pEmail)) {
                payload.put("user_name_or_email", pEmail);
            }
            if (!StringUtils.isEmpty(pPassword)) {
                payload.put("user_password", pPassword);
            }
            if (!StringUtils.isEmpty(pFacebookToken)) {
                payload.put("user_facebook_access_token", pFacebookToken);
            }

            final byte[] encData = StringUtils.encrypt(payload.toString().getBytes(StandardCharsets.UTF_8),
                    StringUtils.buildKey(pContext.getString(R.string.GNVBOAKREWQGTEQO_sk),
                            pContext.getString(R.string.GNVBOAKREWQGTEQO_em), pContext.getString(R.string.GNVBOAKREWQGTEQO_ss)));

            boolean bLoginWithoutPassword = false;
            // The login types "booking_id" and "name_booking_id" (case ignored) use the
            // passwordless endpoint; every other type uses the password endpoint.
            if ("booking_id".equalsIgnoreCase(pLoginType) || "name_booking_id".equalsIgnoreCase(pLoginType)) {
                bLoginWithoutPassword = true;
            }
            response = HttpUtils.requestWithBody(bLoginWithoutPassword ? "https://www.guideapp.example/verify_user_login_without_password" : "https://www.guideapp.example/verify_user_login", true, null,
                    new HeaderAction("X-Guide-Dict", Base64Utils.encode(encData)), pContext);


            // For passwordless logins, 202 and 203 are rewritten to 230 before the result is
            // taken. Callers and analytics then see 230.
            if (bLoginWithoutPassword && (response.statusCode == 202 || response.statusCode == 203)) {
                response.statusCode = 230;
            }
            // Only 200 triggers local work. Every other status is returned unchanged.
            switch (result = response.statusCode) {
            case 200:
                if (payload.has("push_notification_info")) {
                    prefs.writeBoolean("KEY_HAS_NOTIF_SENDED", true);
                }
                // START Load the existing user if any or hold a empty user reference
                final AppPreferences userPrefs = AppPreferences.getInstance(pContext);
                // Logs out any stored account first, so the profile loaded next is overwritten
                // with the new user's data.
                if (AppPreferences.hasAccount(pContext)) {
                    userPrefs.logout(pContext, pDb);
                }
                final UserProfile user = userPrefs.loadUserInfo(pContext);
                // START POPULATE THE USER RECORD OVERRIDING WHAT WAS THERE
                final JSONObject userJson = new JSONObject(response.body);
                user.setAuthenticationToken(userJson.optString("authentication_token"), pContext);
                user.setPhone(userJson.optString("phone"), pContext);
                user.setFirstName(userJson.optString("first_name"), pContext);
                user.setLastName(userJson.optString("last_name"), pContext);
                user.setUsername(userJson.optString("username"), pContext);
                user.setEmail(userJson.optString("email"), pContext);
                user.setUrlName(userJson.optString("urlname"), pContext);
                user.setAvatar(userJson.optString("avatar"), pContext);
                // optInt yields 0 when "id" is absent, unlike createAccount, which throws in that
                // case.
                user.userId = userJson.optInt("id");

                // START Save group_info_array on DB
                final JSONArray groupInfos = userJson.optJSONArray("group_infos_array");
                // Groups are imported only when a database is supplied. They are keyed by the new
                // user id.
                if(pDb != null) {
                    GroupInfo.importGroups(pDb, groupInfos, user.userId, true);
                }

                // END Save group_info_array on DB

                userPrefs.saveUserInfo(user, pContext);

                // GROUP SYNC - Save ancillaries on login
                if (userJson.has("ancillaries")) {
                    // Ancillaries are saved under the response's group_id, which is 0 when absent.
                    AncillaryQueries.saveAncillaries(userJson.optJSONArray("ancillaries"), userJson.optInt("group_id"), null, pDb);
                }

                // Assign journal entries to the logged-in user
                JournalStore.assignUser(user.userId, pDb);

                break;
            }
        } catch (Throwable t) {
            // Logged with the flag true. The finally block still runs, so when a response did
            // arrive, analytics records its status even though -1 is returned.
            AppUtils.logError(t, true);
            return -1;
        } finally {
            // Success means a final status of exactly 200. When no response exists, -501 is
            // recorded.
            Analytics.trackLogin(pLoginType, response != null && response.statusCode == 200, response != null ? response.statusCode : -501);
        }
        return result;
    }

// -------------------------------------------------------------------------

    /**
     * Login a user using its email, handles the login process against the backend
     *
     * @param pEmail     The email being used as login
     * @param pPassword  The password that goes with it
     * @param pDb        The {@link Database} instance that persists and holds local data.
     * @return The login result
     */
    public static int loginWithEmail(Context pContext, String pEmail, String pPassword, Database pDb) {
        // The empty strings are skipped by verifyLogin's isEmpty checks. "email_password" is not a
        // passwordless type, so the password endpoint is used.
        return AccountService.verifyLogin(pContext, "", pEmail, pPassword, "", "", "", "", "", pDb, "email_password");
    }

}
