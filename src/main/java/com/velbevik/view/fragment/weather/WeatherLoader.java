package com.velbevik.view.fragment.weather;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.image.HttpDownloader;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

import okhttp3.Request;

/**
 * Loads the weather forecast of a place from the weather service (JSON) and keeps it in the file
 * name_weather_language, the file OfflineStorageUtils looks for when it checks a guide. The place is the
 * location when one is given, otherwise the guide whose sku is the name (by its name), or the name itself
 * (a city). Offline, or when the service gives nothing, the kept file is read.
 */
public final class WeatherLoader {

    /** Forecast service: place (a name or "latitude,longitude") and language. */
    private static final String FORECAST_URL = "https://wttr.in/%s?format=j1&lang=%s";

    private WeatherLoader() {
    }

    /**
     * @return the forecast, or null when neither the service nor the kept file gives one
     */
    public static JSONObject load(Location location, Database db, String name, Context context) {
        if (location == null && StringUtils.isBlank(name)) {
            return null;
        }
        String lang = AppPreferences.getInstance(context).locale.getLanguage();
        // Arabic uses the English file, as in OfflineStorageUtils.
        if ("ar".equalsIgnoreCase(lang)) {
            lang = "en";
        }
        String file = StringUtils.isBlank(name) ? null : StoragePaths.getInstance(context).getFilePath(name + "_weather_" + lang);
        if (AppUtils.isNetworkConnected(context)) {
            try {
                String place = location != null ? location.getLatitude() + "," + location.getLongitude()
                        : StringUtils.defaultIfBlank(GuideQueries.getGuideNameBySku(db, name), name);
                Request request = new Request.Builder().url(String.format(Locale.US, FORECAST_URL, Uri.encode(place, ","), lang)).build();
                String body = HttpDownloader.readBody(HttpDownloader.getClient().newCall(request).execute());
                if (body != null) {
                    JSONObject forecast = new JSONObject(body);
                    if (file != null) {
                        StringUtils.writeFile(file, body);
                    }
                    return forecast;
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        try {
            if (file != null && new File(file).exists()) {
                return new JSONObject(StringUtils.readFile(file));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }
}
