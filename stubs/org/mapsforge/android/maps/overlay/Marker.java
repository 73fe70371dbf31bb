/*
 * Stand-in for the overlay marker of the app's mapsforge fork (org.mapsforge.android.maps.c.g), which no registry serves.
 * The app used a customised fork of mapsforge 0.3; only the members the app calls are here.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.core.GeoPoint;

/** A drawable placed at a point on the map. */
public class Marker {
    private GeoPoint geoPoint;
    private Drawable drawable;

    public Marker(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
