/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMaps, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx;

import android.content.Context;

public class SKMaps {
    private static final SKMaps INSTANCE = new SKMaps();

    /** Map data from the network. */
    public static final byte CONNECTIVITY_MODE_ONLINE = 0;
    /** Map data from the installed map packages only. */
    public static final byte CONNECTIVITY_MODE_OFFLINE = 1;

    private boolean initialized;
    private byte connectivityMode = CONNECTIVITY_MODE_ONLINE;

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

    public void setConnectivityMode(byte mode) {
        connectivityMode = mode;
    }
}
