package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

/**
 * Holds a Context for as long as the view keeps this listener. Forwards voyage id, trip, title and
 * context to startCheckIn.
 */
final class ActionClickWithTimeAndContext implements View.OnClickListener
{
    private final FlightInfoDialog owner;
    private final long voyageId;
    private final org.json.JSONObject trip;
    private final String title;
    private final Context context;

    public ActionClickWithTimeAndContext(FlightInfoDialog owner, long voyageId, org.json.JSONObject trip, String title, Context context)
    {
        this.owner = owner;
        this.voyageId = voyageId;
        this.trip = trip;
        this.title = title;
        this.context = context;
    }

    @Override
    public final void onClick(View view)
    {
        FlightInfoDialog.startCheckIn(this.owner, this.voyageId, this.trip, this.title, this.context);
    }
}
