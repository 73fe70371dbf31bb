/*
 * Checks on a background thread whether a guide's subject has points of interest, then on the UI
 * thread either opens the guide or shows its article text in a dialog. doInBackground delegates to
 * checkGuideAvailability, whose integer result picks the branch in onPostExecute. Nothing is shown
 * once the activity is finishing.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.ArticleTitle;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseParseActivity;

/**
 * opens the guide or shows its text, depending on a database check
 */
final class ActivityStatusTask extends AsyncTask<Void, Void, Integer> {
    final BaseParseActivity activity;
    final int guideId;

    ActivityStatusTask(final BaseParseActivity activity, final int guideId) {
        super();
        this.activity = activity;
        this.guideId = guideId;
    }

    @Override
    protected Integer doInBackground(final Void... novoid) {
        return checkGuideAvailability();
    }

    @Override
    protected void onPostExecute(final Integer status) {
        super.onPostExecute(status);
        if (!this.activity.isFinishing()) {
            // 200 means the subject has points of interest and 201 means it has none; -1 from a
            // failed query matches neither branch, so nothing is shown.
            if (status == 200) {
                GuideLauncher.openGuide(this.guideId, this.activity);
            } else if (status == 201) {
                final Context appContext = this.activity.getApplicationContext();
                final BaseParseActivity activity = this.activity;
                final String offerPrice = ArticleTitle.findArticleText(SharePostDao.getInstance(appContext), guideId);
                final String rootPath = "file://" + StoragePaths.getInstance(appContext).getDataPath() + "/files";
                AppSettings.reset();
                AppNavigator.showTextDialog(activity, offerPrice, "", rootPath, -16777216);
            }
        }
    }

    private Integer checkGuideAvailability() {
        try {
            return SubjectItem.hasPoiInSubject(SharePostDao.getInstance(this.activity.getApplicationContext()), this.guideId) ? 200 : 201;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return -1;
    }
}
