/*
 * Opens the pass tour list when the tour container is clicked. First it stores the fragment's
 * subject in preferences under the key that list reads its subject from.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;

final class OpenPassTourClickListener implements View.OnClickListener {

    private final LoadDataTask owner;

    public OpenPassTourClickListener(LoadDataTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        int subjectId = owner.fragment.subjectId;
        Context activity = owner.fragment.getActivity();
        AppPreferences preferences = AppPreferences.getInstance(activity.getApplicationContext());
        // Only positive subject ids are stored. The key has the same shape as CouponListFragment's
        // subject key, but with the pass tour activity's class name.
        if (subjectId > 0) {
            // Remember the subject to open in the pass tour list
            String name = GuideBrowserListPassTourActivity.class.getName();
            AppConfig.load(activity.getApplicationContext());
            preferences.writeInt("KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId, subjectId);
        }
        // The pass tour activity is launched through AppNavigator.launchSingleTopActivity.
        AppNavigator.launchSingleTopActivity(activity, true, new Intent(activity, GuideBrowserListPassTourActivity.class));
    }
}
