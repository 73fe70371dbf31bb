package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.travel.state.TravelState;

/**
 * Passes the captured TravelState and trip to AirportGuideTask.access$4900; the clicked view
 * itself is not used.
 */
final class ActionClickWithLinks implements View.OnClickListener
{
    private final AirportGuideTask owner;
    private final TravelState link;
    private final org.a.c_2 trip;

    public ActionClickWithLinks(AirportGuideTask owner, TravelState travelState, org.a.c_2 trip)
    {
        this.owner = owner;
        this.link = travelState;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        AirportGuideTask.access$4900(this.owner, this.link, this.trip);
    }
}
