package com.velbevik.mode;

/**
 * Where the route search was opened from: the trip or a point of interest's detail.
 */
public enum SearchMode {
    TRIP,
    POI_DETAIL
}
