package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Captures the trip and its display values when the listener is built, so a click reports those
 * values even if the dialog later changes; all go in order to openDepartureAirport.
 */
final class ActionClickWithDetails implements View.OnClickListener
{
    private final FlightInfoDialog owner;
    private final org.json.JSONObject trip;
    private final String title;
    private final String subtitle;
    private final String text;
    private final String label;
    private final boolean enabled;
    private final org.json.JSONObject extras;
    private final String url;
    private final int position;

    public ActionClickWithDetails(FlightInfoDialog owner, org.json.JSONObject trip, String title, String subtitle, String text, String label, boolean enabled, org.json.JSONObject extras, String url, int position)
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
        FlightInfoDialog.openDepartureAirport(this.owner, this.trip, this.title, this.subtitle, this.text, this.label, this.enabled, this.extras, this.url, this.position);
    }
}
