/*
 * A success callback for a last-location request that ignores the location and shows the location
 * prompt dialog on the activity's support fragment manager; GuideActions.checkLocationPermission
 * supplies it.
 */
package com.velbevik.cursor;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.location.dialog.LocationPromptDialog;

final class FragmentShowListener implements OnSuccessListener {

	private final BaseMtripActivity activity;

    public FragmentShowListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
    	LocationPromptDialog.show(this.activity.getSupportFragmentManager());
    }

}
