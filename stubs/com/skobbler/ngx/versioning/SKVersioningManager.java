/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKVersioningManager, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.versioning;

public class SKVersioningManager {
    private static final SKVersioningManager INSTANCE = new SKVersioningManager();

    private SKMapVersioningListener listener;

    public static SKVersioningManager getInstance() {
        return INSTANCE;
    }

    public void setMapUpdateListener(SKMapVersioningListener listener) {
        this.listener = listener;
    }
}
