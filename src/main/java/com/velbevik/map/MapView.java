package com.velbevik.map;

import android.content.Context;
import android.location.Location;

/**
 * A map drawn by one of the map engines (Skobbler, Google Maps), as the map fragments see it.
 */
public interface MapView {

    Context getContext();

    /**
     * Moves the map so that the location is in its centre, at the given zoom level.
     */
    void centerOn(Location location, byte zoomLevel);

    byte getZoomLevel();

    /**
     * The point in the middle of the map, or null while the map has no position.
     */
    org.mapsforge.core.GeoPoint getCenter();
}
