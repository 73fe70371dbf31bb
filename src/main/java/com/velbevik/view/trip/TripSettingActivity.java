/*
 * Screen for editing the main trip's name and its arrival and departure dates, and for resetting
 * the trip. initBilling builds the views and seeds the date picker from the stored trip, while a
 * loader started there fills the name field off the main thread; onDestroy clears both view fields
 * and destroys that loader. saveSettings checks the picked dates, writes the name and dates back
 * through SharePostDao, and calls TripVisits.deleteVisitsAfterDay for the new length. Reset is
 * confirmed through a dialog tagged with code 1047, which onDialogCancelled handles by running
 * resetTrip in a background task between two progress messages with id 145.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;

import com.velbevik.AppNavigator;
import com.velbevik.database.DatabaseInitializer;
import com.velbevik.database.SharePostDao;
import com.velbevik.time.TimeUtils;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.trip.dialog.DeleteItineraryDialogFragment;

import java.util.Calendar;
import java.util.Date;

public class TripSettingActivity extends BaseMtripActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<String> {

    /**
     * Looked up in initBilling; saveSettings reads arrival and departure from it, so it must be
     * set before any save, and it is null after onDestroy.
     */
    TowDateFragment dateFragment;
    /**
     * Read by saveSettings for the new trip name unless the name update is skipped.
     */
    EditText tripNameEditText;

    /**
     * A loader result that arrives while the activity is finishing, or after onDestroy has cleared
     * the field, is dropped.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<String> loader, String name) {
        if (!isFinishing() && (tripNameEditText != null)) {
            tripNameEditText.setText(name);
        }
    }

    @Override
    public androidx.loader.content.Loader<String> onCreateLoader(int id, Bundle args) {
        // The loader reads the main trip's name on a background thread and normalises it through
        // StringUtils.
        return new androidx.loader.content.AsyncTaskLoader<String>(this) {
            @Override
            public String loadInBackground() {
                return loadName();
            }

            private String loadName() {
                try {
                    return StringUtils.normalize(Trip.getMain(SharePostDao.getInstance(getApplicationContext())).name);
                } catch (Exception e) {
                    // Any exception while reading the trip ends in an empty result rather than a
                    // failed load.
                    return "";
                }
            }

            // AsyncTaskLoader does no work by itself when started, so forceLoad is what makes
            // loadInBackground run each time the loader starts.
            @Override
            public void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }
        };
    }

    /**
     * No data is cached by this loader, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<String> loader) {

    }

    @Override
    public void onDialogCancelled(int requestCode, String tag, Object data) {
        super.onDialogCancelled(requestCode, tag, data);

        // 1047 is the code DeleteItineraryDialogFragment puts in its arguments; its positive
        // (Delete) button comes back here, so only a confirmed reset reaches this branch.
        if (requestCode == 1047) {
            // onPostExecute posts message 145 whether or not the reset succeeded, and opens the
            // itinerary only on success; a finishing activity skips both steps.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPostExecute(Boolean ok) {
                    super.onPostExecute(ok);
                    if (!isFinishing()) {
                        postArg(145);
                        if (ok) {
                            AppNavigator.openItineraryByStatus(TripSettingActivity.this, SharePostDao.getInstance(getApplicationContext()));
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Progress id 145 must match the postArg call in onPostExecute.
                    postEmptyMessage(145);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return resetTrip(getApplicationContext());
                }

            }.execute();
        }
    }

    /**
     * Only delegates to the base class; the reset path runs through onDialogCancelled instead.
     */
    @Override
    public void onDialogConfirmed(int requestCode, String tag, Object data) {
        super.onDialogConfirmed(requestCode, tag, data);
    }

    /**
     * Static, so it needs only a Context for preferences and the DAO. It returns true only when
     * every step completes; the first exception returns false and skips the remaining steps.
     */
    public static Boolean resetTrip(Context context) {
        try {
            AppPreferences.clearViewKeys(context);
            AppPreferences.setMapMode2(-1, context);

            Trip.resetMainTrip(SharePostDao.getInstance(context));
            // These steps run after the trip reset, so a throw here still returns false even
            // though the preference and trip changes above have already taken effect.
            DatabaseInitializer dbi = new DatabaseInitializer(context);
            dbi.createTables();
            dbi.populateData();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The layout is set first, since every findViewById below depends on it.
     */
    @Override
    public void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        setContentView(R.layout.trip_setting_activity);
        Analytics.trackScreen("Setting");

        tripNameEditText = (EditText) findViewById(R.id.yourTripNameET);
        tripNameEditText.setHint(R.string.Enter_itinerary_name);
        getApplicationContext();
        AppSettings.reset();
        findViewById(R.id.saveBtn).setOnClickListener(new SaveTripClickListener(this));

        // Must be found before setDates below; a layout without a fragment under this id would
        // make that call throw.
        dateFragment = (TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);

        findViewById(R.id.resetTripBtn).setOnClickListener(new ResetTripClickListener(this));

        Trip trip = Trip.getMain(SharePostDao.getInstance(getApplicationContext()));
        // Seeds the picker with the stored trip's start and end in milliseconds, while the loader
        // fills the name separately.
        dateFragment.setDates(trip.getStartMillis(), trip.getEndMillis(), true, getApplicationContext());

        getApplicationContext();
        AppSettings.reset();
        // Loader id 0 matches destroyLoader(0) in onDestroy, and this activity receives its
        // callbacks.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onBackNavigate() {
        AppNavigator.openTripByMapMode(this, true);
    }

    /**
     * Nulls the view fields so that a late loader result is ignored, then destroys loader 0.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dateFragment = null;
        tripNameEditText = null;
        getSupportLoaderManager().destroyLoader(0);
    }

    // skipNameUpdate leaves the stored trip name untouched
    static void saveSettings(TripSettingActivity activity, boolean skipNameUpdate) {
        // Nothing is saved unless both checks pass. A departure earlier than arrival shows one
        // message; a span under 0.5 from TimeUtils.daysBetween shows another. Equal dates pass the
        // first check, because Date.before is false for equal times, and are left to the span
        // check.
        long start = activity.dateFragment.getArrivalMillis();
        long end = activity.dateFragment.getDepartureMillis();
        long checkedStart = activity.dateFragment.getArrivalMillis();
        long checkedEnd = activity.dateFragment.getDepartureMillis();
        boolean valid;
        if (new Date(checkedEnd).before(new Date(checkedStart))) {
            AppNavigator.showOkMessageDialog(activity, activity.getString(R.string.Your_departure_date_must_be_after_your_arrival_date));
            valid = false;
        } else {
            valid = true;
        }
        // trips shorter than half a day are rejected
        if (valid && TimeUtils.daysBetween(start, end) < 0.5) {
            AppNavigator.showOkMessageDialog(activity,
                    activity.getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods));
            valid = false;
        } else {
            activity.getApplicationContext();
            AppSettings.reset();
        }
        if (valid) {
            SharePostDao dao = SharePostDao.getInstance(activity.getApplicationContext());
            Trip trip = Trip.getMain(dao);
            if (!skipNameUpdate) {
                String name = activity.tripNameEditText.getText().toString();
                // The comparison ignores case, so renaming "Oslo" to "oslo" counts as unchanged
                // and is not saved. touchActiveTrips runs only when setName reports success.
                if (!name.equalsIgnoreCase(trip.name)) {
                    trip.name = name;
                    if (Trip.setName(dao, name, trip.primaryKey, trip.shareId)) {
                        Trip.touchActiveTrips(dao);
                    }
                }
            }
            // The dates are read from the picker again, passed through a Calendar and converted by
            // StringUtils.toLocalTime before being set on the trip.
            long newStart = activity.dateFragment.getArrivalMillis();
            long newEnd = activity.dateFragment.getDepartureMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(TimeUtils.toDate(newStart));
            trip.setStartDate(StringUtils.toLocalTime(calendar.getTimeInMillis(), false));
            calendar.setTime(TimeUtils.toDate(newEnd));
            trip.setEndDate(StringUtils.toLocalTime(calendar.getTimeInMillis(), false));
            // The trip is stamped with the current time before saveAndCache stores it.
            trip.updatedAt = System.currentTimeMillis();
            Trip.saveAndCache(trip, true, SharePostDao.getInstance(activity.getApplicationContext()));
            // Visit state is recomputed only for a positive linked POI id; an id of 0 or below is
            // skipped.
            int linkedPoiId = Trip.findCurrentPoiId(dao);
            if (linkedPoiId > 0) {
                Poi.computeVisitState(linkedPoiId, dao);
            }
            // The cut-off is the trip length plus one: if daysBetween gives 3.0 for the new dates,
            // 4.0 is passed. It reads trip.startDate and trip.endDate as just set, so this call
            // must stay after the setters.
            TripVisits.deleteVisitsAfterDay(TimeUtils.daysBetween(trip.startDate, trip.endDate) + 1.0, trip.primaryKey, dao);
            // Reached only after a valid save; an invalid one leaves the user on this screen with
            // the message dialog.
            AppNavigator.openItineraryByStatus(activity, dao);
        }
    }

    /**
     * The confirmation carries code 1047, which onDialogCancelled handles.
     */
    static void showResetDialog(TripSettingActivity activity) {
        DeleteItineraryDialogFragment.showDeleteConfirm(activity.getSupportFragmentManager(), activity.getApplicationContext());
    }
}
