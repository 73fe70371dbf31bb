/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKPolyline, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

public class SKPolyline {
    private int identifier;
    private List<SKCoordinate> nodes;

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public List<SKCoordinate> getNodes() {
        return nodes;
    }

    public void setNodes(List<SKCoordinate> nodes) {
        this.nodes = nodes;
    }
}
