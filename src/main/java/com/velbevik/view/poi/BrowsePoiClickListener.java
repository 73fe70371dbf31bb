/*
 * Click handler that forwards any click to the given browse activity's onBackNavigate, so the view
 * behaves as a back button.
 */
package com.velbevik.view.poi;

import android.view.View;

final class BrowsePoiClickListener implements View.OnClickListener
{
    private final BaseBrowsePoiActivity activity;

    public BrowsePoiClickListener(BaseBrowsePoiActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick (View v)
    {
        activity.onBackNavigate () ;
    }
}
