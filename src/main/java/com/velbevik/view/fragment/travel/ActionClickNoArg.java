package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Click listener that forwards to FlightInfoDialog.openRoute with no extra arguments.
 */
final class ActionClickNoArg implements View.OnClickListener
{
    private final FlightInfoDialog owner;

    public ActionClickNoArg(FlightInfoDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.openRoute(this.owner);
    }
}
