/*
 * Map view of browse results for a subject read from the app session, with GUIDE as the fallback.
 * Session keys join the subject, subjectId and guide id. Some keys use GuideBrowserListActivity's
 * name so this map shares state with the list screen. What an item action does depends on the
 * subject. The trip subjects add or remove a visit at the current day offset and period.
 * Accommodation puts the POI in the draft day, and the genius subject computes visit state and
 * opens trip genius. Picked dates are stored before moving on to trip genius or the trip map.
 */
package com.velbevik.view.map;

import android.os.Bundle;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.DistanceAwareQuery;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.model.BrowseSubject;
import com.velbevik.model.DayPeriod;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.browse.DateRangePicker;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapActivity extends BaseGuideBrowserMapActivity implements DateSelectionDialog.DatesSelectedListener {
	/**
	 * Set in initBilling and again in initSubjectType, and cleared in onDestroy. The key getters
	 * call toString on it, so they need it set.
	 */
	private BrowseSubject subjectType;

	@Override
	public final void initBilling(final Bundle savedInstanceState) {
		// The subject is read before super.initBilling, and only while the activity is not
		// finishing.
		if (!isFinishing()) {
			subjectType = AppSession.getInstance().browseSubject;
			if (subjectType == null) {
				subjectType = BrowseSubject.GUIDE;
			}
		}
		super.initBilling(savedInstanceState);
	}

	@Override
	public final Class getActivityClass() {
		return GuideBrowserListActivity.class;
	}

	@Override
	public final void onBackNavigate() {
		// Reads the session's subject directly rather than subjectType, so it does not get the
		// GUIDE fallback.
		AppNavigator.openBrowserList(this, true, AppSession.getInstance().browseSubject, subjectId, -1);
	}

	@Override
	public final void onResult(final int requestCode, final String key, final Object value) {
		super.onResult(requestCode, key, value);
		// Request 45 leads to trip genius for the genius subject; every other subject opens the
		// itinerary that fits the trip's status.
		if (requestCode == 45) {
			switch (subjectType) {
			case ACCOMODATION_GENIUS:
				AppNavigator.openTripGenius(GuideBrowserMapActivity.this, true, -1);
				break;
			default:
				AppNavigator.openItineraryByStatus(this, SharePostDao.getInstance(getApplicationContext()));
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		subjectType = null;
	}

	@Override
	public final String getCurrentSubjectKey() {
		AppConfig.load(getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + subjectType.toString() + "_" + GuideBrowserListActivity.class.getName() + "_"
				+ AppConfig.guideId;
	}

	@Override
	public final String getMessKey() {
		AppConfig.load(getApplicationContext());
		// No separator follows "mess", unlike the base class's "mess_" key.
		return "mess" + subjectType.toString() + "_" + AppConfig.guideId;
	}

	@Override
	public final String getStartDateKey() {
		AppConfig.load(getApplicationContext());
		// The start, end, option, category, selection and municipality keys include subjectId, so
		// each subject id keeps its own values. With subjectId 5 and guide id 3, the start key
		// ends in "_5_3".
		return "optComp_new_startdate_" + subjectType.toString() + "_" + subjectId + "_" + AppConfig.guideId;
	}

	@Override
	public final String getEndDateKey() {
		AppConfig.load(getApplicationContext());
		return "optComp_new_enddate_" + subjectType.toString() + "_" + subjectId + "_" + AppConfig.guideId;
	}

	@Override
	public final String getOptCompKey() {
		AppConfig.load(getApplicationContext());
		return "optComp_new_" + subjectType.toString() + "_" + subjectId + "_" + AppConfig.guideId;
	}

	@Override
	public final String getCategoryKey() {
		AppConfig.load(getApplicationContext());
		return "current_category_key_" + subjectType.toString() + "_" + subjectId + "_" + AppConfig.guideId;
	}

	@Override
	public final String getCurrentSelectionKey() {
		AppConfig.load(getApplicationContext());
		return "current_selection_" + subjectType.toString() + "_" + subjectId + "_" + AppConfig.guideId;
	}

	@Override
	public final String getPoiIdKey() {
		AppConfig.load(getApplicationContext());
		return "id_poi_key_of_br_" + subjectType.toString() + "_" + GuideBrowserListActivity.class.getName() + "_"
				+ AppConfig.guideId;
	}

	@Override
	public final String getCurrentPositionPoiKey() {
		AppConfig.load(getApplicationContext());
		return "CURRENT_POSITION_POI_" + subjectType.toString() + "_" + GuideBrowserListActivity.class.getName() + "_"
				+ AppConfig.guideId;
	}

	@Override
	public final String getCurrentMunicipalityKey() {
		AppConfig.load(getApplicationContext());
		return "current_municipality_key_" + subjectType.toString() + "_" + subjectId + "_" + AppConfig.guideId;
	}

	@Override
	public final CursorQuery createLocationProvider() {
		// Results are queried relative to the current location.
		return new DistanceAwareQuery(location);
	}

	@Override
	final void openListScreen() {
		AppNavigator.openBrowserList(this, true, subjectType, subjectId, -1);
	}

	@Override
	protected final boolean initSubjectType() {
		subjectType = AppSession.getInstance().browseSubject;
		if (subjectType == null) {
			subjectType = BrowseSubject.GUIDE;
		}
		return super.initSubjectType();
	}

	@Override
	protected final void onItemSelected(final int motherId, final int poiId) {
		showDatePicker(motherId, poiId, selectionKey);
	}

	@Override
	public final void onItemAction(final BaseGuideBrowserMapActivity.BrowserItem item) {
		final SharePostDao sharePostDao = SharePostDao.getInstance(getApplicationContext());
		switch (subjectType) {
		case ADD_TO_MY_TRIP:
		case ADD_TO_MY_TRIP_FROM_FAVORITE:
			item.checkBox.setChecked(true);
			if (item.inTrip) {
				// For an item already in the trip, nothing is added or removed unless both the day
				// offset and the period are zero or more. An existing visit in that slot is
				// removed; otherwise the POI is added if available then.
				if (dayOffset >= 0 && dayPeriod >= 0) {
					if (TripVisits.visitExists(sharePostDao, item.poiId, dayOffset, dayPeriod, currentTripId)) {
						// inTrip changes only when the removal reports success. The marker is
						// refreshed either way.
						if (TripVisits.removeVisit(item.poiId, dayOffset, dayPeriod, true, true, currentTripId, true, this, sharePostDao)) {
							item.checkBox.setChecked(true);
							item.inTrip = false;
						}
						refreshPoiMarker(item.poiId);
					} else {
						// is the Poi Open/Available ???
						final Poi poi = new Poi(item.poiId, item.subject);
						// The day is worked out in GMT from the main trip's start. Offsets 0 and 1
						// both give the start date, and offset n≥2 adds n-1 days, so offset 3
						// gives start plus 2 days.
						final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						calendar.setTimeInMillis(Trip.getMain(SharePostDao.getInstance(getApplicationContext())).startDate);
						if (dayOffset >= 2) {
							calendar.add(Calendar.DATE, dayOffset - 1);
						}
						if (poi.isAvailableOn(calendar.getTime(), sharePostDao, DayPeriod.fromValue(dayPeriod))) {
							if (TripVisits.addNearestVisit(item.poiId, dayOffset, dayPeriod, currentTripId, this, sharePostDao)) {
								item.checkBox.setChecked(false);
								item.inTrip = true;
							}
							refreshPoiMarker(item.poiId);
						} else {
							// The POI and its checkbox are kept pending while the user answers the
							// dialog. The message's string resource doubles as the dialog's
							// request id.
							pendingPoiId = item.poiId;
							pendingCheckBox = item.checkBox;
							AppNavigator.showTitledDialog(this, getString(R.string.Cancel), getString(R.string.Add_to_the_trip),
									getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
									R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
						}
					}
				}
			} else {
				// is the Poi Open/Available ???
				final Poi poi = new Poi(item.poiId, item.subject);
				final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.setTimeInMillis(Trip.getMain(SharePostDao.getInstance(getApplicationContext())).startDate);
				if (dayOffset >= 2) {
					calendar.add(Calendar.DATE, dayOffset - 1);
				}
				// Items not yet in the trip are checked with isOpenOn for the day alone, without
				// the period that isAvailableOn takes above.
				if (poi.isOpenOn(calendar.getTime(), sharePostDao)) {
					if (TripVisits.addNearestVisit(item.poiId, dayOffset, dayPeriod, currentTripId, this, sharePostDao)) {
						item.checkBox.setChecked(false);
						item.inTrip = true;
					}
					refreshPoiMarker(item.poiId);
				} else {
					pendingPoiId = item.poiId;
					pendingCheckBox = item.checkBox;
					AppNavigator.showTitledDialog(this, getString(R.string.Cancel), getString(R.string.Add_to_the_trip),
							getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
							R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
				}
			}
			// The map fragment is refreshed after every trip-subject action, whichever branch ran.
			mapFragment.refresh(false);
			break;
		case ACCOMODATION:
			item.checkBox.setChecked(true);
			DateRangePicker.addPoiToTrip(item.poiId, MapConstants.DRAFT_DAY_OFFSET, this, subjectType);
			break;
		case ACCOMODATION_GENIUS:
			// Visit state is computed before trip genius opens.
			Poi.computeVisitState(item.poiId, sharePostDao);
			AppNavigator.openTripGenius(GuideBrowserMapActivity.this, true, -1);
			break;
		default:
			break;
		}
	}

	@Override
	protected final void showDatePicker(final int optCompId, final int poiId, final String poiName) {
		// The municipality comes from the session, with an empty string as the default.
		DateRangePicker.show(optCompId, subjectId, false, subjectType, this, getSupportFragmentManager(), null, poiId, poiName,
				session.getString(getCurrentMunicipalityKey(), ""));
	}

	@Override
	public final void onDatesSelected(final int startDate, final int endDate, final int optionalComponentId) {
		// The dates are saved first so the next screen can read them.
		KeyboardUtils.storeDates(this, startDate, endDate, optionalComponentId);
		if (subjectType == BrowseSubject.ACCOMODATION_GENIUS) {
			AppNavigator.openTripGenius(GuideBrowserMapActivity.this, true, -1);
		} else {
			AppNavigator.openTripByMapMode(GuideBrowserMapActivity.this, true);
		}
	}
}
