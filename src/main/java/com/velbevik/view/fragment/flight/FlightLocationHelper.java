package com.velbevik.view.fragment.flight;

/**
 * Keeps a flight page up to date with its departure city and its stored flight.
 */
public final class FlightLocationHelper {

    private FlightLocationHelper() {
    }

    public interface LocationListener {

        void onCityChanged(String departureCity);

        void onFlightUpdated();
    }
}
