/*
 * Lets the user set arrival and departure dates for the main trip, then either load a saved trip
 * from the account or start a manual or genius planning flow. initBilling sizes the header image,
 * wires the buttons and loads the main trip in the background to prefill the date fragment. The
 * manual and genius buttons first validate and save the dates in submitTripDates. Its success path
 * calls onItemPicked with the private request code, which routes to the chosen screen. Loading a
 * trip needs an account; without one a login dialog opens, and onLoginResult continues to
 * LoadTripActivity.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velbevik.AppNavigator;
import com.velbevik.api.GuideCatalog;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.login2.LoginFragment;
import com.velbevik.view.fragment.login2.LoginSelectionDialog;
import com.velbevik.view.guide.GuideActivity;

import java.util.Date;

public class MyTripActivity extends BaseMtripActivity implements
		View.OnClickListener, AdapterDialog.ItemPickedListener, LoginFragment.LoginSelectionListener {

	/**
	 * The main trip, set by the initial background load or fetched by submitTripDates when it is
	 * still null.
	 */
	private Trip trip;
	TowDateFragment dateFragment;

	private View geniusView;
	private View manualAddView;

	@Override
	public void onLoginResult(int requestCode, int signInStatus) {
	 

		// Status 54 together with a stored account opens the trip list; any other result leaves
		// the user on this screen.
		if (signInStatus == 54
				 
				&& AppPreferences.hasAccount(getApplicationContext())) {

			 
			AppNavigator.startActivity(this, LoadTripActivity.class, false);

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.trip = null;
		this.dateFragment = null;

		this.geniusView = null;
		this.manualAddView = null;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.loadTripBtn:
			// When showUpgradeDialog returns true, nothing else happens for this tap.
			if (showUpgradeDialog()) {
				return;
			}
			if (AppPreferences.hasAccount(getApplicationContext())) {
				AppNavigator.startActivity(this, LoadTripActivity.class, false);
			 } else {

				// onLoginResult later accepts only status 54.
				LoginSelectionDialog.showDialog(getSupportFragmentManager(),
						54, 54);
			}
			break;
		case R.id.geniusLL:
			// The event id chooses the destination in onItemPicked once the dates are saved:
			// 12111112 for the genius flow, 12111111 for the manual one.
			submitTripDates(12111112);
			break;
		case R.id.manualyAddPlaceLL:
			submitTripDates(12111111);
			break;

		}

	}

	private void submitTripDates(final int eventId) {
		final AsyncTask task = new AsyncTask() {

			SaveResult saveDate() {

				try {
					final SaveResult res = new SaveResult();
					res.success = true;

					final long startDate = dateFragment.getArrivalMillis();
					final long endDate = dateFragment.getDepartureMillis();

					final Date departureDate = new Date(endDate);
					final Date arrivalDate = new Date(startDate);

					// Departure before arrival is rejected first. After that, a daysBetween result
					// under 0.5 is rejected with the same-day message.
					if (departureDate.before(arrivalDate)) {
						res.success = false;
						res.message = getString(R.string.Your_departure_date_must_be_after_your_arrival_date);
					} else if (TimeUtils.daysBetween(startDate, endDate) < 0.5) {
						res.success = false;
						res.message = getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods);
					} else {
						getApplicationContext();
						AppSettings.getInstance();
					}

					// Only a valid range is written. The main trip is fetched if none is loaded
					// yet, both dates are converted with StringUtils.toLocalTime, and the trip is
					// saved and cached.
					if (res.success && dateFragment != null) {
						if (trip == null) {
							trip = Trip.getMain(SharePostDao.getInstance(getApplicationContext()));
						}
						trip.setStartDate(StringUtils.toLocalTime(dateFragment.getArrivalMillis(), false));
						trip.setEndDate(StringUtils.toLocalTime(dateFragment.getDepartureMillis(), false));

						// Keep in cache and save the start date
						Trip.saveAndCache(trip, true,
								SharePostDao.getInstance(getApplicationContext()));
					}

					return res;
				} catch (Exception ex) {
					// An exception yields null, and onPostExecute then only re-enables the two
					// buttons.
					AppUtils.logError(ex, false);
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Both start buttons stay disabled while the save runs, so a second tap cannot
				// start another save.
				if (geniusView != null) {
					geniusView.setEnabled(false);
				}
				if (manualAddView != null) {
					manualAddView.setEnabled(false);
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return saveDate();
			}

			@Override
			protected void onPostExecute(Object result) {

				super.onPostExecute(result);
				// If the activity is finishing, the buttons stay disabled and no message or
				// navigation follows.
				if (!isFinishing()) {
					final SaveResult res = (SaveResult) result;
					try {
						if (res != null) {
							if (res.success) {

								// Reuses onItemPicked with the private request code so that both
								// routes live in one switch.
								onItemPicked(MyTripActivity.AGENCY_DIALOG_REQ_CODE, eventId);

							} else {
								AppNavigator.showOkMessageDialog(MyTripActivity.this, res.message);
							}
						}

					} finally {
						if (geniusView != null) {
							geniusView.setEnabled(true);
						}
						if (manualAddView != null) {
							manualAddView.setEnabled(true);
						}
					}
				}

			}
		};
		task.execute();
	}



	@Override
	public void onItemPicked(int requestCode, int optionId) {
		if (requestCode == AGENCY_DIALOG_REQ_CODE) {

			switch (optionId) {
			// manual trip
			case 12111111:
				setResult(Activity.RESULT_OK);
				AppNavigator.openTripByMapMode(this, true);
				break;

			// genius trip
			case 12111112:
				// Request code 30 brings the result back to onActivityResult, which opens the trip
				// map only if the main trip then has dates.
				AppNavigator.openTripGenius(this, false,
						30);
				break;

			}
		}
	}

	@Override
	public void initBilling(Bundle savedInstanceState) {

		super.initBilling(savedInstanceState);
		AppPreferences.getCodeA();
		setContentView(R.layout.my_trip_activity);

		final ImageView imageView = findViewById(R.id.headerIV);
		int height = session.screenHeight;
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		 
		// The header takes a third of the session's screen height; for example, 1800 px gives 600
		// px.
		params.height = height / 3;
		final Context context = getApplicationContext();
		AppConfig.load(context);
		final String guideName = AppConfig.guideId;
		final String guidePath = StoragePaths.forContext(context).getPath(guideName);
		PictureLoader.load(guidePath, GuideCatalog.buildUrl(guidePath, "graphics", context), imageView, StoragePaths.forContext(context).getBaseDir());

		// The save and prefill steps both read and write the dates through this fragment.
		this.dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);

		getApplicationContext();
		AppSettings.getInstance();
		

		findViewById(R.id.loadTripBtn).setOnClickListener(this);

		// Genius

		geniusView = findViewById(R.id.geniusLL);

		// The genius button is hidden and gets no click listener unless the settings enable it.
		if (!AppSettings.getInstance(getApplicationContext()).tripGeniusEnabled) {
			geniusView.setVisibility(View.GONE);
		} else {
			geniusView.setOnClickListener(this);
		}

		// Manual trip

		manualAddView = findViewById(R.id.manualyAddPlaceLL);
		manualAddView.setOnClickListener(this);

		final AsyncTask task = new AsyncTask() {

			Trip loadTrip() {
				try {
					return Trip.getMain(SharePostDao.getInstance(getApplicationContext()));
				} catch (Exception ex) {
					AppUtils.logError(ex, false);
				}
				return null;
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return loadTrip();
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					trip = (Trip) result;
					// A null trip from a failed load leaves the date fragment untouched.
					if (trip != null) {
						getApplicationContext();
						AppSettings.getInstance();
						dateFragment.setDates(trip.getStartMillis(), trip.getEndMillis(), true, getApplicationContext());
					}
				}
			}
		};

		task.execute();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 30 comes from the genius flow; its result code is ignored, and the page stays
		// open unless the main trip now has dates.
		if (requestCode == 30) {

			// Make sure there is an existing trip otherwise do not leave this
			// page
			if (Trip.getMain(SharePostDao.getInstance(getApplicationContext()))
					.hasDates()) {
				AppNavigator.openTripByMapMode(this, true);

			}
			return;
		}

		// result of facebook login
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 34) {
			// Only a facebook-session extra equal to 30 opens the map and closes this screen;
			// missing data or another value keeps the user here.
			if (data != null) {
				final int step = data.getIntExtra(
						"facebook-session", -1);
				if (step == 30) {
					// The user logged in successfully with facebook, we can open
					// the map
					AppNavigator.openTripByMapMode(this, true);
					finish();
				}
			}
			return;
		}

		// Every other request goes to the base class.
		super.onActivityResult(requestCode, resultCode, data);

	}


	

	@Override
	public void onBackNavigate() {

		// Back navigation opens GuideActivity through AppNavigator instead of just finishing this
		// screen.
		AppNavigator.startActivity(this, GuideActivity.class, true);
		

	}

	/**
	 * Outcome of a date save; message is set only when success is false.
	 */
	public static final class SaveResult {
		public boolean success;
		public String message;
	}

	/**
	 * Private request code linking submitTripDates to the switch in onItemPicked.
	 */
	private static final int AGENCY_DIALOG_REQ_CODE = 1045;

 

}
