/*
 * Hosts the generic guide list and routes back navigation by the browse subject held in the shared
 * app session. Favourites reselect every subject in the background before opening the guide, and
 * the trip-adding subjects open the trip map. The accommodation subjects open the trip genius or
 * trip screen, and any other subject cancels and finishes this activity. Back is ignored while the
 * hosted fragment reports search enabled.
 */
package com.velbevik.view.browse;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.session.AppSession;
import com.velbevik.model.BrowseSubject;
import com.velbevik.database.SharePostDao;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.browse.GuideListFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.TripActivity;

public class GuideBrowserListActivity extends BaseGuideBrowserListActivity {

    @Override
    public final void onBackNavigate() {
        if (searchCallbacks != null && searchCallbacks.isSearchEnabled()) {
            return;
        }
        final AppSession appSession = AppSession.getInstance();
        BrowseSubject sb = appSession.browseSubject;
        // When the session holds no subject, it is treated as the plain guide list, so back opens
        // the guide screen directly.
        if (sb == null) {
            sb = BrowseSubject.GUIDE;
        }
        switch (sb) {
            case FAVORITE_LIST:
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return selectAllSubjects();
                    }

                    private Void selectAllSubjects() {
                        try {
                            // This is the same reset as from the geofence list: display-all is set
                            // and every subject row is marked selected. A failure is logged and
                            // does not block the navigation that follows.
                            AppPreferences.getInstance(GuideBrowserListActivity.this.getApplicationContext()).writeBoolean("DISPLAY_ALL_PARAM", true);
                            final SharePostDao dbm = SharePostDao.getInstance(GuideBrowserListActivity.this.getApplicationContext());
                            dbm.execute("update zsubject set ZISSELECTEDBYUSER=1");
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        super.onPostExecute(param);
                        if (!isFinishing()) {
                            AppNavigator.startActivity(GuideBrowserListActivity.this, GuideActivity.class, true);
                        }

                    }
                }.execute();
                break;

            case GUIDE:
                AppNavigator.startActivity(GuideBrowserListActivity.this, GuideActivity.class, true);
                break;
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
            case ADD_TO_MY_TRIP:
                // Both trip-adding subjects lead to the trip screen in map mode.
                AppNavigator.openTripByMapMode(this, true);
                break;
            case ACCOMODATION_GENIUS:
                AppNavigator.openTripGenius(this, true, -1);
                break;
            case ACCOMODATION:
                AppNavigator.startActivity(this, TripActivity.class, true);
                break;
            default:
                // Any other subject returns RESULT_CANCELED to the caller instead of navigating.
                setResult(RESULT_CANCELED);
                finish();
        }
    }

    @Override
    protected final Fragment createFragment() {
        return new GuideListFragment();
    }
}
