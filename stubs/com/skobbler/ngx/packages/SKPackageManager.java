/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKPackageManager, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.packages;

public class SKPackageManager {
    private static final SKPackageManager INSTANCE = new SKPackageManager();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    /** No offline map package is ever installed by the stand-in. */
    public SKPackage[] getInstalledPackages() {
        return new SKPackage[0];
    }
}
