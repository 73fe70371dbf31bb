package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards the captured name and trip to TravelLinksFragmentPart.requestRide on each click.
 */
final class ClickWithLinkAndDetails implements View.OnClickListener
{
    private final TravelLinksFragmentPart owner;
    private final String name;
    private final org.json.JSONObject trip;

    public ClickWithLinkAndDetails(TravelLinksFragmentPart travelLinksFragmentPart, String name, org.json.JSONObject trip)
    {
        this.owner = travelLinksFragmentPart;
        this.name = name;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        TravelLinksFragmentPart.requestRide(this.owner, this.name, this.trip);
    }
}
