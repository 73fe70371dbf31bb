/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKPackage, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.packages;

public class SKPackage {
    private String name;

    public String getName() {
        return name;
    }
}
