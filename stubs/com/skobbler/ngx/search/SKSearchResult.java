/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKSearchResult, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

public class SKSearchResult {
    private long id;
    private SKCoordinate location;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }
}
