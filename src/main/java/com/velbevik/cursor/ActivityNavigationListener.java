/*
 * A success callback for a last-location request that ignores the result and opens the augmented
 * reality screen for the activity it was built with; GuideActions.checkCameraPermission supplies
 * it.
 */
package com.velbevik.cursor;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.AppNavigator;
import com.velbevik.view.BaseMtripActivity;

final class ActivityNavigationListener implements OnSuccessListener {

    private final BaseMtripActivity activity;

    public ActivityNavigationListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Object result) {
        AppNavigator.openAugmentedReality(this.activity);
    }

}
