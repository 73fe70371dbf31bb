/*
 * Refreshes the settings and reads two voyage status flags in the background, then opens the next
 * screen from the login activity. onPreExecute posts message 145 on the activity before the work
 * starts, and onPostExecute posts argument 145 after navigating.
 */
package com.velbevik.view.account;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.TripActivity;

final class StartStateTask
        extends AsyncTask<Void, Void, Boolean[]> {
    final BaseLoginActivity activity;

    StartStateTask(BaseLoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected final Boolean[] doInBackground(Void... params) {
        return loadStartState();
    }

    @Override
    protected final void onPostExecute(Boolean[] result) {
        Boolean[] flags = result;
        super.onPostExecute(flags);
        // The first flag opens the guide ads screen. Otherwise, the second flag opens TripActivity
        // when true and GuideActivity when false.
        if (flags[0]) {
            AppNavigator.openGuideAds(activity);
        } else if (!flags[1]) {
            AppNavigator.startActivity(activity, GuideActivity.class, true);
        } else {
            AppNavigator.startActivity(activity, TripActivity.class, true);
        }
        activity.postArg(145);
    }

    private Boolean[] loadStartState() {
        try {
            Context context = activity.getApplicationContext();
            AppSettings.getInstance(context).refresh(context);
            return VoyageQueries.getVoyageStatusFlags(SharePostDao.getInstance(activity.getApplicationContext()));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        // On any error both flags are false, so GuideActivity opens.
        return new Boolean[]{Boolean.FALSE, Boolean.FALSE};
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        activity.postEmptyMessage(145);
    }
}
