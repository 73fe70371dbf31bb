package com.velbevik.mode;

/**
 * What the map screen is opened for; code is the value stored in the preferences.
 */
public enum MapMode {
    EXPLORATION(0),
    ROUTAGE(1),
    STREETS(2),
    LOCATE_POI(3),
    LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME(4);

    public final int code;

    MapMode(int code) {
        this.code = code;
    }

    /** The mode stored under code; EXPLORATION for an unknown code. */
    public static MapMode fromCode(int code) {
        for (MapMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return EXPLORATION;
    }
}
