/*
 * Loads a browse list screen off the UI thread and drives its setup through progress messages
 * whose first element is an integer code. onPreExecute shows progress and clears results. The
 * background step then prepares data, stores trip and sort fields on the shared fragment and
 * publishes codes 2, 3 and 6, plus 5 and 4 for guide browsing. onProgressUpdate dispatches each
 * code to view updates on the UI thread. onPostExecute either reports an error or sorts the
 * results, with distance sorting as a special case.
 */
package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.velbevik.AppNavigator;
import com.velbevik.model.BrowseSubject;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.model.GuideCatalog;
import com.velbevik.model.GuideInfo;
import com.velbevik.poi.Trip;
import com.velbevik.model.TripStatusRecorder;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.SortKeyLookup;
import com.velbevik.session.AppSession;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.adapter.BrowseAdapter;

import java.util.Date;

final class BaseBrowserListFragment$2 extends AsyncTask {

	/**
	 * Every callback and both static helpers read and write the fragment's state through this
	 * reference.
	 */
	final BaseBrowserListFragment fragment;

	BaseBrowserListFragment$2(BaseBrowserListFragment browserlistfragment) {
		super();
		fragment = browserlistfragment;
	}

	/**
	 * Returns false if the fragment is detached, the task is cancelled, no browse item exists
	 * after prepareData, or anything throws. It repeats the detach/cancel check between stages so
	 * a closed screen stops early, and returns true only after the last stage.
	 */
	private Boolean loadInBackground() {
		boolean flag = fragment.isDetachedFromUi();
		if (flag || isCancelled()) {
			return Boolean.valueOf(false);
		}
		getClass().getName();
		new Diagnostics();
		try {
			// Must run first: browseItem is checked right after it and used by every later stage.
			fragment.prepareData();
			if (fragment.browseItem == null)
				return Boolean.valueOf(false);
			// Code 2 goes out before database work, so view setup runs on the UI thread while
			// loading continues.
			publishProgress(new Object[] { Integer.valueOf(2) });
			SharePostDao db = SharePostDao.getInstance(fragment.getContext());
			Trip tripDetails = Trip.getMain(db);
			// Trip fields are written on the worker thread, before the sort field is derived from
			// the same trip.
			fragment.tripStartDate = tripDetails.startDate;
			fragment.tripEndDate = tripDetails.endDate;
			fragment.tripId = tripDetails.primaryKey;
			// sortField later decides the shape of message 3 and whether onPostExecute sorts by
			// distance.
			fragment.sortField = KeyboardUtils.getSortField(fragment.guideId, fragment.browseItem.hasDates(), tripDetails,
					fragment.getFilterArgs(), db);
			// A bounding box is created only when none is stored yet.
			if (BoundingBox.load(db) == null)
				BoundingBox.create(db);
			if (fragment.isDetachedFromUi() || isCancelled())
				return Boolean.valueOf(false);
			// Date sorts send five elements: code, sort key name, start date, end date and
			// sortLabel. Other sorts send three: code, name and sortLabel. onProgressUpdate tests
			// the same field to read them back; for example, "AC_DATE" also matches because the
			// comparison ignores case.
			if ("trip_dates".equalsIgnoreCase(fragment.sortField) || "ac_date".equalsIgnoreCase(fragment.sortField)) {
				// -1 stands for a missing stored preference; both values go to
				// GuideUtils.getDateRange with the trip, and only the first two dates it returns
				// are sent.
				long start = fragment.prefStore.getLongPref(fragment.getStartPrefKey(), -1L),
						end = fragment.prefStore.getLongPref(fragment.getEndPrefKey(), -1L);
				if (fragment.browseItem != null && fragment.browseItem.hasDates())
					;
				Date adate[] = GuideUtils.getDateRange(start, end, tripDetails);
				publishProgress(new Object[] { Integer.valueOf(3), SortKeyLookup.getSortKeyName(db, fragment.sortField), adate[0], adate[1], fragment.sortLabel });
			} else {
				publishProgress(new Object[] { Integer.valueOf(3), SortKeyLookup.getSortKeyName(db, fragment.sortField), fragment.sortLabel });
			}
			if (fragment.isDetachedFromUi() || isCancelled()) {
				return Boolean.valueOf(false);
			}
			// Trip status is recorded only inside a trip and outside the favorite filter, using -1
			// when there is no browse item.
			boolean inTrip = fragment.checkInTrip(db);
			boolean filter = fragment.isFavorite();
			if (inTrip && !filter) {
				TripStatusRecorder.record((fragment.browseItem != null ? fragment.browseItem.id : -1), inTrip, db);
			}
			// Message 6 has four elements: code 6, whether the browse item is a favorite (false if
			// it is missing), the favorite filter flag and the in-trip flag. applyProgressState
			// receives the whole array.
			Object asd[] = new Object[4];
			asd[0] = Integer.valueOf(6);
			Object obj1, obj2, obj3;
			if(fragment.browseItem == null || !fragment.browseItem.favorite){
				obj1 = Boolean.FALSE;
			}
			else{
				obj1 = Boolean.TRUE;
			}
			asd[1] = obj1;
			if(filter){
				obj2 = Boolean.TRUE;
			}
			else{
				obj2 = Boolean.FALSE;
			}
			asd[2] = obj2;
			if(inTrip){
				obj3 = Boolean.TRUE;
			}
			else{
				obj3 = Boolean.FALSE;
			}
			asd[3] = obj3;
			publishProgress(asd);
			if (fragment.isDetachedFromUi() || isCancelled()) {
				return Boolean.valueOf(false);
			}
			// This guide-only stage is skipped for GuideBrowserListPassTourActivity or when the
			// session's browse subject is not GUIDE.
			if (!(fragment.getActivity() instanceof GuideBrowserListPassTourActivity)
					&& AppSession.getInstance().browseSubject == BrowseSubject.GUIDE) {
				boolean isCustomList = fragment instanceof CustomBrowserListFragment;
				Object guidesummary = null;
				// A summary is loaded only for non-custom lists with bookedCount at or below zero;
				// otherwise null is sent and case 5 hides the photo container.
				if (!isCustomList && fragment.bookedCount <= 0)
					guidesummary = GuideCatalog.loadSummary(db, fragment.guideId);
				publishProgress(new Object[] { Integer.valueOf(5), guidesummary });
				if (fragment.isDetachedFromUi() || isCancelled())
					return Boolean.valueOf(false);
				boolean tourPass = false;
				// The tour-pass flag is true only with no bookings, a non-custom list and a browse
				// item marked tourPass; message 4 then shows the favorite view.
				if (fragment.bookedCount <= 0 && !isCustomList && fragment.browseItem.tourPass)
					tourPass = true;
				publishProgress(new Object[] { Integer.valueOf(4), Boolean.valueOf(tourPass) });
			}
		} catch (Exception e) {
			// Any failure is logged and turned into false, so onPostExecute shows the error
			// message.
			AppUtils.logError(e, false);
			return Boolean.valueOf(false);
		}
		return Boolean.valueOf(true);
	}

	@Override
	protected final Object doInBackground(Object[] objects) {
		return this.loadInBackground();
	}

	@Override
	protected final void onPostExecute(Object o) {
		// The cast holds because loadInBackground only ever returns a Boolean.
		Boolean result = (Boolean) o;
		if (this.fragment.isDetachedFromUi() || isCancelled()) {
			return;
		}
		if (fragment.listView == null) {
			return;
		}
		// Failure is reported through the activity, which must be a BaseMtripActivity for this
		// cast to succeed.
		if (!result.booleanValue()) {
			((BaseMtripActivity) fragment.getActivity()).showInfo(R.string.An_error_has_occured__please_try_later);
			return;
		}
		BaseBrowserListFragment browserlistfragment = fragment;
		boolean flag = false;
		// Only a distance sort (case-insensitive, e.g. "Distance") passes true to applySort.
		if ("distance".equalsIgnoreCase(browserlistfragment.sortField)) {
			flag = true;
		} else {
			flag = false;
		}
		fragment.applySort(flag);
	}

	@Override
	protected final void onPreExecute() {
		// Runs on the UI thread before the background work starts, so stale results are cleared
		// first.
		fragment.showProgress();
		fragment.clearResults();
	}

	@Override
	protected final void onProgressUpdate(Object[] aobj) {
		// Messages that arrive after detach or cancel, or that are null, empty or lack a code, are
		// dropped. Codes with no case do nothing.
		boolean flag = fragment.isDetachedFromUi();
		if (flag || isCancelled()) {
			return;
		}
		if (aobj == null)
			return;
		if (aobj.length <= 0)
			return;
		if (aobj[0] == null)
			return;
		int j;
		try {
			// The code is parsed from its string form, so Integer 3 or "3" both give 3; a
			// non-numeric code is logged and the message dropped.
			j = Integer.valueOf(aobj[0].toString()).intValue();
			getClass().getName();
			new Diagnostics((byte) 0);
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return;
		}
		switch (j) {
		case 2: {
			try {
				fragment.setupViews();
				// The favorites layout appears only for guideId 900001 under FAVORITE_LIST: the
				// page is tracked, the load button clicks go to the fragment, the back button is
				// shown and the loading view is hidden.
				if (this.fragment.guideId == 900001 && AppSession.getInstance().browseSubject == BrowseSubject.FAVORITE_LIST) {
					AnalyticsTracker.trackPage("Favorites", true, false, this.fragment.getContext());
					View obj = this.fragment.getView().findViewById(R.id.loadFavoriteBtn);
					obj.setOnClickListener(this.fragment);
					obj.setVisibility(View.VISIBLE);
					this.fragment.getView().findViewById(R.id.backBtn).setVisibility(View.VISIBLE);
					if (this.fragment.loadingView != null) {
						this.fragment.loadingView.setVisibility(View.INVISIBLE);
					}
				}
				// This runs after the favorites branch, so the add-to-trip subjects hide the back
				// button even if it was just shown.
				if (AppSession.getInstance().browseSubject == BrowseSubject.ADD_TO_MY_TRIP
						|| AppSession.getInstance().browseSubject == BrowseSubject.ADD_TO_MY_TRIP_FROM_FAVORITE) {
					this.fragment.getView().findViewById(R.id.backBtn).setVisibility(View.GONE);
				} else if (this.fragment instanceof CustomBrowserListFragment
						|| AppSession.getInstance().browseSubject == BrowseSubject.GUIDE) {
					this.fragment.getView().findViewById(R.id.backBtn).setVisibility(View.VISIBLE);
				}
				BrowseAdapter adapter = fragment.adapter;
				boolean isCompact = false;
				// Compact rows are used on tablet screens, except for guideId 900001.
				if (fragment.guideId != 900001 && AppUtils.isTabletScreen(fragment.getContext().getResources()))
					isCompact = true;
				adapter.setCompact(isCompact);
				this.fragment.recyclerView.setAdapter(this.fragment.adapter);
				if (this.fragment.browseItem != null && this.fragment.browseItem.hasDates()) {
					// The dates header is filled only when the browse item carries dates.
					this.fragment.dateSeparator.setText("'");
					this.fragment.datesTitle.setText(R.string.Dates);
				}
				this.fragment.applyFilter(this.fragment.activeFilter);
				this.fragment.showHeader(this.fragment.headerTitle);
				// A successful setup returns here, so the break below is reached only after a
				// logged exception.
				return;
			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
			break;
		}
		case 3:
			try {
				// This mirrors the layout chosen in loadInBackground; a null name becomes "", and
				// the sort label sits at index 4 or 2.
				if ("trip_dates".equalsIgnoreCase(fragment.sortField)
						|| "ac_date".equalsIgnoreCase(fragment.sortField)) {
					String s = "";
					if (aobj[1] != null)
						s = aobj[1].toString();
					fragment.updateResults(fragment.sortField, (Date) aobj[2], (Date) aobj[3], s,
							(Boolean) aobj[4]);
				} else {
					String s1 = "";
					if (aobj[1] != null)
						s1 = aobj[1].toString();
					fragment.updateResults(fragment.sortField, null, null, s1, (Boolean) aobj[2]);
				}
			} catch (Exception e1) {
				AppUtils.logError(e1, false);
			}
			break;
		case 4:
			try {
				// The flag is reset first, so it stays false unless a true Boolean arrives and the
				// view exists.
				fragment.favoriteVisible = false;
				if (fragment.favoriteView == null) {
					return;
				}
				if (aobj[1] instanceof Boolean && ((Boolean) aobj[1]).booleanValue()) {
					fragment.favoriteVisible = true;
					fragment.favoriteView.setVisibility(View.VISIBLE);
					fragment.favoriteView.setOnClickListener(new FavoriteClickListener(this));
				} else {
					fragment.favoriteView.setVisibility(View.GONE);
				}
			} catch (Exception e2) {
				// On failure the view is hidden, inside its own try in case that call fails too.
				try {
					fragment.favoriteView.setVisibility(View.GONE);
				} catch (Exception e3) {
					AppUtils.logError(e3, false);
				}
			}
			break;
		case 5:
			try {
				// The summary array holds a Boolean at [0], a picture path at [1] and a number at
				// [2], which is parsed to an int for PictureLoader. The container shows only when
				// [0] is true, and the image only when the path is not blank.
				fragment.photoLoaded = false;
				if (fragment.photoContainer == null)
					return;
				Object[] summary = (Object[]) aobj[1];
				if (summary != null && summary[0] instanceof Boolean && ((Boolean) summary[0]).booleanValue()) {
					fragment.photoLoaded = true;
					ImageView imageview = (ImageView) fragment.photoContainer.findViewById(R.id.photoIV);
					imageview.setVisibility(View.GONE);
					if (summary[1] != null) {
						String s2 = summary[1].toString();
						if (!StringUtils.isBlank(s2)) {
							imageview.setVisibility(View.VISIBLE);
							PictureLoader.load(imageview, s2,
									Integer.valueOf(summary[2].toString()).intValue());
						}
					}
					fragment.photoContainer.setVisibility(View.VISIBLE);
					fragment.photoContainer.setOnClickListener(new PhotoClickListener(this));
				} else {
					fragment.photoContainer.setVisibility(View.GONE);
				}
			} catch (Exception e3) {
				// Any failure resets the flag and hides the container.
				fragment.photoLoaded = false;
				try {
					fragment.photoContainer.setVisibility(View.GONE);
				} catch (Exception e4) {
					AppUtils.logError(e4, false);
				}
			}
			break;
		case 6:
			try {
				// Receives the full four-element message built in loadInBackground.
				fragment.applyProgressState(aobj);
			} catch (Exception e4) {
				AppUtils.logError(e4, false);
			}
			break;
		}
	}

	// Shows the guide's text with the app's local files folder as base path.
	static void showGuideDescription(BaseBrowserListFragment$2 task) {
		// The description is read from the database for the fragment's guideId and shown with an
		// empty title.
		AppNavigator.showTextDialog(task.fragment.getActivity(),
				GuideInfo.getDescription(SharePostDao.getInstance(task.fragment.getContext()), task.fragment.guideId), "",
				"file://" + StoragePaths.getInstance(task.fragment.getContext()).getRootPath() + "/files", -16777216);
	}

	static void openGuidePage(BaseBrowserListFragment$2 task) {
		com.velbevik.cursor.GuideLauncher.openGuide(task.fragment.guideId, task.fragment.getActivity());
	}
}
