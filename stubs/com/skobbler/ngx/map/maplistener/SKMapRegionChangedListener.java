/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapRegionChangedListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKCoordinateRegion;

public interface SKMapRegionChangedListener {
    void onMapRegionChangeStarted(SKCoordinateRegion region);
    void onMapRegionChanged(SKCoordinateRegion region);
    void onMapRegionChangeEnded(SKCoordinateRegion region);
}
