package com.velbevik.model;

/**
 * What the guide browser is opened for: browsing the guide, the favourites list, picking points
 * of interest to add to the trip (from the guide or from the favourites), or picking the
 * accommodation (by hand or for the trip genius).
 */
public enum BrowseSubject {
    GUIDE,
    FAVORITE_LIST,
    ADD_TO_MY_TRIP,
    ADD_TO_MY_TRIP_FROM_FAVORITE,
    ACCOMODATION,
    ACCOMODATION_GENIUS
}
