package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Same captured arguments as ActionClickWithDetails, but routed to access$6500, so the two buttons
 * reach different handlers in FlightInfoDialog.
 */
final class ActionClickWithDetailsAlt implements View.OnClickListener
{
    private final FlightInfoDialog owner;
    private final org.a.c_2 trip;
    private final String title;
    private final String subtitle;
    private final String text;
    private final String label;
    private final boolean enabled;
    private final org.a.c_2 extras;
    private final String url;
    private final int position;

    public ActionClickWithDetailsAlt(FlightInfoDialog owner, org.a.c_2 trip, String title, String subtitle, String text, String label, boolean enabled, org.a.c_2 extras, String url, int position)
    {
        this.owner = owner;
        this.trip = trip;
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
        this.label = label;
        this.enabled = enabled;
        this.extras = extras;
        this.url = url;
        this.position = position;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.access$6500(this.owner, this.trip, this.title, this.subtitle, this.text, this.label, this.enabled, this.extras, this.url, this.position);
    }
}
