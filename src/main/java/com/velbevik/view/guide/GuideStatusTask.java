/*
 * Writes a guide's status to the database and checks whether the guide is fetched. Then, on the UI
 * thread, it either shows the update-sync dialog or starts GuideCountTask for the same guide.
 * onPreExecute posts message 145 to the hosting activity first, and nothing is shown once the
 * activity is gone.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.CategoryStat;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog3.UpdateSyncDialog;

/**
 * updates the guide status, then shows its dialog or loads its counts
 */
final class GuideStatusTask extends AsyncTask<Void, Void, Boolean> {
    final int guideId;
    final BaseMtripFragment fragment;

    GuideStatusTask(final int guideId, final BaseMtripFragment fragment) {
        super();
        this.guideId = guideId;
        this.fragment = fragment;
    }

    @Override
    protected Boolean doInBackground(final Void... novoid) {
        return fetchStatus();
    }

    @Override
    protected void onPostExecute(final Boolean isPaid) {
        super.onPostExecute(isPaid);
        if (!fragment.isActivityGone()) {
            fragment.showGpsDialog();
            if (isPaid) {
                UpdateSyncDialog.show(fragment.getChildFragmentManager());
            } else {
                new GuideCountTask(guideId, fragment).execute();
            }
        }
    }

    private Boolean fetchStatus() {
        try {
            // The status is written as 1 before the fetched check runs. A failure in either call
            // is logged and returns false, which sends control to the count task.
            CategoryStat.setStatus(guideId, 1, SharePostDao.getInstance(fragment.getContext()));
            return CategoryStat.isFetched(guideId, SharePostDao.getInstance(fragment.getContext()));
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((BaseMtripActivity) fragment.getActivity()).postEmptyMessage(145);
    }
}
