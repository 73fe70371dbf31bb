/*
 * Checks in the background whether any voyage is stored locally, then opens the load-voyage
 * screen. It opens directly when a voyage exists; otherwise it opens only if the connectivity
 * check passes, and that check shows an error when offline.
 */
package com.velbevik.view.navigation;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.view.BaseMtripActivity;

public final class LoadGuidesTask extends AsyncTask {

    final BaseMtripActivity host;

    public LoadGuidesTask(BaseMtripActivity activity) {
        host = activity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return hasVoyages();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean hasVoyages = (Boolean) result;
        super.onPostExecute(hasVoyages);

        if (host != null) {
            if (!host.isFinishing()) {
                // Short-circuit evaluation means the connection check, and its error message, run
                // only when no voyage is stored.
                if (hasVoyages == true ||
                        host.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides)) {

                    AppNavigator.openLoadVoyage(host, false);
                }

            }
        }
    }

    private Boolean hasVoyages() {
        try {
            return VoyageQueries.hasAnyVoyage(SharePostDao.getInstance(host.getApplicationContext()));
        } catch (Exception e) {
            // A database failure counts as "no voyage", so the user is sent through the online
            // check.
            return Boolean.FALSE;
        }
    }

}
