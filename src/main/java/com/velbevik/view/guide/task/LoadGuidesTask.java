/*
 * Decides in the background where to go after a guide list is chosen, then navigates on the main
 * thread. loadGuides queries the list, stores the list state and any selected guide in the shared
 * database, and packs three results: whether the list has more than one row, the guide id wrapped
 * in a list, and whether the guide belongs to the list. onPostExecute opens the coupon list when
 * both flags are true and otherwise shows the map filter. The fragment is held weakly and checked
 * on both threads.
 */
package com.velbevik.view.guide.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.CategoryStat;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class LoadGuidesTask extends AsyncTask<Void, Void, Object[]> {

    /**
     * A weak reference, so a running task does not keep a closed fragment alive.
     */
    private final WeakReference<GuideActivityFragment> fragmentRef;
    private final int guideId;
    private final int listId;

    public LoadGuidesTask(GuideActivityFragment fragment, int guideID, int listID) {
        fragmentRef = new WeakReference<>(fragment);
        guideId = guideID;
        listId = listID;
    }

    @Override
    protected final Object[] doInBackground(Void... params) {
        return loadGuides();
    }

    @Override
    protected final void onPostExecute(Object[] params) {
        super.onPostExecute(params);

        // A null result means loading was skipped or threw. A length other than 3 is not the array
        // that loadGuides builds.
        if (fragmentRef == null || params == null || params.length != 3) {
            return;
        }

        GuideActivityFragment fragment = fragmentRef.get();

        if (fragment == null || fragment.isActivityGone()) {
            return;
        }

        FragmentActivity activity = fragment.getActivity();

        if (activity == null) {
            return;
        }

        List guides = (List) params[1];
        // Index 0 holds the more-than-one-row flag and index 2 the membership flag. Both were
        // stored as Boolean and are read back through toString.
        Boolean hasMultipleGuides = Boolean.valueOf(params[0].toString());
        Boolean subGuidesLoaded = Boolean.valueOf(params[2].toString());

        // For example, a list with 3 rows that contains the guide opens the coupon list, while a
        // list with a single row always shows the map filter.
        if (hasMultipleGuides && subGuidesLoaded) {

            AppNavigator.openCouponList(activity, listId, guides);

        } else {

            AppNavigator.showMapFilter(listId, fragment.getChildFragmentManager());

        }
    }


    private Object[] loadGuides() {

        Object[] ret = null;

        Cursor c = null;
        try {

            GuideActivityFragment fragment = fragmentRef.get();

            if (fragment == null || fragment.isActivityGone()) {
                return ret;
            }

            Context context = fragment.getContext();

            SharePostDao dao = SharePostDao.getInstance(context);

            c = CategoryStat.queryList(listId, dao);

            // A positive guideId gives the list state 0 and selects that guide. Zero or a negative
            // value gives state 1 and selects nothing.
            if (guideId > 0) {

                CategoryStat.setListState(listId, 0, dao);

                CategoryStat.setSelected(true, guideId, dao);

            } else {
                CategoryStat.setListState(listId, 1, dao);
            }

            // list , guides , sub
            boolean hasMgr;

            boolean subGuidesLoaded = true;

            // Any exception up to here is caught, so ret stays null and onPostExecute returns
            // early.
            hasMgr = c.getCount() > 1;

            // Without a chosen guide there is nothing to check, so membership counts as true.
            if (guideId <= 0) {
                subGuidesLoaded = true;
            } else {

                subGuidesLoaded = CategoryStat.containsGuide(listId, guideId, dao);
            }

            ret = new Object[]{hasMgr, Arrays.asList(guideId), subGuidesLoaded
            };


        } catch (Exception e) {

            AppUtils.logError(e, false);

        } finally {

            // Runs on every exit path, so an opened list cursor is always closed.
            AppUtils.closeCursor(c);

        }

        return ret;
    }
}
