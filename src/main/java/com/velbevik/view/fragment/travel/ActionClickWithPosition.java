package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Passes the position fixed at construction to FlightInfoDialog.openNextFlight, not the view's
 * current position.
 */
final class ActionClickWithPosition implements View.OnClickListener
{
    private final FlightInfoDialog owner;
    private final int position;

    public ActionClickWithPosition(FlightInfoDialog owner, int position)
    {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.openNextFlight(this.owner, this.position);
    }
}
