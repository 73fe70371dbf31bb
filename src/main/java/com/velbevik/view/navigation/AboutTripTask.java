/*
 * Loads the main voyage description from the local database on a background thread, then opens the
 * about-your-trip screen with that text on the UI thread. doInBackground hands off to
 * loadDescription, and its String result reaches onPostExecute. A failed lookup yields an empty
 * string, which opens nothing.
 */
package com.velbevik.view.navigation;

import android.content.Intent;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.travel.GuideAboutYourVoyageActivity;

public final class AboutTripTask extends AsyncTask {


    /**
     * Activity that supplies the database context and the title string, and that launches the
     * screen; it is read on both threads.
     */
    final BaseMtripActivity host;

    public AboutTripTask(BaseMtripActivity baseMtripActivity) {
        host = baseMtripActivity;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadDescription();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String aboutVoyage = (String) result;
        super.onPostExecute(aboutVoyage);
        if (host != null) {
            if (!host.isFinishing()) {
                // A null or empty description launches no screen, so a failed load fails silently.
                if (!StringUtils.isEmpty(aboutVoyage)) {
                    String title = host.getString(R.string.About_your_trip);
                    Intent aboutIntent = new Intent(host.getApplicationContext(), GuideAboutYourVoyageActivity.class);
                    aboutIntent.putExtra("title_key", title);
                    aboutIntent.putExtra("KY_TEXT", aboutVoyage);
                    AppNavigator.launchSingleTopActivity(host, false, aboutIntent);
                }
            }
        }
    }

    private String loadDescription() {


        // Any exception is logged and falls through to the empty-string result.
        try {
            SharePostDao db = SharePostDao.getInstance(host.getApplicationContext());
            return VoyageQueries.getMainVoyageDescription(db);

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return "";
    }

}
