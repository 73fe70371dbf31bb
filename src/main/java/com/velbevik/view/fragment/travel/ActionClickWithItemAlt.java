/*
 * Share-button listener for the flight dialog. The trip object given to the constructor is stored
 * by reference and handed, with the dialog, to its static share method on click.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Like ActionClickWithItem, but forwards the captured trip to FlightInfoDialog.shareFlight
 * instead.
 */
final class ActionClickWithItemAlt implements View.OnClickListener
{
    private final FlightInfoDialog owner;
    private final org.json.JSONObject trip;

    public ActionClickWithItemAlt(FlightInfoDialog owner, org.json.JSONObject trip)
    {
        this.owner = owner;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.shareFlight(this.owner, this.trip);
    }
}
