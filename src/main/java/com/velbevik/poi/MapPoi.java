package com.velbevik.poi;

import org.mapsforge.core.GeoPoint;

/**
 * A point of interest as the map knows it: its id, name and position.
 */
public class MapPoi extends GeoPoint {
    public int id;
    public String name;
}
