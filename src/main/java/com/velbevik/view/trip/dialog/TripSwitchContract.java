package com.velbevik.view.trip.dialog;

/**
 * Links the day pages and dialogs of the itinerary reorder screen to their host.
 */
public final class TripSwitchContract {

    private TripSwitchContract() {
    }

    public interface Listener {

        void onRefreshRequested();

        void onItineraryReload();

        void onItemRemoved();

        void onDaySelected(int day);
    }
}
