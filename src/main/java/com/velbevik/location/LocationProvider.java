package com.velbevik.location;

import android.location.Location;

/**
 * The last position the location service received, shared with the screens.
 */
public final class LocationProvider {

    private static final LocationProvider INSTANCE = new LocationProvider();

    private Location lastLocation;

    private LocationProvider() {
    }

    public static LocationProvider getInstance() {
        return INSTANCE;
    }

    /** The last known position, null before any fix. */
    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public synchronized void setLocation(Location location) {
        lastLocation = location;
    }
}
