/*
 * Hosts the trip screen inflated from trip_activity and forwards page refresh requests to its
 * TripFragment. Successful results of two request codes are handed to MapDao to start a route.
 * Back navigation picks a start page on a background thread and maps it to a destination screen.
 * findStartPage returns PAGE_ITINERARY when the main trip has dates and visits, and PAGE_TRIP_DATE
 * otherwise.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.AppNavigator;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.fragment.trip.TripFragment;
import com.velbevik.view.fragment.transport.FragmentCallbacks;
import com.velbevik.view.guide.GuideActivity;

public class TripActivity extends BaseMtripActivity implements FragmentCallbacks {
 
	@Override
	public void onBackNavigate() {
		final AsyncTask task = new AsyncTask() {

			Integer findStartPage() {
				try {
					getApplicationContext();
					session.getRawValue("SELECTED_TAB_INDEX");

					// Dates and visits on the main trip lead to GuideActivity. Anything else,
					// including any exception while reading the trip, falls back to
					// PAGE_TRIP_DATE.
					final Trip trip = Trip.getMain(SharePostDao.getInstance(getApplicationContext()));
					if (trip.hasDatesAndVisits()) {
						return PAGE_ITINERARY;
					}
					return PAGE_TRIP_DATE;
				} catch (Exception ex) {
					AppUtils.logError(ex, false);
				}
				return PAGE_TRIP_DATE;
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return findStartPage();
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				// result is a non-null Integer, because findStartPage returns a constant on every
				// path.
				final int page = ((Integer) result).intValue();
				if (page == PAGE_EXPLORE) {
					AppNavigator.openExplorationMap(TripActivity.this);
				} else if (page == PAGE_BOOKING_AUTORIZED){
					TripActivity.this.finish();
				} else if (page == PAGE_BOOKING_NOT_AUTORIZED){
					AppNavigator.openTravelLogin(TripActivity.this, 44);
				}else if (page == PAGE_VOYAGE){
					AppNavigator.openVoyage(TripActivity.this,false);
				}else if (page == PAGE_OUT_OF_THE_BOX){
					AppNavigator.startActivity(TripActivity.this, SuggestedItineraryActivity.class,  true);
				}else if (page == PAGE_IAMTRIP){
					AppNavigator.openIAMtrip(TripActivity.this, false);
                }else if (page == PAGE_ITINERARY){
                    AppNavigator.startActivity(TripActivity.this, GuideActivity.class, true);
                }else if (page == PAGE_TRIP_DATE) {
					// The trip-date case leaves the choice of screen to openItineraryByStatus.
					AppNavigator.openItineraryByStatus(TripActivity.this, SharePostDao.getInstance(getApplicationContext()));
				}
			}
		};

		task.execute();

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK for request 645 or 923 starts a route, built from the data intent and the
		// stored end point id. super runs for every result.
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 645
						|| requestCode == 923)) {

			MapDao.startRouteFromIntent(data, AppPreferences.getEndPoiId(getApplicationContext()), this);

		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void initBilling(Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);

		// If inflating the layout throws, the error is logged and GuideActivity is started
		// instead.
		try {
			setContentView(R.layout.trip_activity);
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
			AppNavigator.startActivity(this, GuideActivity.class, true);
		}

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageHidden() {

	}

	@Override
	public void onPageRefresh() {
		refresh();
	}

	/**
	 * Reloads the trip screen of the layout (R.id.tripFragment).
	 */
	private void refresh() {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tripFragment);
		// Does nothing when the fragment is missing or of another type.
		if (fragment instanceof TripFragment) {
			((TripFragment) fragment).refresh();
		}
	}

	private static final int PAGE_EXPLORE = 1;
	private static final int PAGE_ITINERARY = 7;
	private static final int PAGE_TRIP_DATE = 8;
	private static final int PAGE_BOOKING_NOT_AUTORIZED = 3;
	private static final int PAGE_VOYAGE = 4;
	private static final int PAGE_OUT_OF_THE_BOX = 5;
	private static final int PAGE_IAMTRIP = 6;
	private static final int PAGE_BOOKING_AUTORIZED = 2;

	
}
