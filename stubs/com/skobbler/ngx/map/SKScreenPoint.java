/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKScreenPoint, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.map;

public class SKScreenPoint {
    private float x;
    private float y;

    public SKScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
