package com.velbevik.view.fragment.poi.detail;

import android.os.AsyncTask;

import com.velbevik.poi.Trip;

/**
 * Trip work started from the POI page.
 */
final class PoiTripTasks {

    private PoiTripTasks() {
    }

    /**
     * A POI was added to the itinerary with its dates: the cached main trip is dropped, so the
     * next reads see the new visits.
     */
    static final class ItineraryAddTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Trip.clearCache();
            return null;
        }
    }
}
