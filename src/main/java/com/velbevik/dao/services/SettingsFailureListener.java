package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * Location settings are not satisfied: LocationService.resolveSettingsFailure asks the user to
 * change them.
 */
final class SettingsFailureListener implements OnFailureListener {
    private final BaseMtripActivity activity;

    public SettingsFailureListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception exception) {
        LocationService.resolveSettingsFailure(activity, exception);
    }
}
