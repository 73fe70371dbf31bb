/*
 * Loads two points of interest by id in the background, turns them into a route URL through
 * MapDao.buildRouteUrl, and opens it in a browser on the UI thread. The URL is opened only when it
 * is non-empty and the activity is non-null and not finishing.
 */
package com.velbevik.database;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

public final class RouteLoadTask extends AsyncTask {
    /**
     * startId becomes the route origin and endId the destination passed to buildRouteUrl.
     */
    final int startId;
    final BaseMtripActivity activity;
    final int endId;

    public RouteLoadTask(int poiId, BaseMtripActivity activity, int routeTo) {
        this.startId = poiId;
        this.activity = activity;
        this.endId = routeTo;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadRouteUrl();
    }

    @Override
    protected final void onPostExecute(final Object result) {
        String routeUrl = (String) result;
        super.onPostExecute(routeUrl);
        if (!StringUtils.isEmpty(routeUrl) && activity != null && !activity.isFinishing()) {
            AppNavigator.openUrlInBrowser(routeUrl, activity);
        }
    }

    private String loadRouteUrl() {
        try {
            return MapDao.buildRouteUrl(Poi.loadLocation(
                    startId, SharePostDao.getInstance(activity.getApplicationContext())
            ), Poi.loadLocation(
                    endId, SharePostDao.getInstance(activity.getApplicationContext())
            ), activity.getApplicationContext());
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        // Reached only after a logged failure; the empty string stops onPostExecute from launching
        // a browser.
        return "";
    }
}
