package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.guides.R;

/**
 * Starts a location request for the route button. The owner then gets the result through
 * onLocationResult.
 */
final class ActivityMapRouteClickListener implements View.OnClickListener {

    private final ActivityDetailDialog owner;

    public ActivityMapRouteClickListener(ActivityDetailDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.startLocationService(R.id.mapRouteBtn, true);
    }
}
