package com.velbevik.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbevik.api.GuideCatalog;
import com.velbevik.poi.PackageEntry;

/**
 * Configuration of the current guide, kept in the "AppConfig" shared preferences. {@link #load}
 * copies the current guide's code into {@link #guideId}, which callers use as the per-guide
 * suffix of their preference keys.
 */
public final class AppConfig {

    /** Key of the in-app product shown by the "more" panel. */
    public static final String KEY = "in_app_product";
    /** No stored date. */
    public static final long DEFAULT_DATE = 0L;

    private static final String PREFS = "AppConfig";

    /** Code of the current guide, "" before a guide is chosen. */
    public static String guideId = "";

    private static boolean searchHidden;

    /** Language whose links are used when none exists in the user's language. */
    public final String defaultLanguage;

    private AppConfig(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the current guide from storage. */
    public static void load(Context context) {
        if (context == null) {
            return;
        }
        final SharedPreferences prefs = prefs(context);
        guideId = prefs.getString("guide_id", "");
        searchHidden = prefs.getBoolean("search_hidden", false);
    }

    public static AppConfig getInstance(Context context) {
        return new AppConfig(prefs(context).getString("default_language", "en"));
    }

    /** Makes guide the current guide. */
    public static void setSubject(String guide, Context context) {
        guideId = StringUtils.nullToEmpty(guide);
        prefs(context).edit().putString("guide_id", guideId).apply();
    }

    // Pending navigation: the guide, flag and day/item index to open once loading ends.

    public static void setString(String guide, Context context) {
        prefs(context).edit().putString("pending_guide", guide).apply();
    }

    public static void setBoolean(boolean value, Context context) {
        prefs(context).edit().putBoolean("pending_flag", value).apply();
    }

    public static void setInt(int index, Context context) {
        prefs(context).edit().putInt("pending_index", index).apply();
    }

    public static void setBooleanFlag(boolean value, Context context) {
        prefs(context).edit().putBoolean("open_flag", value).apply();
    }

    public static void setFirstRun(boolean value, Context context) {
        prefs(context).edit().putBoolean("first_run", value).apply();
    }

    public static void setSyncPending(boolean value, Context context) {
        prefs(context).edit().putBoolean("sync_pending", value).apply();
    }

    public static boolean isOfflineMode(Context context) {
        return prefs(context).getBoolean("offline_mode", false);
    }

    public static void setOfflineFlag(boolean offline, Context context) {
        prefs(context).edit().putBoolean("offline_mode", offline).apply();
    }

    /** Purchases are offered until a purchase switches billing off. */
    public static boolean isBillingEnabled(Context context) {
        return prefs(context).getBoolean("billing_enabled", true);
    }

    public static void setBillingEnabled(boolean enabled, Context context) {
        prefs(context).edit().putBoolean("billing_enabled", enabled).apply();
    }

    /** The guide's "NCP" download flag (off unless stored). */
    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean("ncp_enabled", false);
    }

    public static boolean isRatingUploadDisabled(Context context) {
        return prefs(context).getBoolean("rating_upload_disabled", false);
    }

    public static boolean isSearchHidden() {
        return searchHidden;
    }

    /** The int the download service receives under its S4 extra. */
    public static int getSpeedHackValue(Context context) {
        return prefs(context).getInt("speed_hack", 0);
    }

    public static int getDestinationId(Context context) {
        return prefs(context).getInt("destination_id", -1);
    }

    /** Prefix of the preference keys holding the last map position. */
    public static String getSavedPosition(Context context) {
        return prefs(context).getString("saved_position", guideId);
    }

    public static long getDate(Context context, long defaultValue) {
        return prefs(context).getLong("date", defaultValue);
    }

    /**
     * The in-app product of a guide: the key of its entry in the store's catalogue (a purchase marks that
     * key owned, and it names the guide's own app), found by the key or by the guide's short name, its
     * last part. Null when the catalogue has no such guide. Reads the catalogue: off the main thread
     * where it may not be cached yet.
     */
    public static String getValue(Context context, String key) {
        if (key == null) {
            return null;
        }
        for (PackageEntry guide : GuideCatalog.loadGuides(false, "mtrip_guides", context)) {
            if (guide.packageName != null && (key.equals(guide.packageName) || key.equalsIgnoreCase(guide.shortName))) {
                return guide.packageName;
            }
        }
        return null;
    }

    /** Category sort index stored for a guide, 0 when none. */
    public static int getCityCode(Context context, String guide) {
        return prefs(context).getInt("sort_index_" + guide, 0);
    }

    /** Preference key of a guide's downloaded flag. */
    public static String getDownloadedKey(String sku) {
        return "guide_downloaded_" + sku;
    }

    /** Name of the archive a guide is downloaded as. */
    public static String getGuideFileName(Context context, String guide) {
        return guide + ".zip";
    }
}
