/*
 * Loads subject counts for a guide from the database off the UI thread, then routes the user to
 * the map filter or to the coupon list. onPreExecute posts message 145 to the hosting activity
 * before the query runs. Nothing happens if the activity is gone, or if the query failed and
 * returned null.
 */
package com.velbevik.view.guide;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.CategoryStat;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.Arrays;

/**
 * loads guide subject counts
 */
final class GuideCountTask extends AsyncTask<Void, Void, Object[]> {
    final int guideId;
    final BaseMtripFragment fragment;

    GuideCountTask(final int guideId, final BaseMtripFragment fragment) {
        super();
        this.guideId = guideId;
        this.fragment = fragment;
    }

    @Override
    protected Object[] doInBackground(final Void... novoid) {
        return fetchCounts();
    }

    @Override
    protected void onPostExecute(final Object[] guideCounts) {
        super.onPostExecute(guideCounts);
        if (!fragment.isActivityGone() && guideCounts != null) {
            fragment.showGpsDialog();
            // The first element is parsed as an integer: "1" shows the map filter, while "3" opens
            // the coupon list filtered to the id parsed from the third element.
            if (Integer.valueOf(guideCounts[0].toString()) <= 1) {
                AppNavigator.showMapFilter(guideId, fragment.getChildFragmentManager());
            } else {
                AppNavigator.openCouponList(fragment.getActivity(), guideId, Arrays.asList(Integer.valueOf(guideCounts[2]
                        .toString())));
            }
        }
    }

    private Object[] fetchCounts() {
        try {
            return CategoryStat.getCounts(guideId, SharePostDao.getInstance(fragment.getContext()));
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((BaseMtripActivity) fragment.getActivity()).postEmptyMessage(145);
    }
}
