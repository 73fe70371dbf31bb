package com.velbevik.view.map;

/**
 * Values shared by the browse maps.
 */
final class MapConstants {

    /**
     * No trip given: the visit goes to the main trip.
     */
    static final int NOT_SET = -1;

    /**
     * Day offset of a draft visit, placed before the first day of the trip.
     */
    static final int DRAFT_DAY_OFFSET = -1;

    private MapConstants() {
    }
}
