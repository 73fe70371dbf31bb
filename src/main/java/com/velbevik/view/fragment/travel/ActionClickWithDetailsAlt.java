/*
 * Holds one click's worth of flight data, fixed when the listener is made, and passes it to
 * FlightInfoDialog's arrival-airport handler. The ten values are kept in final fields and sent in
 * the order the constructor received them. Nothing is read from the clicked view.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

/**
 * Same captured arguments as ActionClickWithDetails, but routed to openArrivalAirport, so the two buttons
 * reach different handlers in FlightInfoDialog.
 */
final class ActionClickWithDetailsAlt implements View.OnClickListener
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

    public ActionClickWithDetailsAlt(FlightInfoDialog owner, org.json.JSONObject trip, String title, String subtitle, String text, String label, boolean enabled, org.json.JSONObject extras, String url, int position)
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
        // Arguments must stay in the handler's parameter order. Several neighbouring values are
        // Strings, so a swap still compiles but shows the wrong text.
        FlightInfoDialog.openArrivalAirport(this.owner, this.trip, this.title, this.subtitle, this.text, this.label, this.enabled, this.extras, this.url, this.position);
    }
}
