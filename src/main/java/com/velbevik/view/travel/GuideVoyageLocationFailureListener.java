/*
 * Receives failures from a Play services Task and passes only the stored activity to
 * GuideVoyageActivity.handleLocationFailure. The exception itself is dropped without being read or
 * logged.
 */
package com.velbevik.view.travel;

import com.google.android.gms.tasks.OnFailureListener;

final class GuideVoyageLocationFailureListener implements OnFailureListener {
    private final GuideVoyageActivity activity;
    public GuideVoyageLocationFailureListener(GuideVoyageActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception e) {
        GuideVoyageActivity.handleLocationFailure(this.activity);
    }
}
