package com.velbevik.view.map;

/**
 * Values shared by the browse maps.
 */
final class MapConstants {

    /**
     * Day offset of a draft visit, placed before the first day of the trip.
     */
    static final int DRAFT_DAY_OFFSET = -1;

    private MapConstants() {
    }
}
