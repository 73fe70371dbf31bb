package com.velbevik.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.Itinerary;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the app and the current guide, read once from the "AppSettings" shared preferences
 * and kept in one instance, with caches of values computed from them. {@link #reset()} drops the
 * instance so the next {@link #getInstance(Context)} reads everything again.
 */
public final class AppSettings {

    private static final String PREFS = "AppSettings";

    private static AppSettings instance;
    private static Context appContext;

    // feature switches of the current guide
    public boolean cityAreaEnabled;
    public boolean accommodationEnabled;
    public boolean hotelsEnabled;
    public boolean startingPointEnabled;
    public boolean tripGeniusEnabled;
    public boolean mapSearchEnabled;
    public boolean metroEnabled;
    public boolean showTransportInfo;
    public boolean restrictedMode;
    public boolean compactView;
    public boolean dateUpdatesFilterActive;
    public boolean mapMode;
    public boolean metricDistance;

    // distances in metres
    public float geofenceRadius;
    public int searchRadius;
    public int nearbyRadius;

    // caches, rebuilt on demand by their users
    public NumberFormat currencyFormat;
    public NumberFormat noDecimalFormat;
    public CurrencyRate cachedSelectedCurrency;
    public CurrencyRate cachedLocaleCurrency;
    public String mainCityCache;
    public String cachedCity;
    public String cachedRegion;
    public String cachedCountry;
    public Map<String, String> currencyRateCache;
    public Map<String, String> currencyFormatCache;
    public Map<String, String> currencySymbolCache;
    public Map<String, String> languageCache;
    public Map<String, String> translationCache;
    public Map<String, String> labelCache;
    public final HashMap<Integer, Itinerary> subjectConfigs = new HashMap<>();

    private static boolean tablet;

    private AppSettings(Context context) {
        refresh(context);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (instance == null && appContext != null) {
            instance = new AppSettings(appContext);
        }
        return instance;
    }

    /** The instance, loaded with the context last seen; null before any context was given. */
    public static AppSettings getInstance() {
        return getInstance(null);
    }

    /** Drops the instance and its caches; the next getInstance reads the settings again. */
    public static synchronized void reset() {
        instance = null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads every setting again and empties the caches. */
    public void refresh(Context context) {
        final SharedPreferences prefs = prefs(context);
        cityAreaEnabled = prefs.getBoolean("city_area_enabled", true);
        accommodationEnabled = prefs.getBoolean("accommodation_enabled", true);
        hotelsEnabled = prefs.getBoolean("hotels_enabled", false);
        startingPointEnabled = prefs.getBoolean("starting_point_enabled", true);
        tripGeniusEnabled = prefs.getBoolean("trip_genius_enabled", false);
        mapSearchEnabled = prefs.getBoolean("map_search_enabled", true);
        metroEnabled = prefs.getBoolean("metro_enabled", true);
        showTransportInfo = prefs.getBoolean("show_transport_info", true);
        restrictedMode = prefs.getBoolean("restricted_mode", false);
        compactView = prefs.getBoolean("compact_view", false);
        dateUpdatesFilterActive = prefs.getBoolean("date_updates_filter", false);
        mapMode = prefs.getBoolean("map_mode", false);
        metricDistance = AppPreferences.isMetricDistance(context);
        geofenceRadius = prefs.getFloat("geofence_radius", 200f);
        searchRadius = prefs.getInt("search_radius", 500);
        nearbyRadius = prefs.getInt("nearby_radius", 1000);
        tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        currencyFormat = null;
        noDecimalFormat = null;
        cachedSelectedCurrency = null;
        cachedLocaleCurrency = null;
        mainCityCache = null;
        cachedCity = null;
        cachedRegion = null;
        cachedCountry = null;
        currencyRateCache = null;
        currencyFormatCache = null;
        currencySymbolCache = null;
        languageCache = null;
        translationCache = null;
        labelCache = null;
        subjectConfigs.clear();
    }

    /** True on a screen of at least 600dp, as seen when the settings were last loaded. */
    public static boolean isTablet() {
        return tablet;
    }

    public static boolean isJournalsListEnabled() {
        return appContext != null && prefs(appContext).getBoolean("journals_list_enabled", false);
    }

    /** Stores the main voyage's offline flag and returns it. */
    public static boolean saveOfflineMode(boolean offline) {
        if (appContext != null) {
            prefs(appContext).edit().putBoolean("offline_mode", offline).apply();
        }
        return offline;
    }

    /** Next id for locally created items: 1, 2, 3... kept across launches. */
    public static synchronized int nextId() {
        if (appContext == null) {
            return 1;
        }
        final SharedPreferences prefs = prefs(appContext);
        final int id = prefs.getInt("next_id", 1);
        prefs.edit().putInt("next_id", id + 1).apply();
        return id;
    }
}
