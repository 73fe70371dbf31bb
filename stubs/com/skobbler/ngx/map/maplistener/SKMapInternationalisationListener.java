/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapInternationalisationListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map.maplistener;

public interface SKMapInternationalisationListener {
    void onInternationalisationCalled(int result);
}
