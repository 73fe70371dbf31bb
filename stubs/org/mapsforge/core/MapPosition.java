/*
 * Stand-in for the map position of the app's mapsforge fork (org.mapsforge.a.a.b_2), which no registry serves.
 * The app used a customised fork of mapsforge 0.3; only the members the app calls are here.
 */
package org.mapsforge.core;

/** A map centre and zoom level. */
public class MapPosition {
    public final GeoPoint geoPoint;
    public final byte zoomLevel;

    public MapPosition(GeoPoint geoPoint, byte zoomLevel) {
        this.geoPoint = geoPoint;
        this.zoomLevel = zoomLevel;
    }
}
