/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapsInitializationListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx;

public interface SKMapsInitializationListener {
    void onLibraryInitialized(boolean isSuccess);
}
