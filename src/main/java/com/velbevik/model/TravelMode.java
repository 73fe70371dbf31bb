package com.velbevik.model;

/**
 * How a step of a route is travelled: on foot along streets, or by public transport between
 * stations.
 */
public enum TravelMode {
    WALK,
    TRANSIT
}
