/*
 * Forwards a tap to FlightInfoDialog.showFlightExtras with the owning dialog and the flight JSON
 * given at construction.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import org.json.JSONObject;

final class FlightDetailClickListener implements View.OnClickListener {
    private final FlightInfoDialog owner;
    private final JSONObject flight;

    public FlightDetailClickListener(final FlightInfoDialog owner,
        final JSONObject flight) {
        super();

        this.owner = owner;
        this.flight = flight;
    }

    @Override
    public final void onClick(View view) {
        FlightInfoDialog.showFlightExtras(owner, flight);
    }
}
