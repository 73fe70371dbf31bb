/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapSurfaceCreatedListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKMapViewHolder;

public interface SKMapSurfaceCreatedListener {
    void onSurfaceCreated(SKMapViewHolder holder);
}
