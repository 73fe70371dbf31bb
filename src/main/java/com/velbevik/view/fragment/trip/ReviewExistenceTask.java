/*
 * Checks in the background whether the CategoryStat query returns rows for id 900000, then opens a
 * screen on the main thread. With rows it shows an alert fragment; without rows it shows a POI
 * fragment. doInBackground delegates to hasReviews, and onPostExecute ignores a null result or a
 * gone activity.
 */
package com.velbevik.view.fragment.trip;

import android.database.Cursor;
import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.CategoryStat;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

final class ReviewExistenceTask extends AsyncTask {
    final BaseMtripFragment fragment;

    ReviewExistenceTask(BaseMtripFragment basemtripfragment) {
        super();
        this.fragment = basemtripfragment;
    }

    @Override
    protected final Object doInBackground(Object[] aobj) {
        return hasReviews();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean hasReviews = (Boolean) obj;
        super.onPostExecute(hasReviews);
        boolean flag;
        // hasReviews turns errors into FALSE rather than null; the null check still guards the
        // unboxing below.
        if (hasReviews == null || fragment.isActivityGone()) {
            return;
        }
        if (hasReviews.booleanValue()) {
            flag = hasReviews.booleanValue();
        } else {
            flag = false;
        }
        if (flag) {
            AppNavigator.showAlertFragment((BaseMtripActivity) fragment.getActivity(), 900000, fragment.getChildFragmentManager());
            return;
        } else {
            // Unlike the accommodation task, this passes false as the last argument to
            // showPoiFragment.
            AppNavigator.showPoiFragment(-1, 102, 900000, R.string.Private_Place, fragment.getChildFragmentManager(), false);
            return;
        }
    }

    private Boolean hasReviews() {
        Boolean result;
        // try-with-resources closes the cursor on every path and skips a null one. Any exception,
        // including one from the query itself, is logged and reported as FALSE.
        try (Cursor cursor = CategoryStat.queryCategoryStats(SharePostDao.getInstance(this.fragment.getContext()), 900000)) {
            boolean flag;
            if (cursor != null && cursor.getCount() > 0) {
                flag = true;
            } else {
                flag = false;
            }
            result = Boolean.valueOf(flag);
        } catch (Exception exception) {
            AppUtils.logError(exception, false);
            return Boolean.FALSE;
        }
        return result;
    }
}
