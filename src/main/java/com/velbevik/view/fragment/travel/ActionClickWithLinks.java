package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.travel.state.TravelState;

/**
 * Passes the captured TravelState and trip to AirportGuideTask.openGroundTransportation; the clicked view
 * itself is not used.
 */
final class ActionClickWithLinks implements View.OnClickListener
{
    private final AirportGuideTask owner;
    private final TravelState link;
    private final org.json.JSONObject trip;

    public ActionClickWithLinks(AirportGuideTask owner, TravelState travelState, org.json.JSONObject trip)
    {
        this.owner = owner;
        this.link = travelState;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        AirportGuideTask.openGroundTransportation(this.owner, this.link, this.trip);
    }
}
