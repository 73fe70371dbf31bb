/*
 * Builds a directions URL to one point of interest off the main thread and opens it in a browser.
 * doInBackground resolves the point through Poi.loadLocation and passes it to
 * MapDao.buildDirectionsUrl with no origin. onPostExecute runs on the UI thread and opens a
 * non-empty result only while the activity is non-null and not finishing.
 */
package com.velbevik.database;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

public final class BoundaryTask extends AsyncTask {
    final int poiId;
    final BaseMtripActivity activity;

    public BoundaryTask(int envelope, BaseMtripActivity activity) {
        this.poiId = envelope;
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadDirectionsUrl();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        String directionsUrl = (String) result;
        super.onPostExecute(directionsUrl);
        if (!StringUtils.isEmpty(directionsUrl) && activity != null && !activity.isFinishing()) {
            AppNavigator.openUrlInBrowser(directionsUrl, activity);
        }
    }

    private String loadDirectionsUrl() {
        try {
            return MapDao.buildDirectionsUrl(null, Poi.loadLocation(
                    poiId, SharePostDao.getInstance(activity.getApplicationContext())));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        // Reached only after a logged failure; the empty string makes onPostExecute skip the
        // browser.
        return "";
    }
}
