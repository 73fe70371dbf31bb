package com.velbevik.view.fragment.airport;

import java.util.Locale;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.articles.ArticleListDialog;

/**
 * Opens the airport guide of a flight's airport once it is downloaded and selected.
 */
public final class FlightFragmentLauncher {

    private FlightFragmentLauncher() {
    }

    /**
     * The guide of the airport is named after its lower-cased IATA code plus "_airport". The
     * flight status, gate, time, terminal and direction describe where the traveller heads in it.
     */
    public static void launchFlight(FragmentManager fm, String airportIata, String status, String gate, String time,
                                    String gateOrDeparture, String terminal, boolean isArrival, int position) {
        ArticleListDialog.show(fm, airportIata.toLowerCase(Locale.ROOT) + "_airport");
    }
}
