/*
 * Describes one city package: its full name, a short name taken after the last dot, localized
 * titles, and installed, available and free flags. The JSON constructor works out whether a free
 * period covers today. The four-argument constructor resolves the title for the current locale,
 * reads the install and availability flags from AppPreferences, and writes the map mode back
 * there. A title lookup tries the user's language, then English, then the short name.
 */
package com.velbevik.poi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.Date;

public final class PackageEntry {

    public String packageName;
    public String shortName;
    public String title;
    public JSONArray languages;
    private JSONObject titles;
    public boolean installed;
    public boolean available;
    public boolean free;
    public boolean expanded = false;
    public boolean hidden = false;
    public int rank = 4;

    public PackageEntry() {
    }

    public PackageEntry(String packageName, JSONObject city) {
        // With null JSON the entry stays blank, keeping its field defaults such as rank 4.
        if (city == null) return;
        this.packageName = packageName;
        // For "a.b.paris" the short name is "paris"; a name with no dot, or whose only dot is its
        // first character, is kept whole.
        int sep = packageName.lastIndexOf(".");
        if (sep > 0)
            this.shortName = packageName.substring(sep + 1);
        else
            this.shortName = packageName;
        this.free = isFreeNow(city);
        this.titles = city.optJSONObject("titles");
        languages = city.optJSONArray("languages");
    }

    public PackageEntry(String city, JSONObject details, int rank, Context cxt) {
        if (details == null) return;
        this.rank = rank;
        this.packageName = city;
        // A name without a dot gives lastIndexOf -1 and substring(0), so the whole name is kept
        // here too.
        this.shortName = city.substring(city.lastIndexOf(".") + 1);
        this.titles = details.optJSONObject("titles");
        this.title = this.getLocalizedTitle(cxt);
        this.installed = AppPreferences.isLocatePrivatePoi(city, cxt);
        // An installed package counts as available even when neither preference flag is set.
        this.available = AppPreferences.isListPoiAroundMe(city, cxt) || AppPreferences.isShowAccommodation(city, cxt) || this.installed;
        // Stores the full version's POI count under this package name; a missing
        // nb_pois_full_version gives 0.
        AppPreferences.setMapMode(StringUtils.nullToEmpty(packageName), details.optInt("nb_pois_full_version"), cxt);
    }

    public final String getLocalizedTitle(Context context) {
        return this.findTitle(AppPreferences.getLocale(context).getLanguage());
    }

    /**
     * A missing key makes optString return an empty string, which counts as not found, so "fr"
     * falls through to "en" and then to the fallback name. If titles was never set, the exception
     * is logged and the fallback name is returned.
     */
    private String findTitle(String locale) {
        try {
            String name = this.titles.optString(locale);
            if (StringUtils.isEmpty(name) == false) return name;
            name = this.titles.optString("en");
            return (StringUtils.isEmpty(name) == false) ? name : this.getFallbackName();
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return this.getFallbackName();
    }

    private String getFallbackName() {
        if (StringUtils.isEmpty(this.packageName)) return "";
        try {
            return this.packageName.substring(this.packageName.lastIndexOf(".") + 1);
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
            return "";
        }
    }

    /**
     * A free package is available even when no preference marks it as such.
     */
    public final boolean isAvailable() {
        return this.available || this.free;
    }

    /**
     * True only when the free flag is set and today, truncated to the start of day, lies from the
     * start date through the end date inclusive: a start on day 10 and an end on day 12 make days
     * 10, 11 and 12 free, while day 13 returns false. Any exception is logged and gives false.
     */
    private static boolean isFreeNow(JSONObject city) {
        try {
            if (city != null && city.optBoolean("free")) {
                Date now = TimeUtils.startOfDay(new Date());
                Date startDate = TimeUtils.startOfDay(new Date(TimeUtils.toMillis(city.optInt("free_start_date"))));
                if (now.before(startDate)) return false;
                Date endDate = TimeUtils.startOfDay(new Date(TimeUtils.toMillis(city.optInt("free_end_date"))));
                return now.after(endDate) == false;
            }
            return false;
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return false;
    }

    /**
     * Two entries are equal when their short names match ignoring case, so "a.b.Paris" and
     * "c.paris" compare equal.
     */
    public final boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof PackageEntry)
            return ((PackageEntry) obj).shortName.equalsIgnoreCase(this.shortName);
        return super.equals(obj);
    }
}
