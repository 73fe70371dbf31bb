/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapActionListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map.maplistener;

import com.skobbler.ngx.map.SKScreenPoint;

public interface SKMapActionListener {
    void onMapActionDown(SKScreenPoint point);
    void onMapActionUp(SKScreenPoint point);
}
