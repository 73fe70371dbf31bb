package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards the captured name and trip to TravelLinksFragmentPart.access$4900 on each click.
 */
final class ClickWithLinkAndDetails implements View.OnClickListener
{
    private final TravelLinksFragmentPart owner;
    private final String name;
    private final org.a.c_2 trip;

    public ClickWithLinkAndDetails(TravelLinksFragmentPart travelLinksFragmentPart, String name, org.a.c_2 trip)
    {
        this.owner = travelLinksFragmentPart;
        this.name = name;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        TravelLinksFragmentPart.access$4900(this.owner, this.name, this.trip);
    }
}
