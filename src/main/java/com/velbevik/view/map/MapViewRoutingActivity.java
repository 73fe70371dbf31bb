/*
 * Hosts the routing map screen, tracks a page view after setup, and turns route and alert
 * callbacks into fragment changes. Back navigation first checks the routing fragment's search
 * state and AppNavigator's back handling, then picks a destination from the map mode stored in
 * preferences.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.mode.MapMode;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.route.RouteDialog;
import com.velbevik.view.guide.GuideActivity;

public class MapViewRoutingActivity extends BaseMtripActivity implements AlertFragment.AlertListener, RouteDialog.RouteUpdateListener {

    @Override
    public final void onBackNavigate() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment);
        if (fragment != null && ((BaseMtripFragment.SearchCallbacks) fragment).isSearchEnabled()) {
            return;
        }
        final Context applicationContext = getApplicationContext();
        // Continues only when AppNavigator.handleBackPress returns true; otherwise it stops here.
        if (!AppNavigator.handleBackPress(this, getSupportFragmentManager())) {
            return;
        }
        // The mode is read from preferences on every back press and defaults to EXPLORATION.
        // Around-me returns to GuideActivity, and streets resets the stored mode to -1 before the
        // itinerary opens.
        final MapMode prevMode = MapMode.fromCode(AppPreferences.getMapMode2(applicationContext, MapMode.EXPLORATION.code));
        switch (prevMode) {
            case LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME:
                AppNavigator.startActivity(this, GuideActivity.class, true);
                return;
            case STREETS:
                AppPreferences.setMapMode2(-1, applicationContext);
                break;
            default:
            case EXPLORATION:
                break;
        }
        AppNavigator.openItineraryByStatus(this, SharePostDao.getInstance(getApplicationContext()));
    }

    @Override
    public final void onFragmentSelected(final int position) {
        AlertFragment.show(getSupportFragmentManager(), position);
    }

    @Override
    public final void onRouteUpdated(final int transportMode, final int centering, final boolean navigation) {
        // Transport mode and centering are forwarded, with -1 in the two other id positions.
        AppNavigator.showPoiFragment(-1, transportMode, centering, -1, getSupportFragmentManager(), false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void initBilling(final Bundle intent) {
        super.initBilling(intent);
        setContentView(R.layout.map_view_routing_activity);
        // No page view is tracked when the activity is already finishing after base setup.
        if (!isFinishing()) {
            AnalyticsTracker.trackPage("Map", true, false, getApplicationContext());
        }
    }
}
