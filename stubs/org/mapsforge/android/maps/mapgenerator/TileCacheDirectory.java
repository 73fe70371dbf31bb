/*
 * Stand-in for the tile-cache folder helper of the app's mapsforge fork (org.mapsforge.android.maps.b.a_2), which no registry serves.
 * The app used a customised fork of mapsforge 0.3; only the members the app calls are here.
 */
package org.mapsforge.android.maps.mapgenerator;

import android.content.Context;

import java.io.File;

public final class TileCacheDirectory {
    private TileCacheDirectory() {
    }

    /** The folder the map renderer keeps its tile cache in. */
    public static File getCacheDirectory(Context context) {
        return new File(context.getCacheDir(), "mapsforge");
    }
}
