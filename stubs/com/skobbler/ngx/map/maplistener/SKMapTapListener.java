/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapTapListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKScreenPoint;

public interface SKMapTapListener {
    void onSingleTap(SKScreenPoint point);
    void onDoubleTap(SKScreenPoint point);
    void onLongPress(SKScreenPoint point);
    void onRotateMap();
    void onMapRotated(float angle);
    void onMapTilted(float angle);
}
