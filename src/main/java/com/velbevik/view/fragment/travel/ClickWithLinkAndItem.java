package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Forwards the captured name and trip to TransportDetailFragment.editTransport on each click.
 */
final class ClickWithLinkAndItem implements View.OnClickListener
{
    private final TransportDetailFragment owner;
    private final String name;
    private final org.json.JSONObject trip;

    public ClickWithLinkAndItem(TransportDetailFragment transportDetailFragment, String name, org.json.JSONObject trip)
    {
        this.owner = transportDetailFragment;
        this.name = name;
        this.trip = trip;
    }

    @Override
    public final void onClick(View view)
    {
        TransportDetailFragment.editTransport(this.owner, this.name, this.trip);
    }
}
