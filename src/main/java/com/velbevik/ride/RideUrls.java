/*
 * Builds a ride request link from pickup and destination coordinates. Locale.US keeps a dot as the
 * decimal separator, and %f writes six decimals, so a latitude of 45.5 appears as 45.500000.
 */
package com.velbevik.ride;

import android.location.Location;

import java.util.Locale;

/**
 * Lyft URL builder.
 */
public final class RideUrls {

    public static String buildLyftUrl(Location pickup, Location destination) {
        return String.format(Locale.US,
                "https://lyft.com/ride?id=lyft"
                        + "&pickup[latitude]=%f&pickup[longitude]=%f"
                        + "&destination[latitude]=%f&destination[longitude]=%f",
                pickup.getLatitude(), pickup.getLongitude(),
                destination.getLatitude(), destination.getLongitude());
    }
}
