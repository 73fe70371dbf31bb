package com.velbevik.util;

import android.util.Patterns;

/**
 * Website addresses as the detail screens show and open them.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** Trimmed, with "http://" put in front when the address has no scheme; "" for null. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.length() > 0 && !url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }

    /** The address without its scheme, a leading "www." and a trailing slash. */
    public static String getDisplayUrl(String url) {
        if (url == null) {
            return "";
        }
        String display = url.trim();
        int scheme = display.indexOf("://");
        if (scheme >= 0) {
            display = display.substring(scheme + 3);
        }
        if (display.regionMatches(true, 0, "www.", 0, 4)) {
            display = display.substring(4);
        }
        if (display.endsWith("/")) {
            display = display.substring(0, display.length() - 1);
        }
        return display;
    }

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }
}
