package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

/**
 * The signed-in user as kept by AppPreferences (loadUserInfo / saveUserInfo): the server id, the
 * login token sent in the Authorization headers, names and contact data. The Context parameters
 * of the accessors follow the callers; the values are held by this object.
 */
public class UserProfile {

    /** The user's server id; -1 when not signed in. */
    public int userId = -1;
    public String name;
    public boolean validGroupInfo;
    public String webAppLogin;
    public String webAppPassword;
    public String webPage;

    private String authenticationToken;
    private String email;
    private String phone;
    private String firstName;
    private String lastName;
    private String royalty;
    private String username;
    private String urlName;
    private String avatarUrl;

    /** A profile holding a login token. */
    public static boolean isValid(UserProfile profile) {
        return profile != null && !StringUtils.isEmpty(profile.authenticationToken);
    }

    /** Voyage roles: "traveler" (the default) and "tour_leader". */
    public static boolean isTravelerRole(String role) {
        return "traveler".equalsIgnoreCase(role);
    }

    public static boolean isTourLeader(String role) {
        return "tour_leader".equalsIgnoreCase(role);
    }

    /** Access level of an itinerary item that the user may not open. */
    public static boolean isRestricted(String accessLevel) {
        return "restricted".equalsIgnoreCase(accessLevel);
    }

    /** The user's role in the main voyage as {"role": ...}; null when there is no main voyage. */
    public static JSONObject getProfileJson(Database database) {
        try (Cursor cursor = database.rawQuery("SELECT ZROLE FROM ZVOYAGE WHERE ZISMAIN=1 LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new JSONObject().put("role", cursor.getString(0));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    public String getAuthenticationToken(Context context) {
        return authenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken, Context context) {
        this.authenticationToken = authenticationToken;
    }

    public String getEmail(Context context) {
        return email;
    }

    public void setEmail(String email, Context context) {
        this.email = email;
    }

    public String getPhone(Context context) {
        return phone;
    }

    public void setPhone(String phone, Context context) {
        this.phone = phone;
    }

    public String getFirstName(Context context) {
        return firstName;
    }

    public void setFirstName(String firstName, Context context) {
        this.firstName = firstName;
    }

    public String getLastName(Context context) {
        return lastName;
    }

    public void setLastName(String lastName, Context context) {
        this.lastName = lastName;
    }

    public String getRoyalty(Context context) {
        return royalty;
    }

    public void setRoyalty(String royalty, Context context) {
        this.royalty = royalty;
    }

    /** The login name (stored by AppPreferences under "toppoiname"). */
    public String getUserName(Context context) {
        return username;
    }

    public void setUsername(String username, Context context) {
        this.username = username;
    }

    public void setUrlName(String urlName, Context context) {
        this.urlName = urlName;
    }

    /** The avatar picture URL (stored by AppPreferences under "toptenpoi"). */
    public String getAvatarUrl(Context context) {
        return avatarUrl;
    }

    public void setAvatar(String avatarUrl, Context context) {
        this.avatarUrl = avatarUrl;
    }

    public String getWebAppPassword(Context context) {
        return webAppPassword;
    }
}
