package com.velbevik.geo;

/**
 * Coordinate checks.
 */
public final class GeoUtils {

    private GeoUtils() {
    }

    /**
     * True for a real position: latitude within ±90, longitude within ±180, and not the 0/0 of an
     * unset pair. The -500 the app stores for "no location" is out of range and fails.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
                && !(latitude == 0.0 && longitude == 0.0);
    }
}
