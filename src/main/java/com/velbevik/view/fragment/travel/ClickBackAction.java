package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Calls TransportDetailFragment.requestRouteLocation on click and takes no other arguments.
 */
final class ClickBackAction implements View.OnClickListener
{
    private final TransportDetailFragment owner;

    public ClickBackAction(TransportDetailFragment transportDetailFragment)
    {
        this.owner = transportDetailFragment;
    }

    @Override
    public final void onClick(View view)
    {
        TransportDetailFragment.requestRouteLocation(this.owner);
    }
}
