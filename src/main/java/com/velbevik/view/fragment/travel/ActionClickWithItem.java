package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Passes the trip captured at construction to FlightInfoDialog.editFlight on each click.
 */
final class ActionClickWithItem implements View.OnClickListener
{
    private final FlightInfoDialog owner;
    private final org.json.JSONObject trip;

    public ActionClickWithItem(FlightInfoDialog owner, org.json.JSONObject trip)
    {
        this.owner = owner;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.editFlight(this.owner, this.trip);
    }
}
