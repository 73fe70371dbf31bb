package com.velbevik.view.fragment.map.google;

/**
 * Reads numbers from map arguments and saved values, with a fallback for missing or bad ones.
 */
final class ArgumentUtils {

    private ArgumentUtils() {
    }

    static int toInt(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static float toFloat(String value, float defaultValue) {
        try {
            return value == null ? defaultValue : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
