package com.velbevik.view.fragment.travel;

/**
 * A list page of the trips screen (coming or past trips).
 */
public interface TripFragmentContract {

    String getTripCategory();

    void reloadTrips();
}
