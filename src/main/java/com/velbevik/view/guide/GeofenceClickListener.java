/*
 * Forwards clicks on a geofence row's switch to the owning adapter's listener, and does nothing
 * once release has cleared that listener.
 */
package com.velbevik.view.guide;

import android.view.View;

/**
 * on-click listener
 */
final class GeofenceClickListener implements View.OnClickListener {
    private final GuideRowAdapter.GeofenceViewHolder holder;

    public GeofenceClickListener(final GuideRowAdapter.GeofenceViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(final View view) {
        if (this.holder.adapter.listener != null) {
            this.holder.adapter.listener.onGeofenceToggled();
        }
    }
}
