package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * No-argument listener; each click calls AirportServicesTask.openLyft on the owner.
 */
final class ActionClickFifth implements View.OnClickListener
{
    private final AirportServicesTask owner;

    public ActionClickFifth(AirportServicesTask owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        AirportServicesTask.openLyft(this.owner);
    }
}
