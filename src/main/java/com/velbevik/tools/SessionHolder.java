package com.velbevik.tools;

/**
 * Marker of the offline map session; the map SDK keeps the session itself.
 */
public enum SessionHolder {
    INSTANCE
}
