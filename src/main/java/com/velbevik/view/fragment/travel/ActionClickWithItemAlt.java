package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Like ActionClickWithItem, but forwards the captured trip to FlightInfoDialog.access$6700
 * instead.
 */
final class ActionClickWithItemAlt implements View.OnClickListener
{
    private final FlightInfoDialog owner;
    private final org.a.c_2 trip;

    public ActionClickWithItemAlt(FlightInfoDialog owner, org.a.c_2 trip)
    {
        this.owner = owner;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.access$6700(this.owner, this.trip);
    }
}
