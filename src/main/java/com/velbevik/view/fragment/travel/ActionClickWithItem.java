package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Passes the trip captured at construction to FlightInfoDialog.access$6300 on each click.
 */
final class ActionClickWithItem implements View.OnClickListener
{
    private final FlightInfoDialog owner;
    private final org.a.c_2 trip;

    public ActionClickWithItem(FlightInfoDialog owner, org.a.c_2 trip)
    {
        this.owner = owner;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.access$6300(this.owner, this.trip);
    }
}
