/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMaps, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {
    private static final SKMaps INSTANCE = new SKMaps();

    private boolean initialized;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    /** The stand-in has no map data to load, so initialisation succeeds at once. */
    public void initializeSKMaps(Context context, SKMapsInitializationListener listener) {
        initialized = true;
        if (listener != null) {
            listener.onLibraryInitialized(true);
        }
    }

    public boolean isSKMapsInitialized() {
        return initialized;
    }
}
