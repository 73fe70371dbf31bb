/*
 * Forwards each click to loadBookingLinks on the GuideLoadVoyageActivity passed in at
 * construction. The clicked view is ignored, so one instance can serve several views.
 */
package com.velbevik.view.travel;

import android.view.View;

final class GuideLoadVoyageClickListener implements View.OnClickListener {
    private final GuideLoadVoyageActivity activity;
    public GuideLoadVoyageClickListener(GuideLoadVoyageActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.loadBookingLinks();
    }
}
