/*
 * Hosts the exploration map screen and decides where back navigation leads from the map mode saved
 * in preferences. initBilling sets the layout and reads the mode, and onBackNavigate branches on
 * it unless the embedded map fragment has search enabled. OK results from requests 645 and 923
 * start a route, and when city areas are enabled the stored bounding box is reset in the
 * background on destroy.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.mode.MapMode;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.guide.GuideActivity;

public class MapViewActivity extends BaseMtripActivity {

    private MapMode mode;

    @Override
    public final void initBilling(final Bundle intent) {
        super.initBilling(intent);
        setContentView(R.layout.map_view_exploration_activity);
        // Falls back to EXPLORATION when no mode is stored.
        mode = MapMode.fromCode(AppPreferences.getMapMode2(getApplicationContext(), MapMode.EXPLORATION.code));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mode = null;
        // The reset runs off the UI thread because it writes to the database; errors are logged
        // and ignored.
        if (AppSettings.getInstance(getApplicationContext()).cityAreaEnabled) {
            new AsyncTask() {

                private Void clearBounds() {
                    try {
                        BoundingBox.reset(SharePostDao.getInstance(getApplicationContext()));
                    } catch (final Exception e) {
                        AppUtils.logError(e, false);
                    }
                    return null;
                }

                @Override
                protected Object doInBackground(final Object... params) {
                    return clearBounds();
                }
            }.execute();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            // Only OK results of these two requests start a route, using the stored end POI id;
            // super is called for every result.
            if (requestCode == 645 || requestCode == 923) {
                MapDao.startRouteFromIntent(data, AppPreferences.getEndPoiId(getApplicationContext()), this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackNavigate() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment);
        // When the map fragment has search enabled, the back press stops here; the cast requires
        // the fragment to implement SearchCallbacks.
        if (fragment != null && ((BaseMtripFragment.SearchCallbacks) fragment).isSearchEnabled()) {
            return;
        }
        final Context applicationContext = this.getApplicationContext();
        if (mode != null) {
            switch(mode) {
                // Around-me mode returns to GuideActivity, while streets mode resets the stored
                // mode to -1 and then, like exploration, opens the itinerary.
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
        }
        AppNavigator.openItineraryByStatus(this, SharePostDao.getInstance(getApplicationContext()));
    }
}
