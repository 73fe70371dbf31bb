/*
 * Loads a GuideBrowserFragment's data off the UI thread and applies it in steps. onPreExecute
 * prepares the mode and views. loadData then loads the fragment state and the main trip, picks the
 * sort field, and publishes progress codes in this order: 2 (views and adapter), 3 (sort and date
 * filter), 6 (filter views), and only in guide browsing 5 (pass tour) and 4 (overview).
 * onProgressUpdate applies each code on the UI thread by writing straight into the fragment's
 * fields and views. Between steps the task checks isActivityGone and isCancelled and stops early
 * with FALSE. onPostExecute then shows the results on TRUE or navigates back on FALSE.
 */
package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.model.BrowseSubject;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.CategoryStat;
import com.velbevik.poi.SortKeyLookup;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.Trip;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.PictureLoader;

import java.util.Date;

/**
 * A raw AsyncTask: progress values are an Object array whose element 0 is the step code, and the
 * result is a Boolean.
 */
final class LoadDataTask
        extends
        AsyncTask {

    /**
     * The click listeners created here reach the fragment through this field.
     */
    final GuideBrowserFragment fragment;

    LoadDataTask(GuideBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadData();
    }

    @Override
    protected final void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the mode and views exist before code 2
        // calls initSearchField.
        fragment.loadGuideMode();
        fragment.initViews();
    }

    @Override
    protected final void onProgressUpdate(Object... progress) {
        // Once the activity is gone or the task is cancelled, updates are dropped.
        if (fragment.isActivityGone() || isCancelled()) {
            return;
        }
        if ((progress != null) && (progress.length > 0) && (progress[0] != null)) {
            try {
                // The code is parsed from its string form. A non-numeric code throws, and the
                // outer catch logs it.
                int type = Integer.valueOf(progress[0].toString());
                getClass().getName();
                new Diagnostics((byte) 0);
                switch (type) {
                    case 2: {

                        fragment.initSearchField();

                        // When subjectId is 900001 and the session browses FAVORITE_LIST, the
                        // load-favorite button and the back button are shown and the display
                        // buttons are hidden.
                        if ((fragment.subjectId == 900001) && (AppSession.getInstance().browseSubject == BrowseSubject.FAVORITE_LIST)) {
                            AnalyticsTracker.trackPage("Favorites", true, false, fragment.getContext());
                            View btn = fragment.getView().findViewById(R.id.loadFavoriteBtn);
                            btn.setOnClickListener(fragment);
                            btn.setVisibility(View.VISIBLE);
                            fragment.getView().findViewById(R.id.backBtn).setVisibility(View.VISIBLE);
                            if (fragment.displayBtnLayout != null) {
                                fragment.displayBtnLayout.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Add-to-trip browsing hides the back button. Child browsers and guide
                        // browsing show it. Any other case leaves it unchanged.
                        if ((AppSession.getInstance().browseSubject == BrowseSubject.ADD_TO_MY_TRIP) ||
                                (AppSession.getInstance().browseSubject == BrowseSubject.ADD_TO_MY_TRIP_FROM_FAVORITE)) {
                            fragment.getView().findViewById(R.id.backBtn).setVisibility(View.GONE);
                        } else if (fragment instanceof ChildBrowserFragment || (AppSession.getInstance().browseSubject == BrowseSubject.GUIDE)) {
                            fragment.getView().findViewById(R.id.backBtn).setVisibility(View.VISIBLE);
                        }

                        // The banner flag is set before the adapter is attached, so the first rows
                        // already see it.
                        fragment.adapter.showPremiumBanner = (fragment.subjectId != 900001) && BaseMtripActivity.hasConnection(fragment.getContext());

                        fragment.recyclerView.setAdapter(fragment.adapter);

                        if (fragment.subject != null && fragment.subject.isDateBased()) {
                            fragment.subjectIconText.setText("'");
                            fragment.sortBtnText.setText(R.string.Dates);
                        }

                        // Each subclass configures the add button and the map button here. For
                        // example, CouponListFragment hides both.
                        fragment.onItemClicked(fragment.addNewPoiBtn);
                        fragment.onFooterClicked(fragment.mapBtn);
                        break;
                    }
                    case 3:

                        // The array layout must match loadData. Date sorts send the sort name,
                        // start, end and ascending flag at indexes 1 to 4; other sorts send the
                        // name at 1 and the ascending flag at 2.
                        if ("trip_dates".equalsIgnoreCase(fragment.sortField) ||
                                        "ac_date".equalsIgnoreCase(fragment.sortField)) {

                            fragment.applyFilters(fragment.sortField,
                                    (Date) progress[2],
                                    (Date) progress[3],
                                    ((progress[1] != null) ? progress[1].toString() : ""),
                                    (Boolean) progress[4]);
                        } else {
                            String s = "";
                            if (progress[1] != null) {
                                s = progress[1].toString();
                            }
                            fragment.applyFilters(fragment.sortField, null, null, s, (Boolean) progress[2]);
                        }

                        break;
                    case 4:
                        // The flag is reset first and becomes true only when the layout is
                        // actually shown.
                        fragment.overviewVisible = false;
                        try {
                            if (fragment.overViewSubjectLayout != null) {

                                // The layout shows only for a Boolean true. A null or a
                                // non-Boolean value hides it.
                                if ((progress[1] instanceof Boolean) && ((Boolean) progress[1])) {

                                    fragment.overviewVisible = true;
                                    fragment.overViewSubjectLayout.setVisibility(View.VISIBLE);
                                    fragment.overViewSubjectLayout.setOnClickListener(new OpenFilesClickListener(this));

                                } else {
                                    fragment.overViewSubjectLayout.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while showing the layout leaves it hidden.
                            fragment.overViewSubjectLayout.setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                        try {
                            fragment.tourVisible = false;
                            if (fragment.tourContainer == null) {
                                break;
                            }

                            // This holds the tour from SubjectItem.getSubjectPicture, or null for child or
                            // tagged listings. Index 0 is the visible flag, 1 the picture, and 2
                            // is parsed with Integer.valueOf; a parse failure hides the container
                            // in the catch.
                            Object[] objs = (Object[]) progress[1];
                            if (objs != null && objs[0] instanceof Boolean && (Boolean) objs[0]) {
                                fragment.tourVisible = true;
                                // Show the tour
                                final ImageView photoIV = (ImageView) fragment.tourContainer.findViewById(R.id.photoIV);
                                // The photo stays hidden unless the picture string is non-empty.
                                photoIV.setVisibility(View.GONE);
                                if (objs[1] != null) {
                                    String s = objs[1].toString();
                                    if (!StringUtils.isEmpty(s)) {
                                        photoIV.setVisibility(View.VISIBLE);
                                        PictureLoader.load(photoIV, s, Integer.valueOf(objs[2].toString()));
                                    }
                                }
                                fragment.tourContainer.setVisibility(View.VISIBLE);
                                fragment.tourContainer.setOnClickListener(new OpenPassTourClickListener(this));
                                break;
                            }
                            fragment.tourContainer.setVisibility(View.GONE);

                        } catch (Exception e) {
                            fragment.tourVisible = false;
                            fragment.tourContainer.setVisibility(View.GONE);
                        }
                        break;
                    case 6:
                        // The whole array goes on: code 6, filterable, filtersEnabled, hasItems.
                        fragment.updateFilterViews(progress);
                        break;
                }

            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (fragment.isActivityGone() || isCancelled()) {
            return;
        }
        if (fragment.sortBtn != null) {
            // The Boolean result comes from loadData. TRUE shows the results, sorted by distance
            // when sortField is "distance". FALSE navigates back. Nothing happens while sortBtn is
            // null.
            if ((Boolean) result) {
                fragment.showResults("distance".equalsIgnoreCase(fragment.sortField));
            } else {
                ((BaseMtripActivity) fragment.getActivity()).onBackNavigate();
            }
        }
    }

    /**
     * Returns FALSE when the task stops early, when no subject is loaded, or when any exception is
     * thrown. Otherwise returns TRUE.
     */
    private Boolean loadData() {

        if (fragment.isActivityGone() || isCancelled()) {
            return Boolean.FALSE;
        }
        getClass().getName();
        new Diagnostics();
        try {

            // loadState has to run first, because it sets the subject that every later step reads.
            fragment.loadState();
            if (fragment.subject == null) {
                return Boolean.FALSE;
            }

            // Published after loadState, so initSearchField and the subject checks see the loaded
            // subject.
            publishProgress(2);

            final SharePostDao db = SharePostDao.getInstance(fragment.getContext());

            // The main trip supplies the day, the period and the trip id, and the sort field is
            // chosen from it.
            final Trip trip = Trip.getMain(db);
            fragment.dayIndex = trip.currentDay;
            fragment.periodIndex = trip.currentPeriod;
            fragment.currentTripId = trip.primaryKey;
            fragment.sortField = KeyboardUtils.getSortField(fragment.subjectId, fragment.subject.isDateBased(), trip, fragment.getSortKey(), db);

            // A bounding box is created when none is stored yet.
            if (BoundingBox.load(db) == null) {
                BoundingBox.create(db);
            }

            if (fragment.isActivityGone() || isCancelled()) {
                return Boolean.FALSE;
            }

            // Date sorts read the stored start and end (-1 when unset), and
            // GuideUtils.getDateRange resolves them against the trip. Index 0 of the range is the
            // start and index 1 the end.
            if ("trip_dates".equalsIgnoreCase(fragment.sortField) ||
                    "ac_date".equalsIgnoreCase(fragment.sortField)) {

                // Dates filter
                final long startDate = fragment.appData.getLong(fragment.getStartDateKey(), -1);
                final long endDate = fragment.appData.getLong(fragment.getEndDateKey(), -1);
                if (fragment.subject != null) {
                    fragment.subject.isDateBased();
                }

                Date[] dateRange = GuideUtils.getDateRange(startDate, endDate, trip);

                publishProgress(3,
                        SortKeyLookup.getSortKeyName(db, fragment.sortField),
                        dateRange[0],
                        dateRange[1],
                        fragment.isAscending);
            } else {

                publishProgress(3,
                        SortKeyLookup.getSortKeyName(db, fragment.sortField),
                        fragment.isAscending);
            }

            if (fragment.isActivityGone() || isCancelled()) {
                return Boolean.FALSE;
            }

            // The category stat is recorded only when there are items and isDataAvailable is
            // false. Without a subject the id -1 is used.
            boolean hasItems = !fragment.hasNoData(db);
            boolean filtersEnabled = fragment.isDataAvailable();
            if (hasItems && !filtersEnabled) {
                CategoryStat.record(fragment.subject != null ? fragment.subject.subjectId : -1, 1, db);
            }

            publishProgress(6,
                    (fragment.subject != null) && fragment.subject.filterable,
                    filtersEnabled,
                    hasItems);

            if (fragment.isActivityGone() || isCancelled()) {
                return Boolean.FALSE;
            }

            // The pass tour and the overview are published only in guide browsing and never inside
            // the pass tour activity itself.
            if (!(fragment.getActivity() instanceof GuideBrowserListPassTourActivity) &&
                    (AppSession.getInstance().browseSubject == BrowseSubject.GUIDE)) {

                boolean isChild = fragment instanceof ChildBrowserFragment;

                // Pass tour
                publishProgress(5,
                        !isChild && (fragment.tagId <= 0) ? SubjectItem.getSubjectPicture(db, fragment.subjectId) : null);

                if (fragment.isActivityGone() || isCancelled()) {
                    return Boolean.FALSE;
                }

                // Top files
                publishProgress(4,
                        (fragment.tagId <= 0) && !isChild && fragment.subject.hasDescription);
            }

        } catch (Exception e) {
            // The error is logged, and FALSE makes onPostExecute navigate back.
            AppUtils.logError(e, false);
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
