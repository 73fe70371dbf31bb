/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKCompassListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map.maplistener;

public interface SKCompassListener {
    void onCompassSelected();
}
