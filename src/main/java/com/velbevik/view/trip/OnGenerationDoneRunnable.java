package com.velbevik.view.trip;

/**
 * Runs on the UI thread once the itinerary generation has ended.
 */
final class OnGenerationDoneRunnable implements Runnable {

    private final TripGeniusActivity activity;

    OnGenerationDoneRunnable(TripGeniusActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        TripGeniusActivity.onItineraryGenerated(activity);
    }
}
