package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards the captured name and trip to TransportDetailFragment.access$5100 on each click.
 */
final class ClickWithLinkAndItem implements View.OnClickListener
{
    private final TransportDetailFragment owner;
    private final String name;
    private final org.a.c_2 trip;

    public ClickWithLinkAndItem(TransportDetailFragment transportDetailFragment, String name, org.a.c_2 trip)
    {
        this.owner = transportDetailFragment;
        this.name = name;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        TransportDetailFragment.access$5100(this.owner, this.name, this.trip);
    }
}
