package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Passes the position fixed at construction to FlightInfoDialog.access$6600, not the view's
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
        FlightInfoDialog.access$6600(this.owner, this.position);
    }
}
