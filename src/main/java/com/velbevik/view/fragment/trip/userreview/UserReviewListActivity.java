/*
 * Hosts the review list layout as a standalone activity, tracks the screen, and cancels the
 * notification whose id arrives in the launch intent. Back navigation finishes it, or opens the
 * splash activity when it is the root of its task.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideContainerSplashScreenActivity;

public class UserReviewListActivity extends BaseMtripActivity {

    @Override
    public final void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        setContentView(R.layout.user_review_activity);
        Analytics.trackScreen("User review list activity");

        Intent intent = getIntent();
        // -1 is both the default and the skip value, so an intent without NOTIFICATION_ID cancels
        // nothing.
        if(intent != null && intent.getIntExtra("NOTIFICATION_ID", -1) != -1) {
            NotificationHelper.cancelById(getApplicationContext(), intent.getIntExtra("NOTIFICATION_ID", -1));
        }
    }

    @Override
    public final void onBackNavigate() {
        if (isTaskRoot()) {
            AppNavigator.startActivity(this, GuideContainerSplashScreenActivity.class, true);
        } else {
            finish();
        }
    }
}
