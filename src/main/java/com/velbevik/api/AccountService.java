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
     * Returns the HTTP status of the account request. It returns -1 when no request was sent or
     * when anything throws, even after a successful status.
     */
    public static int createAccount(Context pContext, int pFlag, String pEmail, String pUserName, String pPassword) {
        int r_2 = -1;

        try {

            final JSONObject root_3 = new JSONObject();
            root_3.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            root_3.put("username", pEmail);
            root_3.put("guide_id", 111);
            root_3.put("udid", AppUtils.getFlightNotificationId(pContext));
            root_3.put("language", AppPreferences.normalizeLanguage(AppPreferences.getLocale(pContext).getLanguage()));
            // The request is sent only when both the user name and the password are non-empty.
            // Otherwise nothing is sent and -1 is returned.
            if (pUserName != null && pUserName.length() > 0 && pPassword != null && pPassword.length() > 0) {
                root_3.put("email", pUserName);
                root_3.put("password", pPassword);
                // The JSON body is not sent as a body. It is encrypted and sent Base64-encoded in
                // the X-Guide-Dict header, like every call in this class.
                final byte[] encData_1 = StringUtils.encrypt(root_3.toString().getBytes(StandardCharsets.UTF_8),
                        StringUtils.buildKey(pContext.getString(R.string.GNVBOAKREWQGTEQO_sk), pContext.getString(R.string.GNVBOAKREWQGTEQO_em), pContext.getString(R.string.GNVBOAKREWQGTEQO_ss)));
                final ApiResponse<String> res_2 = HttpUtils.requestWithBody("https://www.guideapp.example/create_new_user_account", true, null, new HeaderAction("X-Guide-Dict", Base64Utils.encode(encData_1)), pContext);
                r_2 = res_2.statusCode;
                switch (r_2) {
                case 200:
                case 201:
                case 203:
                    // With flag 55, a 200, 201 or 203 returns at once and the profile is not
                    // stored. Any other flag falls through and stores it the same way as 202 and
                    // 208.
                    if (pFlag == 55) {
                        return r_2;
                    }
                    //$FALL-THROUGH$
                case 202:
                case 208:
                    // This loads the stored profile and overwrites its fields from the response.
                    // Fields missing from the response become empty strings through optString.
                    final UserProfile u_0 = AppPreferences.getInstance(pContext).loadUserInfo(pContext);
                    final JSONObject root_4 = new JSONObject(res_2.body);
                    u_0.setAuthenticationToken(root_4.optString("authentication_token"), pContext);
                    u_0.setPhone(root_4.optString("phone"), pContext);
                    u_0.setFirstName(root_4.optString("first_name"), pContext);
                    u_0.setLastName(root_4.optString("last_name"), pContext);
                    u_0.setUsername(root_4.optString("username"), pContext);
                    u_0.setEmail(root_4.optString("email"), pContext);
                    u_0.setUrlName(root_4.optString("urlname"), pContext);
                    u_0.setAvatar(root_4.optString("avatar"), pContext);
                    // getInt throws when "id" is missing or not numeric. The catch then turns a
                    // successful status into -1, after the setters above have already run.
                    u_0.userId = root_4.getInt("id");
                    AppPreferences.getInstance(pContext).saveUserInfo(u_0, pContext);
                    break;
                case 207:
                    // returned without storing the user
                    break;
                default:
                    // Unlisted codes are returned as-is, with nothing stored.
                    return r_2;
                }
            }
        } catch (Throwable t_1) {
            AppUtils.logError(t_1, false);
            // Any exception, including a JSON parse failure after a success code, is reported as
            // -1.
            return -1;
        }
        return r_2;
    }

    /**
     * Resend the confirmation email.
     *
     * @param pEmail Email that needs to get reactivation email
     */
    public static int resendConfirmation(String pEmail, Context pContext) {
        // Stays -1 when no response is received, and that -1 is what gets tracked and returned.
        int result_2 = -1;
        try {
            final JSONObject root_1 = new JSONObject();
            root_1.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            root_1.put("udid", AppUtils.getFlightNotificationId(pContext));
            root_1.put("guide_id", 111);
            root_1.put("email", pEmail);

            final byte[] encData_3 = StringUtils.encrypt(root_1.toString().getBytes(StandardCharsets.UTF_8),
                    StringUtils.buildKey(pContext.getString(R.string.GNVBOAKREWQGTEQO_sk), pContext.getString(R.string.GNVBOAKREWQGTEQO_em), pContext.getString(R.string.GNVBOAKREWQGTEQO_ss)));
            final String sEncryptedData_1 = Base64Utils.encode(encData_3);
            final Request req_1 = new Request.Builder()
                    .url("https://www.guideapp.example/resend_user_confirmation")
                    .header("X-Guide-Dict", sEncryptedData_1)
                    .build();
            // Try-with-resources closes the response. Only the status code is read; the body is
            // ignored.
            try (Response res_1 = HttpDownloader.getClient().newBuilder()
                   .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                   .readTimeout(60000L, TimeUnit.MILLISECONDS)
                   .build().newCall(req_1).execute()) {
                result_2 = res_1.code();
            }
        } catch (Throwable t_1) {
            AppUtils.logError(t_1, false);
        } finally {
            // Runs on every path, so failures are tracked with -1.
            Analytics.trackResendConfirmation(result_2);
        }
        return result_2;
    }

    /**
     * Send a reset link
     *
     * @param pEmail The user login
     */
    public static int sendResetPassword(String pEmail, Context pContext) {
        // Stays -1 when building or sending fails, and the finally block tracks that -1.
        int result_1 = -1;
        try {

            final JSONObject root_1 = new JSONObject();
            root_1.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            root_1.put("udid", AppUtils.getFlightNotificationId(pContext));
            root_1.put("email", pEmail);
            root_1.put("guide_id", 111);

            final byte[] encData_3 = StringUtils.encrypt(root_1.toString().getBytes(StandardCharsets.UTF_8),
                    StringUtils.buildKey(pContext.getString(R.string.GNVBOAKREWQGTEQO_sk), pContext.getString(R.string.GNVBOAKREWQGTEQO_em), pContext.getString(R.string.GNVBOAKREWQGTEQO_ss)));
            final String sEncryptedData_1 = Base64Utils.encode(encData_3);
            final Request req_1 = new Request.Builder()
                    .url("https://www.guideapp.example/send_reset_password")
                    .header("X-Guide-Dict", sEncryptedData_1)
                    .build();
            // request failures are logged with the flag set, building failures without
            try (Response res_1 = HttpDownloader.getClient().newBuilder()
                   .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                   .readTimeout(60000L, TimeUnit.MILLISECONDS)
                   .build().newCall(req_1).execute()) {
                result_1 = res_1.code();
            } catch (Throwable t_2) {
                AppUtils.logError(t_2, true);
            }
        } catch (Throwable t_1) {
            AppUtils.logError(t_1, false);
        } finally {
            // Tracks the status, or -1 when nothing came back.
            Analytics.trackResetPassword(result_1);
        }
        return result_1;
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

        try {
            final JSONObject root_1 = new JSONObject();
            root_1.put("device_type", AppPreferences.getInstance(pContext).deviceInfo);
            root_1.put("promo_code", pCoupon);
            root_1.put("product", pProduct);
            root_1.put("guide_sku", pGuideSKU);
            root_1.put("udid", AppUtils.getFlightNotificationId(pContext));

            final String sDecodedSecret_1 = StringUtils.buildKey(pContext.getString(R.string.AFGNBJOKEWRWMSDF_sk),
                    pContext.getString(R.string.AFGNBJOKEWRWMSDF_em), pContext.getString(R.string.AFGNBJOKEWRWMSDF_ss));
            final byte[] encData_3 = StringUtils.encrypt(root_1.toString().getBytes(StandardCharsets.UTF_8), sDecodedSecret_1);
            final String sEncryptedData_1 = Base64Utils.encode(encData_3);
            final Request req_1 = new Request.Builder()
                    .url("https://coupons.guideapp.example/validate_in_app_coupon")
                    .header("X-Guide-Dict", sEncryptedData_1)
                    .build();
            final Response res_1;
            // The response is also kept in res_1 so the body can be read inside the block.
            // Returning from inside the block still closes the response.
            try (Response resTry_1 = res_1 = HttpDownloader.getClient().newBuilder()
                   .connectTimeout(60000L, TimeUnit.MILLISECONDS)
                   .readTimeout(60000L, TimeUnit.MILLISECONDS)
                   .build().newCall(req_1).execute()) {
                final ResponseBody body_2 = res_1.body();
                // A non-200 status, or a 200 without a body, returns the raw status. It is not
                // mapped to 801.
                if (res_1.code() == 200 && body_2 != null) {
                    final String responseBody_1 = body_2.string();
                    if (StringUtils.isEmpty(responseBody_1)) {
                        // An empty 200 body counts as a rejected coupon, not as an error.
                        return 801;
                    } else {
                        final JSONObject root_2 = new JSONObject(responseBody_1);
                        if (root_2.length() > 0) {
                            // A missing "promo_code" gives null here. The toString call below then
                            // throws, and the catch turns that into 800.
                            final JSONObject coupon_2 = root_2.optJSONObject("promo_code");
                            // The coupon key is compared case-insensitively inside "promo_code".
                            // The product is compared at the top level of the response.
                            if (!StringUtils.isEmpty(coupon_2.toString()) && coupon_2.optString("key").equalsIgnoreCase(pCoupon)
                                    && root_2.optString("product").equalsIgnoreCase(pProduct)) {
                                // The accepted coupon is kept under this preference key until
                                // consumeCoupon removes it after a successful consume.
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
        // Reached only through the catch, since every path inside the try returns.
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
            // A non-successful response skips the block and returns 800. The status code is not
            // returned, unlike validateCoupon.
            if ((response = HttpUtils.requestWithBody(sUrl_1, true, null,
                    new HeaderAction("X-Guide-Dict", Base64Utils.encode(encData_3)), pContext)).isSuccessful()) {
                if (StringUtils.isEmpty(response.body)) {
                    // An empty successful body gives 800 here, where validateCoupon gives 801.
                    return 800;
                } else {
                    //consume and handle the responses
                    final JSONObject root_2 = new JSONObject(response.body);
                    final JSONObject coupon_2 = root_2.optJSONObject("promo_code");
                    if (!StringUtils.isEmpty(coupon_2.toString()) && coupon_2.optString("key").equalsIgnoreCase(pCoupon)
                            && root_2.optString("product").equalsIgnoreCase(pProduct)) {
                        // Clears the coupon that validateCoupon stored, so it is not reused
                        // locally.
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
        // The status is returned as-is. Only 200 updates local data, and -1 means an exception.
        int result_1 = -1;
        ApiResponse<String> res_2 = null;
        try {
            final JSONObject root_1 = new JSONObject();
            final AppPreferences prefs_1 = AppPreferences.getInstance(pContext);
            root_1.put("device_type", prefs_1.deviceInfo);
            root_1.put("language", AppPreferences.normalizeLanguage(AppPreferences.getLocale(pContext).getLanguage()));
            root_1.put("udid", AppUtils.getFlightNotificationId(pContext));
            root_1.put("guide_id", 111);
            root_1.put("with_ancillaries", false);

            // Reset before the request so the flag is true only after a 200 login that carried
            // push info.
            prefs_1.writeBoolean("KEY_HAS_NOTIF_SENDED", false);

            // Push info is attached only when a binding payload exists. Its presence is checked
            // again after a 200.
            final JSONObject pushInfo_1 = DeviceBinding.buildBindingPayload(pContext);
            if (pushInfo_1 != null) {
                root_1.put("push_notification_info", pushInfo_1);
            }

            // Empty or null fields are left out of the payload entirely, not sent as empty values.
            if (!StringUtils.isEmpty(pFirstName)) {
                root_1.put("first_name", pFirstName);
            }
            if (!StringUtils.isEmpty(pLastName)) {
                root_1.put("last_name", pLastName);
            }
            if (!StringUtils.isEmpty(pBookingRef)) {
                root_1.put("booking_reference", pBookingRef);
            }
            if (!StringUtils.isEmpty(pIDMFlightId)) {
                root_1.put("id", pIDMFlightId);
            }
            if (!StringUtils.isEmpty(pIDMAuthToken)) {
                root_1.put("authentication_token", pIDMAuthToken);
            }
            if (!StringUtils.isEmpty(null)) {
                root_1.put("auth0_token", null);
            }
            if (!StringUtils.isEmpty(pEmail)) {
                root_1.put("user_name_or_email", pEmail);
            }
            if (!StringUtils.isEmpty(pPassword)) {
                root_1.put("user_password", pPassword);
            }
            if (!StringUtils.isEmpty(pFacebookToken)) {
                root_1.put("user_facebook_access_token", pFacebookToken);
            }

            final byte[] encData_2 = StringUtils.encrypt(root_1.toString().getBytes(StandardCharsets.UTF_8),
                    StringUtils.buildKey(pContext.getString(R.string.GNVBOAKREWQGTEQO_sk),
                            pContext.getString(R.string.GNVBOAKREWQGTEQO_em), pContext.getString(R.string.GNVBOAKREWQGTEQO_ss)));

            boolean bLoginWithoutPassword_2 = false;
            // Booking-based login types use the passwordless endpoint. Any other type, including
            // null, uses the password endpoint.
            if ("booking_id".equalsIgnoreCase(pLoginType) || "name_booking_id".equalsIgnoreCase(pLoginType)) {
                bLoginWithoutPassword_2 = true;
            }
            res_2 = HttpUtils.requestWithBody(bLoginWithoutPassword_2 ? "https://www.guideapp.example/verify_user_login_without_password" : "https://www.guideapp.example/verify_user_login", true, null,
                    new HeaderAction("X-Guide-Dict", Base64Utils.encode(encData_2)), pContext);


            // For passwordless login only, 202 and 203 are rewritten to 230. Callers see 230 and
            // analytics records 230 too.
            if (bLoginWithoutPassword_2 && (res_2.statusCode == 202 || res_2.statusCode == 203)) {
                res_2.statusCode = 230;
            }
            switch (result_1 = res_2.statusCode) {
            case 200:
                if (root_1.has("push_notification_info")) {
                    prefs_1.writeBoolean("KEY_HAS_NOTIF_SENDED", true);
                }
                // START Load the existing user if any or hold a empty user reference
                final AppPreferences prefs_2 = AppPreferences.getInstance(pContext);
                // An existing account is logged out first, so the profile loaded next does not mix
                // in the previous user.
                if (AppPreferences.hasAccount(pContext)) {
                    prefs_2.logout(pContext, pDb);
                }
                final UserProfile u_2 = prefs_2.loadUserInfo(pContext);
                // START POPULATE THE USER RECORD OVERRIDING WHAT WAS THERE
                final JSONObject root_2 = new JSONObject(res_2.body);
                u_2.setAuthenticationToken(root_2.optString("authentication_token"), pContext);
                u_2.setPhone(root_2.optString("phone"), pContext);
                u_2.setFirstName(root_2.optString("first_name"), pContext);
                u_2.setLastName(root_2.optString("last_name"), pContext);
                u_2.setUsername(root_2.optString("username"), pContext);
                u_2.setEmail(root_2.optString("email"), pContext);
                u_2.setUrlName(root_2.optString("urlname"), pContext);
                u_2.setAvatar(root_2.optString("avatar"), pContext);
                // optInt gives 0 when "id" is missing, and that 0 is used for groups and journal
                // assignment.
                u_2.userId = root_2.optInt("id");

                // START Save group_info_array on DB
                final JSONArray jsArray_2 = root_2.optJSONArray("group_infos_array");
                // Groups are imported only when a database is given.
                if(pDb != null) {
                    GroupInfo.importGroups(pDb, jsArray_2, u_2.userId, true);
                }

                // END Save group_info_array on DB

                prefs_2.saveUserInfo(u_2, pContext);

                // GROUP SYNC - Save ancillaries on login
                if (root_2.has("ancillaries")) {
                    // A missing "group_id" is passed as 0.
                    AncillaryQueries.saveAncillaries(root_2.optJSONArray("ancillaries"), root_2.optInt("group_id"), null, pDb);
                }

                // Assign journal entries to the logged-in user
                JournalStore.assignUser(u_2.userId, pDb);

                break;
            }
        } catch (Throwable t_1) {
            AppUtils.logError(t_1, true);
            // An exception after a 200 still returns -1. The finally block then tracks the login
            // as successful from the status alone.
            return -1;
        } finally {
            // -501 marks that no response was obtained.
            Analytics.trackLogin(pLoginType, res_2 != null && res_2.statusCode == 200, res_2 != null ? res_2.statusCode : -501);
        }
        return result_1;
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
        // The empty strings are dropped by the isEmpty checks, so only the email and password are
        // sent. The "email_password" type selects the password endpoint.
        return AccountService.verifyLogin(pContext, "", pEmail, pPassword, "", "", "", "", "", pDb, "email_password");
    }

}
