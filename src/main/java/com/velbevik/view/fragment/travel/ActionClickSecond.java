package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Argument-less click listener forwarding to FlightInfoDialog.openLumoSite; the clicked view is
 * ignored.
 */
final class ActionClickSecond implements View.OnClickListener
{
    private final FlightInfoDialog owner;

    public ActionClickSecond(FlightInfoDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.openLumoSite(this.owner);
    }
}
