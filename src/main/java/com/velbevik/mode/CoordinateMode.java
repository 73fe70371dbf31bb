package com.velbevik.mode;

/**
 * Why a position is picked on the map: adding or moving a place, placing a picture, or choosing
 * the end of a route from the trip or from a point of interest's detail.
 */
public enum CoordinateMode {
    ADD_A_PLACE,
    MODIFY_A_PLACE,
    LOCATION_ON_PICTURE,
    FOR_ROUTAGE_TRIP,
    FOR_ROUTAGE_POI_DETAIL
}
