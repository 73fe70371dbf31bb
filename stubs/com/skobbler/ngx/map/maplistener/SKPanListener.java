/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKPanListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map.maplistener;

public interface SKPanListener {
    void onActionPan();
}
