/*
 * Forwards a click to the trip map activity's openTripActivity, which subclasses such as
 * TripMapSwitchActivity override to choose the trip screen.
 */
package com.velbevik.view.map;

import android.view.View;

final class TripMapClickListener implements View.OnClickListener {

    private final BaseTripMapActivity activity;
    
    /**
     * Default public constructor
     * @param activity - activity with trip map
     */
    public TripMapClickListener(final BaseTripMapActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View clickedView) {
        activity.openTripActivity();
    }
}
