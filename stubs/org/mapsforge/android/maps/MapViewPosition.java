/*
 * Stand-in for MapViewPosition of the app's mapsforge fork, which no registry serves.
 * The app used a customised fork of mapsforge 0.3. Plain stand-in: no map is drawn; it keeps the
 * centre and zoom the app sets and reads.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

/** The centre and zoom level of a map view. */
public class MapViewPosition {
    private GeoPoint center = new GeoPoint();
    private byte zoomLevel;

    public synchronized GeoPoint getCenter() {
        return center;
    }

    public synchronized void setCenter(GeoPoint center) {
        this.center = center;
    }

    public synchronized void setCenter(double latitude, double longitude) {
        this.center = new GeoPoint(latitude, longitude);
    }

    public synchronized byte getZoomLevel() {
        return zoomLevel;
    }

    public synchronized void setZoomLevel(byte zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
}
