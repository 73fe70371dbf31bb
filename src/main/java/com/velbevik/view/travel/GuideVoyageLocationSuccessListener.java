/*
 * Receives a Play services Task result, casts it to android.location.Location and passes it with
 * the stored activity to GuideVoyageActivity.handleLocation. A result of any other type throws
 * ClassCastException, while a null result reaches the handler as null.
 */
package com.velbevik.view.travel;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

final class GuideVoyageLocationSuccessListener implements OnSuccessListener {
    private final GuideVoyageActivity activity;
    public GuideVoyageLocationSuccessListener(GuideVoyageActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
        GuideVoyageActivity.handleLocation(this.activity, ((Location)result));
    }
}
