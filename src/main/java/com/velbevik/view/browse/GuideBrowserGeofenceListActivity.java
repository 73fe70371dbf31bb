/*
 * Hosts the geofence list. On back navigation outside search, it turns every subject back on
 * before returning to the guide screen. A background task sets the display-all preference and
 * marks each subject row as selected by the user, then the guide activity starts if this screen is
 * not finishing.
 */
package com.velbevik.view.browse;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.browse.GeofenceFragment;
import com.velbevik.view.guide.GuideActivity;

public class GuideBrowserGeofenceListActivity extends BaseGuideBrowserListActivity {

    @Override
    public final void onBackNavigate() {
        if (searchCallbacks != null && searchCallbacks.isSearchEnabled()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return selectAllSubjects();
            }

            private Void selectAllSubjects() {
                // The preference is written before the update, so if the database step throws,
                // display-all is still set and the guide screen still opens.
                try {
                    AppPreferences.getInstance(GuideBrowserGeofenceListActivity.this.getApplicationContext()).writeBoolean("DISPLAY_ALL_PARAM", true);
                    final SharePostDao dbm = SharePostDao.getInstance(GuideBrowserGeofenceListActivity.this.getApplicationContext());
                    dbm.execute("update zsubject set ZISSELECTEDBYUSER=1");
                } catch (Exception e) {
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                // Checked because the task completes some time after back was pressed.
                if (!isFinishing()) {
                    AppNavigator.startActivity(GuideBrowserGeofenceListActivity.this, GuideActivity.class, true);
                }
            }
        }.execute();
    }

    @Override
    protected final Fragment createFragment() {
        return new GeofenceFragment();
    }

    @Override
    protected final String getScreenName2() {
        return "Browse-geofence";
    }
}
