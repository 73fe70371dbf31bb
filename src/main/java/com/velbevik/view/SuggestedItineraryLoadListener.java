/*
 * On click, reloads AppConfig from the application context and passes the date returned by
 * AppConfig.getDate with DEFAULT_DATE to the adapter's owning activity through onDateChosen with
 * true.
 */
package com.velbevik.view;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppConfig;

final class SuggestedItineraryLoadListener implements View.OnClickListener
{
    private final SuggestedItineraryActivity.ItineraryAdapter parent;

    public SuggestedItineraryLoadListener(final SuggestedItineraryActivity.ItineraryAdapter parent)
    {
        this.parent = parent;
    }

    @Override
    public final void onClick(final View view)
    {
        final Context appContext = parent.activity.getApplicationContext();
        // Nothing happens when the application context is null or the activity is finishing, so no
        // date reaches a screen that is closing.
        if (appContext != null && !parent.activity.isFinishing())
        {
            final SuggestedItineraryActivity activity = parent.activity;
            // load runs before getDate on every click, so the date is read right after a fresh
            // load.
            AppConfig.load(appContext);
            activity.onDateChosen(AppConfig.getDate(appContext, AppConfig.DEFAULT_DATE), true);
        }
    }
}
