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

/**
 * Reads two voyage flags and opens guide ads, GuideActivity or TripActivity.
 */
final class StartStateTask
        extends AsyncTask<Void, Void, Boolean[]> {
    final BaseLoginActivity activity;

    StartStateTask(BaseLoginActivity paramBaseLoginActivity) {
        super();
        this.activity = paramBaseLoginActivity;
    }

    @Override
    protected final Boolean[] doInBackground(Void... params) {
        return loadStartState();
    }

    @Override
    protected final void onPostExecute(Boolean[] result) {
        Boolean[] localArrayOfBoolean = result;
        super.onPostExecute(localArrayOfBoolean);
        // Index 0 wins over index 1; true at index 1 opens TripActivity. The fallback of two false
        // values opens GuideActivity.
        if (localArrayOfBoolean[0]) {
            AppNavigator.openGuideAds(activity);
        } else if (!localArrayOfBoolean[1]) {
            AppNavigator.startActivity(activity, GuideActivity.class, true);
        } else {
            AppNavigator.startActivity(activity, TripActivity.class, true);
        }
        activity.postArg(145);
    }

    private Boolean[] loadStartState() {
        try {
            Context localContext = activity.getApplicationContext();
            AppSettings.getInstance(localContext).refresh(localContext);
            return VoyageQueries.getVoyageStatusFlags(SharePostDao.getInstance(activity.getApplicationContext()));
        } catch (Exception localException) {
            AppUtils.logError(localException, false);
        }
        return new Boolean[]{Boolean.FALSE, Boolean.FALSE};
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Paired with postArg(145) in onPostExecute, which runs after the start screen has been
        // opened.
        activity.postEmptyMessage(145);
    }
}
