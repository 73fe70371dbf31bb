package com.velbevik.poi;

import com.skobbler.ngx.map.SKAnnotation;

/**
 * A marker the app puts on the map (a POI, a city area, a cruise stop), with the state the map
 * loader keeps while it works out which markers to add and which to take off. Markers with the
 * same id are the same marker.
 */
public class MapAnnotation extends SKAnnotation {

    /** Drawn with the plain marker, not the subject's one. */
    public boolean isDefaultMarker;
    /** The marker of a city area (shown at low zoom only). */
    public boolean isCityArea;
    /** To be removed from the map rather than added. */
    public boolean markedForRemoval;

    public MapAnnotation(int uniqueID) {
        super(uniqueID);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SKAnnotation && ((SKAnnotation) o).getUniqueID() == getUniqueID();
    }

    @Override
    public int hashCode() {
        return getUniqueID();
    }
}
