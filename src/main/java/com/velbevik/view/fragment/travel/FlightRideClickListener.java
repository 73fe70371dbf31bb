/*
 * Forwards a tap to FlightInfoDialog.openAirlineLink with the owning dialog, a name, the flight
 * JSON and a context, all fixed at construction. The listener adds no logic of its own.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

final class FlightRideClickListener implements View.OnClickListener {
    private final FlightInfoDialog owner;
    private final String name;
    private final JSONObject flight;
    private final Context context;

    public FlightRideClickListener(final FlightInfoDialog owner,
                                   final String name,
                                   final JSONObject flight,
                                   final Context context) {
        super();

        this.owner = owner;
        this.name = name;
        this.flight = flight;
        this.context = context;
    }

    @Override
    public final void onClick(final View v) {
        FlightInfoDialog.openAirlineLink(owner, name, flight, context);
    }
}
