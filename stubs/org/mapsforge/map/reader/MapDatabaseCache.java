/*
 * Stand-in for the map-file cache singleton of the app's mapsforge fork (org.mapsforge.b.a.a_2), which no registry serves.
 * The app used a customised fork of mapsforge 0.3; only the members the app calls are here.
 */
package org.mapsforge.map.reader;

/** Holds what the map reader has cached; the stand-in reads no map file, so only the flag is kept. */
public final class MapDatabaseCache {
    private static final MapDatabaseCache INSTANCE = new MapDatabaseCache();

    private boolean cleared;

    private MapDatabaseCache() {
    }

    public static MapDatabaseCache getInstance() {
        return INSTANCE;
    }

    public void clear(boolean cleared) {
        this.cleared = cleared;
    }
}
