/*
 * Replaces the map route click once the Uber service is found: each tap starts location updates
 * tagged with mapRouteBtn, and the route then opens from onLocationResult.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.guides.R;

final class UberFallbackClickListener implements View.OnClickListener {
    private final ServicesTask owner;

    public UberFallbackClickListener(final ServicesTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        owner.owner.startLocationService(R.id.mapRouteBtn, true);
    }

}
