/*
 * Map point that starts at a GateGuide's coordinates and keeps the gate's name and highlight
 * state; setLocation can later move it to a device Location without touching those two fields.
 */
package com.velbevik.poi;

import android.location.Location;

import com.velbevik.osm.model.GateGuide;

import org.mapsforge.core.GeoPoint;

public final class OsmLocation extends GeoPoint {

    public String name;
    public boolean highlighted;

    public OsmLocation(GateGuide gate) {
        super(gate.getLatitude(), gate.getLongitude());
        this.name = gate.name;
        this.highlighted = gate.highlighted;
    }

    public final void setLocation(Location location) {
        // A null location leaves the current coordinates unchanged.
        if (location == null) return;
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }
}
