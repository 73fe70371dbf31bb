/*
 * Running it passes the activity given at construction to the static generateItinerary of
 * TripGeniusActivity; it holds no other state.
 */
package com.velbevik.view.trip;

/**
 * Generates the itinerary off the main thread.
 */
final class GenerateItineraryRunnable implements Runnable {

    private final TripGeniusActivity activity;

    GenerateItineraryRunnable(TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        TripGeniusActivity.generateItinerary(activity);
    }
}
