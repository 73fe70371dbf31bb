/*
 * Trip map variant that sends navigation to TripActivitySwitchActivity instead of the base trip
 * screen. Back navigation clears the stored selection keys, then goes to the switch activity when
 * the trip has dates and visits, or to the itinerary otherwise.
 */
package com.velbevik.view.map;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.view.trip.TripActivitySwitchActivity;

public class TripMapSwitchActivity extends TripMapActivity {
    
    @Override
    public final void onBackNavigate() {
        // The saved selection keys are cleared before either exit, so the next opening starts fresh.
        session.removeKeys(getPoiIdKey(), zoomKey(), getSubjectKey(), getCurrentSelectionKey(), getDescription());
        
        // A null tripState also leads to the itinerary.
        if (tripState != null && tripState.hasDatesAndVisits()) {
            AppNavigator.startActivity(this, TripActivitySwitchActivity.class, true);
            return;
        }
        AppNavigator.openItineraryByStatus(this, SharePostDao.getInstance(getApplicationContext()));
    }
    
    @Override
    protected final int getLayoutId() {
        return R.layout.trip_map_switch_activity;
    }
    
    @Override
    public final Class getActivityClass() {
        // Reports TripMapActivity as its activity class rather than this subclass.
        return TripMapActivity.class;
    }
    
    @Override
    protected final void openTripActivity() {
        AppNavigator.startActivity(this, TripActivitySwitchActivity.class, true);
    }
}
