package com.velbevik.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velbevik.api.FcmTokenUpdateListener;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.http.HttpUtils;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.dao.services.sync.GuideUpdater;
import com.velbevik.guides.R;
import com.velbevik.poi.ColumnQuery;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.JournalStore;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.UserProfile;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tasks.BackgroundTasks.LogoutTask;
import com.velbevik.view.BaseInAppActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class AppPreferences {
    /**
     * Set once when the class is initialised, from getCodeA, so it is always 3.
     */
    public static final int appCode = getCodeA();
    /**
     * Rounds to a whole number with the default half-even mode, so 3.7 gives "4".
     */
    public final DecimalFormat integerFormat = new DecimalFormat("#####0");
    /**
     * Always shows two decimals, so 3.5 gives "3.50".
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#####0.00");
    /**
     * Shows at most two decimals and drops trailing zeros, so 3.456 gives "3.46" and 3.0 gives
     * "3".
     */
    public final DecimalFormat shortDecimalFormat = new DecimalFormat("#.##");
    /**
     * The constructor fills this list in a fixed order; it is never cleared in this class.
     */
    public final ArrayList<String> deepLinks = new ArrayList<String>();
    /**
     * These 300 defaults are replaced in the constructor by the display size, which is also held
     * to at least 300.
     */
    public int screenWidth = 300;
    public int screenHeight = 300;
    public final float density;
    public final boolean noHardwareKeyboard;
    public final boolean isTablet;
    /**
     * In-memory copy of the profile; loadUserInfo refills it from the store, and saveUserInfo and
     * logout replace it.
     */
    private UserProfile userProfile = new UserProfile();
    /**
     * Every read and write in this class goes through this wrapper. The extra boolean on its get
     * and put calls must match between the writer and the reader of a key.
     */
    public final com.android.vending.licensing.PreferenceObfuscator store;
    /**
     * Created lazily by getInstance and dropped only by reload.
     */
    private static AppPreferences instance;
    /**
     * Mutable: the constructor sets it from "langKey", and applyLanguage, setLocale and
     * updateLanguageAfterLogin replace it.
     */
    public Locale locale;
    /** Theme of the screens that set one before their layout. */
    public int theme = R.style.AppTheme;
    /**
     * 150 density-independent pixels in physical pixels; for example, density 2.0 gives 300.
     */
    public final int dp150Px;
    /**
     * Read once at construction; nothing in this class refreshes it after the display turns.
     */
    public int rotation ;
    /**
     * Text built from Build fields and the os.version property; it is not written to the store.
     */
    public final String deviceInfo;
    
    public static int getCodeA() {
        return 3;
    }

    public static int getCodeB() {
        return 4;
    }

    public static String getSupportEmail() {
        return "support@travelapp.example";
    }

    /**
     * Runs once per instance, from getInstance. The store must be built first, because reading the
     * saved locale below already goes through it.
     */
    private AppPreferences (final Context ctx) {
        final Resources rs = ctx.getResources();
        // Values are obfuscated with a key derived from the device id and the app identity
        store = new com.android.vending.licensing.PreferenceObfuscator(
                ctx.getSharedPreferences(
                        ctx.getString(R.string.user_private_pref),
                        Context.MODE_PRIVATE),
                        new com.android.vending.licensing.AESObfuscator(GuideUtils.getSaltBytes(rs),
                                ctx.getPackageName(), Settings.Secure.getString(ctx.getContentResolver(),
                                        Settings.Secure.ANDROID_ID) +
                                        ctx.getString(R.string.app_name) +
                                        ctx.getString(R.string.app_name) + "travelapp" +
                                        ctx.getPackageName() + AppUtils.getFlightNotificationId(ctx), ctx.getString(R.string.algo)));

        this.isTablet = AppUtils.isTabletScreen(rs);
        final Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Height and width are each held to at least 300, so a reported width of 240 is stored as
        // 300.
        screenHeight = Math.max(300, metrics.heightPixels);
        screenWidth = Math.max(300, metrics.widthPixels);
        density = metrics.density;
        // Reads the language saved by applyLanguage or setLocale; an empty value gives the device
        // default locale through toLocale.
        locale = toLocale(getString("langKey", ""));
        noHardwareKeyboard = rs.getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
        rotation = display.getRotation();
        // The cast truncates, so density 1.33 gives 199 rather than 199.5.
        dp150Px = (int) (metrics.density * 150.0f);
        this.deviceInfo = " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL +
                ")  OS API Level: " + Build.VERSION.SDK_INT + " " + "Device: " + Build.DEVICE + " " + "Model (Product): " + Build.MODEL + " ("
                + Build.PRODUCT + ")";
        // Filled in a fixed order; callers may depend on the index of an entry.
        deepLinks.add("mtrip://load_guides");
        deepLinks.add("mtrip://message_agency");
        deepLinks.add("mtrip://guide_documents");
        deepLinks.add("mtrip://agency_info");
        deepLinks.add("concurmobile://");
        deepLinks.add("mtrip://booking_options");
        deepLinks.add("mtrip://journal");
        deepLinks.add("mtrip://schiphol_sti");
        deepLinks.add("mtrip://elegantresorts_24help");
        deepLinks.add("mtrip://explore_map");
        deepLinks.add("mtrip://add_voyage_items");
        deepLinks.add("mtrip://about_trip");
        deepLinks.add("mtrip://schiphol_sso");
        deepLinks.add("mtrip://schiphol_umbrella_sso");
        deepLinks.add("mtrip://settings");
        deepLinks.add("mtrip://share");
        deepLinks.add("mtrip://share_no_social_network");
        deepLinks.add("mtrip://tour_leader");
        deepLinks.add("mtrip://expense");
        deepLinks.add("mtrip://deeplink");
        deepLinks.add("mtrip://contact");
        deepLinks.add("mtrip://umbrella_sso");
        deepLinks.add("mtrip://import_trip");
        deepLinks.add("mtrip://atriis_sso");
        deepLinks.add("mtrip://vcc");
        deepLinks.add("mtrip://and_doc");
    }

    /**
     * Passes false as the wrapper's flag, so it reads keys written by writeStringPref, not those
     * from writeStringPersistent.
     */
    public final String getString(final String key, final String defval) {
        return store.getString(key, defval, false);
    }

    /**
     * True only when both the token and the user name are longer than two characters; "abc"
     * passes, "ab" does not. Any exception is logged and gives false.
     */
    public static boolean hasAccount(final Context ctx) {
        try {
            final UserProfile info = getInstance(ctx).loadUserInfo(ctx);
            String secretKey = info.getAuthenticationToken(ctx);
            String s = info.getUserName(ctx);
            return StringUtils.nullToEmpty(secretKey).length() > 2 &&
                    StringUtils.nullToEmpty(s).length() > 2;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    /**
     * Returns the cached profile unchanged when it already has a token and a name. Otherwise it
     * fills the same object from the store, using true as the flag for every key except
     * ZIS_VALID_GROUPINFO, as saveUserInfo writes them.
     */
    public final UserProfile loadUserInfo(final Context ctx) {
        if (userProfile == null || StringUtils.isEmpty(userProfile.getAuthenticationToken(ctx)) || StringUtils.isEmpty(userProfile.name)) {
            userProfile.setEmail(store.getString("ZEMAIL", "", true), ctx);
            userProfile.validGroupInfo = (store.getBoolean("ZIS_VALID_GROUPINFO", false, false));
            userProfile.name = (store.getString("ZNAME", "", true));
            userProfile.setAuthenticationToken(store.getString("ZSECRETKEY", "", true), ctx);
            userProfile.setPhone(store.getString("ZPHONE", "", true), ctx);
            userProfile.setFirstName(store.getString("fmane", "", true), ctx);
            userProfile.setLastName(store.getString("lmane", "", true), ctx);
            userProfile.setRoyalty(store.getString("royalty", "", true), ctx);
            // The id is stored as text. The default "-1" parses to -1. A value that fails to parse
            // is logged and leaves userId as it was.
            String r = store.getString("ZIDSHARE", "-1", true);
            if (r != null) {
                try {
                    if (r.length() > 0) {
                        userProfile.userId = ((Integer.valueOf(r)));
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }

            userProfile.webAppLogin = (store.getString("ZWEBAPPLOGIN", "", true));
            r = store.getString("ZWEBAPPPASSWORD", "", true);
            userProfile.webAppPassword = r == null ? null : (r);
            r = store.getString("ZWEBPAGE", "", true);
            userProfile.webPage = (r);
            userProfile.setLastName(store.getString("lmane", "", true), ctx);
            userProfile.setUsername(store.getString("toppoiname", "", true), ctx);
            userProfile.setAvatar(store.getString("toptenpoi", "", true), ctx);
            // When no name is stored, it is built as first, a space, then last. When both are
            // empty, the royalty value is used instead.
            if (StringUtils.isEmpty(userProfile.name)) {
                final String first = userProfile.getFirstName(ctx);
                final String last = userProfile.getLastName(ctx);
                if (StringUtils.isEmpty(first) && StringUtils.isEmpty(last)) {
                    userProfile.name = userProfile.getRoyalty(ctx);
                } else {
                    userProfile.name = (first + ' ' + last);
                }
            }
        }

        return userProfile;
    }

    /**
     * Builds the instance on the first call that has a non-null context. With a null context and
     * no instance yet, it returns null.
     */
    public static AppPreferences getInstance(final Context ctx) {
        if (instance == null && ctx != null) {
            instance = new AppPreferences(ctx);
        }

        return instance;
    }

    /**
     * The default is metric for every device country except the US. A stored value always takes
     * precedence.
     */
    public static boolean isMetricDistance(final Context ctx) {
        return getInstance(ctx).getBoolean("distance_unit_key", !Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry()));
    }

    public final boolean getBoolean(final String key, final boolean defValue) {
        return store.getBoolean(key, defValue, false);
    }

    public static boolean isDistanceFlag2(final Context ctx) {
        return getInstance(ctx).getBoolean("distance_unit_key2", false);
    }

    public static boolean isDistanceFlag3(final Context ctx) {
        return getInstance(ctx).getBoolean("distance_unit_key3", false);
    }

    /**
     * Same default rule as isMetricDistance: Celsius unless the device country is US.
     */
    public static boolean isCelsius(final Context ctx) {
        return getInstance(ctx).getBoolean("IS_CELSIUS_TEMPERATURE_UNIT", !Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry()));
    }

    /**
     * One key per id, for example "U_INTENSITY_5", with 2.5 when nothing is stored.
     */
    public static float getIntensity(final Context context, final int id) {
        return getFloatPref(context, "U_INTENSITY_" + id, 2.5f);
    }

    /**
     * Any failure, including a missing instance, is logged and yields defValue.
     */
    public static float getFloatPref(final Context context, final String pref, final float defValue) {
        try {
            return getInstance(context).readFloat(pref, defValue);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return defValue;
    }

    /**
     * Unlike the int and string readers, the wrapper's float getter takes no flag.
     */
    public final float readFloat(final String key, final float defValue) {
        return store.getFloat(key, defValue);
    }

    public static boolean setIntensity(final Context context, final int id, final float intensity) {
        return setFloatPref(context, "U_INTENSITY_" + id, intensity);
    }

    /**
     * Always returns true; a failure in the write throws rather than returning false.
     */
    public static boolean setFloatPref(final Context context, final String pref, final float val) {
        getInstance(context).writeFloat(pref, val);
        return true;
    }

    public final void writeFloat(final String key, final float value) {
        store.putFloat(key, value);
    }

    public static boolean setIntPref(final Context context, final String pref, final int val) {
        getInstance(context).writeInt(pref, val);
        return true;
    }

    public final void writeInt(final String key, final int value) {
        store.putInt(key, value, false);
    }

    /** The poi whose picture the journal was last asked to share. */
    public final void saveLastPoiId(final int poiId) {
        writeInt("LAST_POI_ID", poiId);
    }

    /**
     * Same as readIntPref with 0 as the default.
     */
    public static int getIntPref(final Context context, final String key) {
        return readIntPref(context, key, 0);
    }

    /**
     * Any exception is logged and the given default is returned.
     */
    public static int readIntPref(final Context context, final String key, final int defValue) {
        try {
            return getInstance(context).readInt(key, defValue);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return defValue;
    }

    public final int readInt(final String key, final int defValue) {
        return store.getInt(key, defValue, false);
    }

    /**
     * The key joins prefix and id with no separator, for example "m_user_doc_12".
     */
    public static void setUserDocFlag(final Context context, final int id, final boolean b) {
        getInstance(context).writeBoolean("m_user_doc_" + id, b);
    }

    public final void writeBoolean(final String key, final boolean value) {
        store.putBoolean(key, value, false);
    }

    /**
     * True only when a version code was stored before and differs from the running one. Stored 41
     * while running 42 gives true; -1, meaning never stored, gives false.
     */
    public static boolean needsUpdate(final Context ctx) {
        int lastKnownVersionCode = getInstance(ctx).readInt("app_version_code", -1);
        return lastKnownVersionCode != AppUtils.getVersionCode(ctx) && lastKnownVersionCode > 0;
    }

    /**
     * Same rule as needsUpdate, but on a per-key entry written by markVersion; "app_version_code"
     * plus key.
     */
    public static boolean needsUpdateFor(final Context ctx, final String key) {
        int lastKnownVersionCode = getInstance(ctx).readInt("app_version_code" + key, -1);
        return lastKnownVersionCode != AppUtils.getVersionCode(ctx) && lastKnownVersionCode > 0;
    }

    public static void markVersion(final Context ctx, final String key) {
        getInstance(ctx).writeInt("app_version_code" + key, AppUtils.getVersionCode(ctx));
    }

    /**
     * Only checks whether markVersionCurrent has ever run; any stored code, even an old one, gives
     * false.
     */
    public static boolean isFirstLaunch(final Context ctx) {
        int lastKnownVersionCode = getInstance(ctx).readInt("app_version_code", -1);
        return lastKnownVersionCode == -1;
    }

    public static void markVersionCurrent(final Context ctx) {
        getInstance(ctx).writeInt("app_version_code", AppUtils.getVersionCode(ctx));
    }

    /**
     * Each migration check compares against the marker its mark method writes. -1, meaning never
     * written, is never equal to it, so the check stays true until the mark method runs.
     */
    public static boolean needsMigration1(final Context ctx) {
        return getInstance(ctx).readInt("need_migration", -1) != 0;
    }

    public static boolean needsMigration2(final Context ctx) {
        return getInstance(ctx).readInt("need_migration2", -1) != 10;
    }

    public static boolean needsMigration3(final Context ctx) {
        return getInstance(ctx).readInt("need_migration3", -1) != 12;
    }

    public static void markMigration3(final Context ctx) {
        getInstance(ctx).writeInt("need_migration3", 12);
    }

    public static boolean needsMigration4(final Context ctx) {
        return getInstance(ctx).readInt("need_migration4", -1) != 18;
    }

    public static void markMigration4(final Context ctx) {
        getInstance(ctx).writeInt("need_migration4", 18);
    }

    public static void markMigration2(final Context ctx) {
        getInstance(ctx).writeInt("need_migration2", 10);
    }

    public static void markMigration1(final Context ctx) {
        getInstance(ctx).writeInt("need_migration", 0);
    }

    /**
     * 105 is the only value that counts as done; any other stored int reads as not done.
     */
    public static void markDbDone(final Context ctx) {
        getInstance(ctx).writeInt("n_db_done", 105);
    }

    public static boolean isDbDone(final Context ctx) {
        return getInstance(ctx).readInt("n_db_done", -1) == 105;
    }

    /**
     * Uses the flag-true reader, so it must pair with setMapMode. It gives 0 when nothing is
     * stored and -1 when the read throws.
     */
    public static int getMapMode(String userLocationId, final Context ctx) {
        try {
            return getInstance(ctx).readIntPersistent("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2" + userLocationId, 0);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1;
    }

    /**
     * Passes true as the wrapper's flag; values written by writeInt are not read through here.
     */
    public final int readIntPersistent(final String key, final int defValue) {
        return store.getInt(key, defValue, true);
    }

    public static void setMapMode(String userLocationId, final int mode, final Context ctx) {
        getInstance(ctx).writeIntPersistent("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2" + userLocationId, mode);
    }

    public final void writeIntPersistent(final String key, final int value) {
        store.putInt(key, value, true);
    }

    /**
     * The flag is stored as text and parsed. "1" gives true; "-1", the default, gives false. Text
     * that is not a number throws, is logged and gives false.
     */
    public static boolean isShowAccommodation(String userLocationId, final Context ctx) {
        try {
            return Integer.valueOf(getInstance(ctx).readStringPersistent("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION" + userLocationId, "-1")) == 1;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    public final String readStringPersistent(final String key, final String defValue) {
        return store.getString(key, defValue, true);
    }

    /**
     * Takes text, not a boolean; isShowAccommodation only treats "1" as on.
     */
    public static void setShowAccommodation(String userLocationId, String show, final Context ctx) {
        try {
            getInstance(ctx).writeStringPersistent("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION" + userLocationId, show);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public final void writeStringPersistent(final String key, final String value) {
        store.putString(key, value, true);
    }

    /**
     * Here the on value is "2", and nothing in this class writes this key.
     */
    public static boolean isLocatePrivatePoi(String userLocationId, final Context ctx) {
        try {
            return Integer.valueOf(getInstance(ctx).readStringPersistent("KY_MAP_MODE_LOCATE_PRIVATE_POI" + userLocationId, "-1")) == 2;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    /**
     * The on value is "3", so setListPoiAroundMe must be given "3" to turn it on.
     */
    public static boolean isListPoiAroundMe(String userLocationId, final Context ctx) {
        try {
            return Integer.valueOf(getInstance(ctx).readStringPersistent("KY_LIST_POI_AROUND_ME" + userLocationId, "-1")) == 3;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    public static void setListPoiAroundMe(String userLocationId, String show, final Context ctx) {
        try {
            getInstance(ctx).writeStringPersistent("KY_LIST_POI_AROUND_ME" + userLocationId, show);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Each change to a route endpoint first removes KEY_ROUTE_MODIFY_BY_USER. AppConfig.load then
     * runs before AppConfig.guideId is read, so the key is built from the id after loading.
     */
    public static void setEndPoiId(final int id, final Context ctx) {
        try {
            getInstance(ctx).removeKey("KEY_ROUTE_MODIFY_BY_USER");
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeInt("end_poi_id" + AppConfig.guideId, id);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public final void removeKey(final String key) {
        store.remove(key, false);
    }

    /**
     * Gives 0 when nothing is stored for the guide and -1 when the read throws, so callers see two
     * different "no value" results.
     */
    public static int getEndPoiId(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readInt("end_poi_id" + AppConfig.guideId, 0);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1;
    }

    public static void setStartPoiId(final int id, final Context ctx) {
        try {
            getInstance(ctx).removeKey("KEY_ROUTE_MODIFY_BY_USER");
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeInt("start_poi_id" + AppConfig.guideId, id);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static int getStartPoiId(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readInt("start_poi_id" + AppConfig.guideId, 0);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1;
    }

    /**
     * The key is "IS_GEO_LOC" followed by the guide id, for example "IS_GEO_LOC7" for guide 7.
     */
    public static void setGeoLoc(final boolean isGeoLoc, final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeBoolean("IS_GEO_LOC" + AppConfig.guideId, isGeoLoc);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static boolean isGeoLoc(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.getBoolean("IS_GEO_LOC" + AppConfig.guideId, false);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    public static void setStreetUserEntry(final int val, final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeInt("street_user_entry" + AppConfig.guideId, val);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static int getStreetUserEntry(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readInt("street_user_entry" + AppConfig.guideId, 0);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1;
    }

    public static void setSecondBtnChecked(final boolean val, final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeBoolean("is_second_btn_checked" + AppConfig.guideId, val);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static boolean isSecondBtnChecked(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.getBoolean("is_second_btn_checked" + AppConfig.guideId, false);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    /**
     * Not suffixed by the guide, so one value is shared by all guides.
     */
    public static boolean isResetGmap(final Context ctx) {
        try {
            return getInstance(ctx).getBoolean("RESET_GMAP", false);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    public static void setResetGmap(final Context ctx, final boolean val) {
        try {
            getInstance(ctx).writeBoolean("RESET_GMAP", val);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Unlike getMapMode, this value is per guide and written with the false flag.
     */
    public static void setMapMode2(final int mode, final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeInt("com.velbevik.map.mode2" + AppConfig.guideId, mode);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static int getMapMode2(final Context ctx, final int defVal) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readInt("com.velbevik.map.mode2" + AppConfig.guideId, defVal);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return defVal;
    }

    public static void setCurrentDirection(final int dir, final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeInt("current_direction" + AppConfig.guideId, dir);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static int getCurrentDirection(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readInt("current_direction" + AppConfig.guideId, 0);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1;
    }

    /**
     * Latitude alone is stored here; setStartLon must be called for the longitude, and each call
     * removes the route key again.
     */
    public static void setStartLat(final float lat, final Context ctx) {
        try {
            getInstance(ctx).removeKey("KEY_ROUTE_MODIFY_BY_USER");
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeFloat("start_lat" + AppConfig.guideId, lat);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Removes both start coordinate keys in one wrapper call, so later reads fall back to -500.
     */
    public static void clearStartLatLon(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            String[] keys = new String[2];
            AppConfig.load(ctx);
            keys[0] = "start_lat" + AppConfig.guideId;
            AppConfig.load(ctx);
            keys[1] = "start_lon" + AppConfig.guideId;
            preferences.removeKeysRaw(keys);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public final void removeKeys(String... keys) {
        removeKeysRaw(keys);
    }

    public final void removeKeysRaw(String... keys) {
        store.remove(false, keys);
    }

    /**
     * -500 marks "not stored", since it lies outside any real latitude. -1 is returned only when
     * the read throws.
     */
    public static float getStartLat(final Context ctx) {
        float defValue = -500.f;
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readFloat("start_lat" + AppConfig.guideId, defValue);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1.0f;
    }

    public static void setStartLon(final float lon, final Context ctx) {
        try {
            getInstance(ctx).removeKey("KEY_ROUTE_MODIFY_BY_USER");
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeFloat("start_lon" + AppConfig.guideId, lon);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static float getStartLon(final Context ctx) {
        float defValue = -500.f;
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readFloat("start_lon" + AppConfig.guideId, defValue);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1.0f;
    }

    public static void setTranslatedCityArea(String userLocationId, final String val, final Context ctx) {
        try {
            getInstance(ctx).writeStringPersistent("KY_HAS_CITY_AREA_NAME_TRANSLATED" + userLocationId, val);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Passes the DAO and the current guide id to GuideUpdater; the guide id is read after
     * AppConfig.load.
     */
    public static void refreshPoiData(final Context ctx) {
        SharePostDao createDao = SharePostDao.getInstance(ctx);
        AppConfig.load(ctx);
        GuideUpdater.showGuidePois(createDao, AppConfig.guideId);
    }

    /**
     * The key joins the view id and the guide id with no separator. For example, id 2 and guide 7
     * give "com.velbevik.osm.views.latitude27". The double is narrowed to float before storing.
     */
    public static void setLatitude(final double lat, final int id, final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeFloat("com.velbevik.osm.views.latitude" + id + AppConfig.guideId, (float) lat);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Reads the key written by setLatitude with the same id. -500 means nothing stored; -1 means
     * the read failed.
     */
    public static float getLatitude(final int id, final Context ctx) {
        float defValue = -500.f;
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readFloat("com.velbevik.osm.views.latitude" + id + AppConfig.guideId, defValue);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1.0f;
    }

    public static void setLongitude(final double lon, final int id, final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeFloat("com.velbevik.osm.views.longitude" + id + AppConfig.guideId, (float) lon);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static float getLongitude(final int id, final Context ctx) {
        float defValue = -500.f;
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readFloat("com.velbevik.osm.views.longitude" + id + AppConfig.guideId, defValue);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1.0f;
    }

    /**
     * Writes -1 rather than removing the key. The key "zoom22"+guide equals getZoom2 with id 2:
     * for guide 7, both use "com.velbevik.osm.views.zoom227".
     */
    public static void clearZoom22(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            preferences.writeInt("com.velbevik.osm.views.zoom22" + AppConfig.guideId, -1);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * The id is glued between prefix and guide id, so id 2 and guide 7 give "...zoom227"; 0 when
     * nothing is stored.
     */
    public static int getZoom2(final int id, final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            AppConfig.load(ctx);
            return preferences.readInt("com.velbevik.osm.views.zoom2" + id + AppConfig.guideId, 0);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return -1;
    }

    /**
     * Removes the zoom, latitude and longitude keys for view id 2 of the current guide. Views with
     * other ids keep their values.
     */
    public static void clearViewKeys(final Context ctx) {
        try {
            AppPreferences preferences = getInstance(ctx);
            String[] keys = new String[3];
            AppConfig.load(ctx);
            keys[0] = "com.velbevik.osm.views.zoom22" + AppConfig.guideId;
            AppConfig.load(ctx);
            keys[1] = "com.velbevik.osm.views.latitude2" + AppConfig.guideId;
            AppConfig.load(ctx);
            keys[2] = "com.velbevik.osm.views.longitude2" + AppConfig.guideId;
            preferences.removeKeys(keys);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Shorthand for setUserAskSync(ctx, true).
     */
    public static void enableUserAskSync(Context ctx) {
        setUserAskSync(ctx, true);
    }

    public static void setUserAskSync(final Context ctx, final boolean val) {
        try {
            getInstance(ctx).writeBoolean("USER_ASK_SYNC", val);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static boolean isUserAskSyncJ(final Context ctx) {
        try {
            return getInstance(ctx).getBoolean("USER_ASK_SYNC_J", false);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    public static void setUserAskSyncJ(final Context ctx, final boolean val) {
        try {
            getInstance(ctx).writeBoolean("USER_ASK_SYNC_J", val);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static boolean isUserAskSync(final Context ctx) {
        try {
            return getInstance(ctx).getBoolean("USER_ASK_SYNC", false);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    /**
     * Defaults to true when the key was never written, but an exception yields false.
     */
    public static boolean isAutoSyncEnabled(final Context ctx) {
        try {
            return getInstance(ctx).getBoolean("PREF_AUTO_SYNC_JN", true);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    public static void setAutoSyncEnabled(final Context ctx, final boolean val) {
        try {
            getInstance(ctx).writeBoolean("PREF_AUTO_SYNC_JN", val);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    public static boolean isFreeGuideV4(final Context ctx) {
        try {
            return getInstance(ctx).getBoolean("IS_FREE_GUIDE_V4", false);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return false;
    }

    public static void setFreeGuideV4(final Context ctx, final boolean val) {
        try {
            getInstance(ctx).writeBoolean("IS_FREE_GUIDE_V4", val);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Empty input gives the device default. All four Norwegian codes map to no_NO. A code equal to
     * the default language returns the default, so its country is kept. Any failure gives English.
     */
    private static Locale toLocale(final String lang) {
        try {
            if (StringUtils.isEmpty(lang)) {
                return Locale.getDefault();
            }
            boolean isLanguageLikeNorwegian = "nn".equalsIgnoreCase(lang) || "nb_NO".equalsIgnoreCase(lang) || "no".equalsIgnoreCase(lang) || "nb".equalsIgnoreCase(lang);
            if (isLanguageLikeNorwegian) {
                return new Locale("no", "NO");
            }
            // For example, with a French default locale of France, "fr" returns that locale; "de"
            // gives a bare German locale with no country.
            return lang.equalsIgnoreCase(Locale.getDefault().getLanguage()) ? Locale.getDefault() : new Locale(lang);
        } catch (Exception e) {
            return new Locale("en");
        }
    }

    /**
     * Empty input does nothing. The resources get new Locale(lang) directly, so unlike the stored
     * locale, the Norwegian codes are not mapped here.
     */
    static void setLanguage(String lang, final Context ctx) {
        try {
            if (StringUtils.isEmpty(lang)){
                return;
            }
            getInstance(ctx).applyLanguage(lang, ctx);
            BaseInAppActivity.applyLocale(new Locale(lang), ctx.getResources());
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Writes the code under both language keys, recomputes the cached locale, and tells the
     * database the new language. It then clears three AppSettings caches so their entries from
     * before the change are not reused.
     */
    public final void applyLanguage(String lang, Context ctx) {
        writeStringPref("UFT_WEROIGER2", lang);
        writeStringPref("langKey", lang);
        locale = toLocale(lang);
        AppSettings settings = AppSettings.getInstance(ctx);
        SharePostDao dbAdapter = SharePostDao.getInstance(ctx);
        // Passes the language of the mapped locale, so "nb" reaches the database as "no".
        ColumnQuery.setLanguage(dbAdapter, locale.getLanguage());
        settings.languageCache = (null);
        settings.translationCache = (null);
        settings.labelCache = (null);
    }

    public final void writeStringPref(final String key, final String value) {
        store.putString(key, value, false);
    }

    /** Stores the access code of the guide renewed from the web page. */
    public static void setGuideCode(final String guideCode, final Context ctx) {
        getInstance(ctx).writeStringPref("guide_code", guideCode);
    }

    public static void setGuideCodeRenewed(final boolean renewed, final Context ctx) {
        getInstance(ctx).writeBoolean("guide_code_renewed", renewed);
    }

    /**
     * Loads, renames and saves the whole profile, so every profile key is written again; always
     * returns true.
     */
    public static boolean setUserName(String userName, final Context ctx) {
        final UserProfile user = getInstance(ctx).loadUserInfo(ctx);
        user.name = userName;
        getInstance(ctx).saveUserInfo(user, ctx);
        return true;
    }

    /**
     * Replaces the cached profile first, so the cache and store agree even if a later put throws.
     * The flags mirror loadUserInfo key by key.
     */
    public final UserProfile saveUserInfo(UserProfile info, final Context ctx) {
        userProfile = info;
        store.putString("ZEMAIL", userProfile.getEmail(ctx), true);
        store.putBoolean("ZIS_VALID_GROUPINFO", userProfile.validGroupInfo, false);
        store.putString("ZNAME", userProfile.name, true);
        store.putString("ZSECRETKEY", userProfile.getAuthenticationToken(ctx), true);
        store.putString("ZPHONE", userProfile.getPhone(ctx), true);
        // The int is stored as text, for example 42 as "42"; loadUserInfo parses it back.
        store.putString("ZIDSHARE", "" + userProfile.userId, true);
        store.putString("ZWEBAPPLOGIN", "" + userProfile.webAppLogin, true);
        store.putString("ZWEBAPPPASSWORD", userProfile.getWebAppPassword(ctx), true);
        store.putString("ZWEBPAGE", "" + userProfile.webPage, true);
        store.putString("fmane", userProfile.getFirstName(ctx), true);
        store.putString("lmane", userProfile.getLastName(ctx), true);
        store.putString("royalty", userProfile.getRoyalty(ctx), true);
        store.putString("toppoiname", userProfile.getUserName(ctx), true);
        store.putString("toptenpoi", userProfile.getAvatarUrl(ctx), true);
        return userProfile;
    }

    /**
     * Sets the avatar and saves the whole profile again, the same way setUserName does.
     */
    public static boolean setUserExtra(final String extra, final Context ctx) {
        final UserProfile user = getInstance(ctx).loadUserInfo(ctx);
        user.setAvatar(extra, ctx);
        getInstance(ctx).saveUserInfo(user, ctx);
        return true;
    }

    /**
     * Gives -1 only when the profile is null; otherwise it returns whatever id is loaded, -1
     * included.
     */
    public static int getUserId(final Context ctx) {
        final UserProfile user = getInstance(ctx).loadUserInfo(ctx);
        if (user != null) {
            return user.userId;
        } else{
            return -1;
        }
    }

    public final String getRawValue(String name) {
        return store.getRawValue(name);
    }

    public final String getRawText(String name) {
        return store.getRawText(name);
    }

    /**
     * Writes both language keys every time. The cached locale is only rebuilt when its language
     * differs, case ignored, from the new code.
     */
    public final Locale setLocale(String locale) {
        writeStringPref("UFT_WEROIGER2", locale);
        writeStringPref("langKey", locale);
        if (this.locale != null && this.locale.getLanguage().equalsIgnoreCase(locale)) {
            return this.locale;
        }
        this.locale = toLocale(locale);
        return this.locale;
    }

    /**
     * The steps run in order: unbind remotely, clear stale database data, remove the profile keys,
     * delete the user data folder, rebuild trip tables, then run follow-up tasks for a user with a
     * positive id. Errors from the remote step are logged and do not stop the rest.
     */
    public final boolean logout(Context ctx, Database db) {
        try {
            AppPreferences preferences = getInstance(ctx);
            org.json.JSONObject requestJson = new org.json.JSONObject();
            // With no stored endpoint, there is nothing to unbind, so an instance id is requested
            // and handed to FcmTokenUpdateListener instead.
            String endPoint = preferences.getString("UFT_WEROIGER", "");
            if (StringUtils.isEmpty(endPoint)) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new FcmTokenUpdateListener(preferences));
            } else {
                requestJson.put("address", endPoint);
                org.json.JSONObject headersJson = new org.json.JSONObject();
                UserProfile loggedInUser = preferences.loadUserInfo(ctx);
                // The header carries the token's UTF-8 bytes in Base64 after "Basic ".
                headersJson.put("Authorization", "Basic " +
                        Base64Utils.encode(loggedInUser.getAuthenticationToken(ctx).getBytes(StandardCharsets.UTF_8)));
                headersJson.put("Content-Type", "application/json");
                HttpUtils.requestWithParams("https://api.travelapp.example/v1/bindings/", requestJson, headersJson, false, "DELETE", ctx);
            }
        } catch (Throwable err) {
            try {
                AppUtils.logError(err, false);
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }

        GuideQueries.deleteStaleData(db);
        if (store != null) {
            // Loaded before the keys are removed, so the user id is still known for the check
            // below.
            final UserProfile logoutUser = loadUserInfo(ctx);
            store.removeAll(new String[]{"ZEMAIL", "ZIS_VALID_GROUPINFO",
                    "ZNAME", "ZSECRETKEY", "ZTYPE", "royalty", "ZIDSHARE", "ZWEBAPPLOGIN",
                    "ZWEBAPPPASSWORD", "ZWEBPAGE", "fmane", "lmane",
                    "logo", "logo2x", "toptenpoi", "KEY_HAS_NOTIF_SENDED",
                    "ZPHONE", "IS_O_M"});

            try {
                String path = StoragePaths.getInstance(ctx).userDataDir;
                File f = new File(path);
                StringUtils.deleteRecursively(f);
                if (db != null) {
                    TripQueries.clearAndRebuild(db);
                }
                JournalStore.isSupported();
            } catch (Exception error) {
                AppUtils.logError(error, false);
                // Returns before the cached profile is reset, so after a false result the old
                // profile stays in memory.
                return false;
            }

            try {
                // The follow-up tasks run only for a user with a positive id. They remove
                // "first_notif", start LogoutTask, and reset the language.
                if (logoutUser != null && logoutUser.userId > 0) {
                    getInstance(ctx).removeKey("first_notif");
                    new LogoutTask(ctx).execute();
                    updateLanguageAfterLogin(ctx, db);
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }

        // A fresh empty profile makes the next loadUserInfo reread the now-cleared store.
        userProfile = new UserProfile();
        return true;
    }

    /**
     * Asks the database for a language matching the current one. When the database is missing, the
     * lookup fails, or the result is empty, it uses "en". It then stores and caches the result and
     * requests a full sync only if the language changed.
     */
    public static void updateLanguageAfterLogin(final Context ctx, final Database db) {
        String langCode = null;
        if (db != null) {
            try {
                langCode = ColumnQuery.resolveLanguage(db,
                        normalizeLanguage(getLocale(ctx).getLanguage()));
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }

        if (StringUtils.isEmpty(langCode)) {
            langCode = "en";
        }
        AppPreferences pref = getInstance(ctx);
        // Kept before the locale is replaced; for example, a change from "fr" to "en" triggers a
        // full sync, and "en" to "en" does not.
        final String previousLang = pref.locale == null ? "" : pref.locale.getLanguage();
        pref.locale = toLocale(langCode);
        pref.writeStringPref("langKey", langCode);
        pref.writeStringPref("UFT_WEROIGER2", langCode);
        try {
            String newLang = getLocale(ctx).getLanguage();
            if (!StringUtils.isEmpty(newLang) && !newLang.equalsIgnoreCase(previousLang)) {
                SyncScheduler.requestFullSync(ctx);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Calls the five receivers' static methods in this order, each with the same context.
     */
    public static void registerReceivers(final Context ctx) {
        UserReviewReceiver.cancelReview(ctx);
        CheckingFlightReceiver.scheduleReminders(ctx);
        EventVisitReceiver.sendVisitBroadcast(ctx);
        NotificationReceiver.clearGeofences(ctx);
        CruiseReceiver.sendCruiseBroadcast(ctx);
    }

    /**
     * The four Norwegian codes become "no". Other text is returned as given, and null or empty
     * gives "en".
     */
    public static String normalizeLanguage(final String lang) {
        if (lang != null && lang.length() > 0) {
            boolean isNorwegian = "nn".equalsIgnoreCase(lang) || "nb_NO".equalsIgnoreCase(lang) || "no".equalsIgnoreCase(lang) || "nb".equalsIgnoreCase(lang);
            return isNorwegian ? "no" : lang;

        }
        return "en";
    }

    /**
     * Returns the cached locale as is, which may be null if none was set. If fetching the instance
     * throws, it falls back to English.
     */
    public static Locale getLocale(final Context ctx) {
        try {
           return getInstance(ctx).locale;
        } catch (Exception e) {
            try {
                return new Locale("en");
            } catch (Exception e1) {
                return new Locale("en");
            }
        }
    }

    public final void setBooleanPersistent(String key, boolean value) {
        store.putBoolean(key, value, true);
    }

    public final boolean getBooleanPersistent(String key) {
        return store.getBoolean(key, false, true);
    }


    /**
     * Checks the underlying SharedPreferences directly rather than going through the wrapper's
     * getters.
     */
    public final boolean containsKey(String key){
        return store.preferences.contains(key);
    }

    /**
     * Neither long accessor takes the wrapper's flag, so a long must be written and read through
     * this pair.
     */
    public final void setLong(String key, long value){
        store.putLong(key, value);
    }

    public final long getLong(String key, long value){
        return store.getLong(key, value);
    }

    /**
     * Creates the wrapper's editor on first use, then applies any pending changes asynchronously.
     */
    public final void commit(){
        com.android.vending.licensing.PreferenceObfuscator store = this.store;
        if (store.editor == null) {
            store.editor = store.preferences.edit();
        }
        store.editor.apply();
    }

    /**
     * Uses the flag-true writer, so it must be read with readIntPersistent.
     */
    public final void setShouldShareOnFb(final int value) {
        writeIntPersistent("sould_share_on_fb", value);
    }

    public final void removeKeyPersistent(String key) {
        store.remove(key, true);
    }

    /**
     * Version code stored for a guide by markVersion(ctx, sku); -1 when never stored.
     */
    public static int getGuideVersion(final Context ctx, final String sku) {
        return getInstance(ctx).readInt("app_version_code" + sku, -1);
    }

    /**
     * True when the app holds a single guide rather than a catalogue of guides.
     */
    public static boolean isSingleGuide(final Context ctx) {
        return getInstance(ctx).getBoolean("IS_SINGLE_GUIDE", false);
    }

    /**
     * Forgets the per-guide keys of a removed guide.
     */
    public static void clearGuide(final Context ctx, final String sku) {
        AppPreferences preferences = getInstance(ctx);
        preferences.removeKey("app_version_code" + sku);
        preferences.removeKeyPersistent("KY_DO_NOT_CHECK_WIKI_n" + sku);
    }

    /**
     * Forgets the stored map positions of the current guide.
     */
    public static void clearGuideData(final Context ctx, final Database db) {
        // Clears the zoom and position of view 2 and the start coordinates of the current guide;
        // the database argument is not used here.
        clearViewKeys(ctx);
        clearStartLatLon(ctx);
    }

    /**
     * Drops the cached instance, so the next getInstance reads the stored values again.
     */
    public static void reload(final Context ctx) {
        // With a null context, getInstance creates nothing, so the instance stays null until a
        // later call passes a context.
        instance = null;
        getInstance(ctx);
    }
}
