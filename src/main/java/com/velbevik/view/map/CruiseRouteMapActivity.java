/*
 * Shows the route-to-ship map and records a "Map" page view. If the activity was opened from a
 * notification, that notification is cancelled. Back navigation does nothing while the routing
 * fragment reports search enabled. Otherwise AppNavigator handles the press, and the activity
 * finishes when it returns true.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

public class CruiseRouteMapActivity extends BaseMtripActivity {

    @Override
    public final void onBackNavigate() {
        boolean handled = false;
        final Fragment routingFragment = getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment);
        // The cast requires the routing fragment to implement BaseMtripFragment.SearchCallbacks.
        if (routingFragment != null && ((BaseMtripFragment.SearchCallbacks) routingFragment).isSearchEnabled()) {
            handled = true;
        }

        if (!handled && AppNavigator.handleBackPress(this, getSupportFragmentManager())) {
            finish();
        }
    }

    @Override
    public final void initBilling(final Bundle savedInstanceState) {

        super.initBilling(savedInstanceState);

        setContentView(R.layout.map_view_route_to_ship_activity);

        // If the Activity was created from a notification, we cancel the notification now
        final Intent intent = getIntent();
        // -1 stands for "no notification id"; any other value is passed on to cancel that
        // notification.
        if (intent != null && intent.getIntExtra("NOTIFICATION_ID", -1) != -1) {
            NotificationHelper.cancelById(getApplicationContext(), intent.getIntExtra("NOTIFICATION_ID", -1));
        }
        AnalyticsTracker.trackPage("Map", true, false, getApplicationContext());
    }
}
