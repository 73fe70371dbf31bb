package com.velbevik.task;

import android.database.Cursor;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.model.BrowseSubject;
import com.velbevik.tools.AppUtils;

/**
 * Opens the full list of the tours and activities of the guide: the browse list of its active
 * tour subject, found off the UI thread. Nothing opens without one.
 */
public final class ShowMoreTask extends AsyncTask<Void, Void, Integer> {

    private final FragmentActivity activity;

    public ShowMoreTask(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        if (activity == null) {
            return -1;
        }
        try (Cursor cursor = SharePostDao.getInstance(activity.getApplicationContext())
                .rawQuery("SELECT zidmtrip FROM zsubject WHERE ztype=? AND zisactive=1 LIMIT 1", new String[]{"tour"})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return -1;
    }

    @Override
    protected void onPostExecute(Integer subjectId) {
        if (subjectId > 0 && activity != null && !activity.isFinishing()) {
            AppNavigator.openBrowserList(activity, false, BrowseSubject.GUIDE, subjectId, -1);
        }
    }
}
