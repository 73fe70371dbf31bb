/*
 * Click listener for an airport-services screen. It keeps only its owning task and, on each click,
 * hands that task to the static route-location request.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * No-argument listener; each click calls AirportServicesTask.requestRouteLocation on the owner.
 */
final class ActionClickFourth implements View.OnClickListener
{
    private final AirportServicesTask owner;

    public ActionClickFourth(AirportServicesTask owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view)
    {
        AirportServicesTask.requestRouteLocation(this.owner);
    }
}
