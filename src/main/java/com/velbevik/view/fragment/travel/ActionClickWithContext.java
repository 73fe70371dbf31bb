package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

/**
 * Keeps the name, trip and Context given at construction and passes them to
 * AirportServicesTask.openUber on click.
 */
final class ActionClickWithContext implements View.OnClickListener
{
    private final AirportServicesTask owner;
    private final String name;
    private final org.json.JSONObject trip;
    private final Context context;

    public ActionClickWithContext(AirportServicesTask owner, String name, org.json.JSONObject trip, Context context)
    {
        this.owner = owner;
        this.name = name;
        this.trip = trip;
        this.context = context;
    }

    @Override
    public final void onClick(View view)
    {
        AirportServicesTask.openUber(this.owner, this.name, this.trip, this.context);
    }
}
