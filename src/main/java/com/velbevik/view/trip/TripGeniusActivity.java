/*
 * Lets the user set up and launch itinerary generation: saved preferences fill the switches and
 * seek bars, a background task loads the main trip's dates and accommodation, and loader 0 feeds
 * per-category intensity rows. Switches and seek bars write their values straight back to
 * preferences or the session, while generateItinerary reads the dates, the only-favourites flag
 * and startLocation from the activity. The launch button shows a wait dialog and runs generateTask
 * on a new thread. ScheduleGenerator.aborted is shared state: cancelling that dialog sets it, and
 * onItineraryGenerated checks it before returning RESULT_OK or opening the trip map.
 */
package com.velbevik.view.trip;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velbevik.AppNavigator;
import com.velbevik.model.BrowseSubject;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.planner.schedule.ScheduleGenerator;
import com.velbevik.poi.CategoryStat;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.session.AppSession;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.GeniusStartingPointDialog;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.map.MapSelectionFragment;
import com.velbevik.view.loader.CursorAsyncLoader;
import com.velbevik.view.trip.dialog.PlaceListDialogFragment;

import java.util.HashMap;

/**
 * Implements the listener interfaces for its own buttons, switches, loader and dialogs, so those
 * callbacks arrive here and are routed by view id or dialog title id.
 */
public class TripGeniusActivity extends BaseMtripActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, SwitchButton.OnCheckedChangeListener,
        AdapterDialog.ItemPickedListener, AlertFragment.AlertListener,
        GeniusStartingPointDialog.StartingPointListener, MapSelectionFragment.MapSelectionListener {

    /**
     * Holds the arrival and departure range; the background load sets both the selected dates and
     * their limits from the main trip, and generateItinerary reads the chosen millis from it.
     */
    TowDateFragment dateFragment;
    private LinearListView categoriesList;
    private Runnable generateTask;
    private TextView startingPointText;
    private View favSeparator;
    private View separator;
    private View favoriteTypeLayout;
    /**
     * Written by loadInitialData on the AsyncTask's background thread and read in onPostExecute to
     * enable or disable the only-favourites switch and its helper view.
     */
    boolean hasFavorites;

    TextView accommodationText;

    /**
     * Null means the trip starts from the accommodation; the starting-point callbacks set or clear
     * it, and generateItinerary reads it.
     */
    Location startLocation;

    /**
     * Starts as false, so the category list is first shown; loadInitialData then sets it from the
     * session key "KY_IS_ONLY_FAV", and the only-favourites switch updates it.
     */
    boolean onlyUsedFavorites;
    SwitchButton onlyUsedFavoriteSwitch;
    View helperOnlyUseFav;

    /**
     * Posted to the UI thread by generateItinerary once generation ends, whether or not it threw.
     */
    Runnable finishRunnable = new OnGenerationDoneRunnable(this);
    /**
     * True when either accommodation or hotels are enabled in AppSettings; when false, the picker
     * views are hidden and a loaded accommodation name is ignored.
     */
    boolean hasAccommodation;

    @Override
    public final void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);

        setContentView(R.layout.trip_genius_activity);

        Analytics.trackScreen("Genius");
        generateTask = new GenerateItineraryRunnable(this);

        separator = findViewById(R.id.separatorLL);
        favSeparator = findViewById(R.id.separatorLLFav);
        favoriteTypeLayout =  findViewById(R.id.favoriteTypeLL);

        findViewById(R.id.launchBtn).setOnClickListener(this);

        categoriesList = findViewById(R.id.categoriesPrefLV);

        accommodationText = findViewById(R.id.selectedAccommodationTV);
        FragmentManager fm = getSupportFragmentManager();
        dateFragment = (TowDateFragment) fm.findFragmentById(R.id.dateFragment);



        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        hasAccommodation = settings.accommodationEnabled || settings.hotelsEnabled;

        if (!hasAccommodation) {
            hideAccommodationViews();
        } else {
            findViewById(R.id.selectedAccommodationBtn).setOnClickListener(
                    new AccommodationClickListener(this));

        }

        // At this point onlyUsedFavorites still holds its default false, so these three views
        // start visible until the background load or the switch changes the flag.
        categoriesList.setVisibility(onlyUsedFavorites ? View.GONE : View.VISIBLE);
        favSeparator.setVisibility(onlyUsedFavorites ? View.GONE : View.VISIBLE);
        favoriteTypeLayout.setVisibility(onlyUsedFavorites ? View.GONE : View.VISIBLE);

        // Both switches map a stored int to a checked state: 1, also the default, means checked
        // and any other value unchecked; onCheckedChanged writes 1 or 0 back.
        SwitchButton b = findViewById(R.id.favoriteSB);
        b.setChecked(AppPreferences.readIntPref(getApplicationContext(),
                "U_DO_INCLUDE_FAVORITES", 1) == 1);
        b.setOnCheckedChangeListener(this);

        b = findViewById(R.id.overwriteVisitSB);
        b.setChecked(AppPreferences.readIntPref(getApplicationContext(),
                "U_DO_REGENERATE", 1) == 1);
        b.setOnCheckedChangeListener(this);

        onlyUsedFavoriteSwitch = findViewById(R.id.onlyUsedFavorite);
        onlyUsedFavoriteSwitch.setOnCheckedChangeListener(this);

        helperOnlyUseFav = findViewById(R.id.helperOnlyUseFav);

        // Starting point selection is hidden
        findViewById(R.id.selectedStartingPointBtn).setVisibility(View.GONE);
        findViewById(R.id.separatorLLStartingPoinTrue).setVisibility(View.GONE);

        double min;
        try {
            min = Double.valueOf(getString(R.string.mtrip_min_do_intensity));
        } catch (Exception e) {
            AppUtils.logError(e, false);
            // Hard code as backup
            min = 0.85;
        }
        // min is assigned in two branches, so this final copy is what the anonymous seek bar
        // listener can capture.
        final double minIntensity = min;

        final TextView intensityValue = findViewById(R.id.visitIntensityValueTV);
        float intensity = AppPreferences.getFloatPref(getApplicationContext(),
                "U_DO_INTENSITY",
                1.0F);
        SeekBar sb = findViewById(R.id.visitIntensitySB);

        // Maps the stored intensity to progress at 120 steps per unit above the minimum; with the
        // default 1.0 and the fallback minimum 0.85, (1.0 - 0.85) x 120 gives progress 18.
        sb.setProgress((int) ((intensity - minIntensity) * 120.0));

        final int max = sb.getMax();

        setIntensityLabel(intensityValue, sb.getProgress(), max);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                setIntensityLabel(intensityValue, progress, max);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the drag ends, as the inverse of the mapping above: progress 18
                // gives 18 / 120 + 0.85 = 1.0.
                AppPreferences.setFloatPref(getApplicationContext(),
                        "U_DO_INTENSITY", (float) (seekBar.getProgress() / 120.0 + minIntensity));
            }
        });

        // Reads the database off the UI thread; the returned array carries trip start millis, trip
        // end millis and, when found, the accommodation name.
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... voids) {
                return loadInitialData();
            }

            @Override
            protected void onPostExecute(Object[] result) {
                super.onPostExecute(result);
                // result is null when there is no main trip or loading failed. In that case the dates
                // and accommodation text keep their layout defaults.
                if (result == null || isFinishing()) return;

                // These fields are nulled in onDestroy, so the check stops a late result from
                // touching a destroyed screen.
                if (onlyUsedFavoriteSwitch != null && helperOnlyUseFav != null
                        && dateFragment != null && accommodationText != null) {
                    try {
                        onlyUsedFavoriteSwitch.setChecked(onlyUsedFavorites);
                        onlyUsedFavoriteSwitch.setEnabled(hasFavorites);
                        helperOnlyUseFav.setEnabled(hasFavorites);
                        // result[0] and result[1] are the trip start and end millis. They set both the
                        // selected range and the allowed limits.
                        dateFragment.setDates(Long.valueOf(result[0].toString()),
                                Long.valueOf(result[1].toString()), true, getApplicationContext());
                        dateFragment.setLimits(Long.valueOf(result[0].toString()),
                                Long.valueOf(result[1].toString()));

                        if (hasAccommodation) {
                            // A three-element array carries the accommodation name; a non-empty
                            // name is shown and the picker button hidden, while a two-element
                            // array or an empty name shows the prompt to specify one.
                            if (result.length == 3 && !StringUtils.isEmpty(result[2].toString())) {
                                accommodationText.setText(result[2].toString());
                                hideAccommodationViews();
                            } else {
                                accommodationText.setText(getString(R.string.Specify_your_accommodation));
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                }

            }

            // Returns null when there is no main trip or when any call throws, since the catch
            // only logs.
            private Object[] loadInitialData() {
                try {
                    SharePostDao dao = SharePostDao.getInstance(getApplicationContext());

                    hasFavorites = Poi.hasFavoritePois(dao);
                    // The session flag counts only when at least one favourite POI exists, so a
                    // stored true is ignored while there are no favourites.
                    onlyUsedFavorites = session.getBoolean("KY_IS_ONLY_FAV", false) && hasFavorites;
                    getApplicationContext();
                    AppSettings.getInstance();
                    Trip trip = Trip.getMain(dao);
                    if (trip != null) {
                        if (hasAccommodation) {
                            Poi accommodation = Poi.loadCurrentPoi(dao);
                            if (accommodation != null) {
                                return new Object[]{trip.getStartMillis(),
                                        trip.getEndMillis(), accommodation.name};
                            }
                        }
                        return new Object[]{trip.getStartMillis(),
                                trip.getEndMillis()};
                    }
                    return null;


                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }
        }.execute();


        // Starts loader 0, whose cursor of category statistics fills the intensity list through
        // onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Splits progress into thirds of max; with max 90, third is 30, so 0 to 30 reads low, 31 to 60
     * middle and 61 to 90 high. In the else branch progress already exceeds third, so only the
     * upper bound separates middle from high.
     */
    private static void setIntensityLabel(TextView intensityValue,
            int progress, int max) {
        int third = max / 3;
        if (progress <= third) {
            intensityValue.setText(R.string.low);
        } else {
            if (progress >= third && progress <= third * 2) {
                intensityValue.setText(R.string.middle);
            } else {
                intensityValue.setText(R.string.high);
            }
        }
    }

    /** Hides the accommodation selection views */
    final void hideAccommodationViews() {
        findViewById(R.id.separatorLLAccoTrue).setVisibility(View.GONE);
        findViewById(R.id.selectedAccommodationBtn).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases loader 0 started in initBilling; later loader or task callbacks then find the
        // fields below nulled and return early.
        getSupportLoaderManager().destroyLoader(0);
        dateFragment = null;
        generateTask = null;
        categoriesList = null;
        separator = null;
        finishRunnable = null;
        favSeparator = null;
        favoriteTypeLayout =  null;
        accommodationText = null;
        onlyUsedFavoriteSwitch = null;
        helperOnlyUseFav = null;
        startingPointText = null;
        startLocation = null;
    }

    @Override
    public final void onBackNavigate() {
        // Leaving by back reports RESULT_CANCELED, while a completed generation reports RESULT_OK
        // in onItineraryGenerated.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public final void onDialogCancelled(int titleResId, String prefKey, Object data) {
        super.onDialogCancelled(titleResId, prefKey, data);
        // Only the generation wait dialog, matched by its title resource id, raises the shared
        // abort flag; other dialogs are handled by the base class alone.
        if (titleResId == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
            ScheduleGenerator.aborted = true;
        }
    }

    @Override
    public final void onDialogDismissed(int titleResId) {
        super.onDialogDismissed(titleResId);
        if (titleResId == R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary) {
            ScheduleGenerator.aborted = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.launchBtn:
                // Returns early while the wait dialog ("loading") is shown, so repeated taps do not
                // start more generation threads.
                if(getSupportFragmentManager().findFragmentByTag("loading") != null) return;
                Analytics.logEvent("Genius start");
                // This title id is the one onDialogCancelled and onDialogDismissed compare
                // against, so closing the dialog sets ScheduleGenerator.aborted while the thread
                // is still running.
                AppNavigator.showListDialog(getSupportFragmentManager(), getString(R.string.Cancel),
                        getString(R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary),
                        R.string.Please_wait_while_the__mTrip_Genius__calculates_your_trip_itinerary);
                // Starts a new thread per launch around the same generateTask created once in
                // initBilling.
                new Thread(generateTask).start();

                break;
            case R.id.selectedStartingPointBtn:
                GeniusStartingPointDialog.show(getSupportFragmentManager());
                break;
        }
    }

    @Override
    public final void onAlertChosen(int keyId, int titleResId, boolean confirmed) {
        // Opens the POI fragment with -1 and the key and title ids carried back from the alert,
        // whatever the confirmed flag is.
        AppNavigator.showPoiFragment(-1, keyId, titleResId,
                R.string.Private_Place, getSupportFragmentManager(), false);
    }

    @Override
    public final void onItemPicked(int titleResId, int keyId) {
        // 1040 is the id showAccommodationPicker passes to the place list, so only picks from that
        // list are handled here.
        if (titleResId == 1040) {
            switch (keyId) {
                case 12111112:
                    AlertFragment.show(getSupportFragmentManager(),
                            900000);
                    break;
                case 12111113:
                    GuideLauncher.openWithType(900001, this, false, BrowseSubject.ACCOMODATION_GENIUS);
                    break;
                default:

                    // Any key other than the two fixed ones goes through this background query,
                    // whose result is used only while the activity is not finishing.
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return Poi.hasAccommodationPois(SharePostDao.getInstance(getApplicationContext()));

                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            if (!isFinishing()) {
                                // Depending on the boolean from Poi.hasAccommodationPois, this either opens
                                // the private place fragment or browses accommodation.
                                if (!result) {
                                    AppNavigator.showPoiFragment(-1,
                                            102, 900000, R.string.Private_Place,
                                            getSupportFragmentManager(),
                                            false
                                    );
                                } else {
                                    GuideLauncher.openWithType(900000, TripGeniusActivity.this, true,
                                            BrowseSubject.ACCOMODATION_GENIUS);
                                }
                            }
                        }

                    }.execute();

                    break;
            }
            return;
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The cursor passes through AppUtils.rewindCursor before reaching the adapter, whose
        // loadIntensities walks the rows with moveToNext from the cursor's current position.
        return new CursorAsyncLoader(this) {

            @Override
            public final Cursor loadInBackground() {
                return AppUtils.rewindCursor(CategoryStat.loadCategories(SharePostDao.getInstance(getApplicationContext())));
            }
        };
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // A null cursor clears the list rather than keeping an adapter over stale data; nothing is
        // set once the activity is finishing or destroyed.
        if (!isFinishing() && categoriesList != null) {
            if (c == null) {
                categoriesList.setAdapter(null);
            } else {
                categoriesList.setAdapter(new IntensityAdapter(c));
            }
        }

    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        if (categoriesList != null) {
            categoriesList.setAdapter(null);
        }

    }

    /**
     * Shows one row per category with a seek bar for its intensity, backed by an in-memory map of
     * saved values so binding a row does not read preferences.
     */
    final class IntensityAdapter extends ResourceCursorAdapter {
        private final HashMap<String, Float> intensities = new HashMap<>();
        private int categoryIdColumn;
        private int nameColumn;

        /**
         * Fills the map from every row: each category id becomes the key "U_INTENSITY_<id>" with
         * its saved float, or 2.5 when none is stored. Entries are only added or overwritten,
         * never removed, and a null cursor returns before the column indices change, so they keep
         * earlier values.
         */
        private void loadIntensities(Cursor c) {
            if (c == null) return;
            categoryIdColumn = c.getColumnIndex("ZCATEGORY_ZIDMTRIP");
            while (c.moveToNext()) {
                String key = "U_INTENSITY_"
                        + c.getInt(categoryIdColumn);
                Float saved = AppPreferences.getFloatPref(
                        getApplicationContext(), key, 2.5f);
                intensities.put(key, saved);
            }
            nameColumn = c.getColumnIndex("ZCATEGORY_ZNAME");

        }

        private IntensityAdapter(final Cursor c) {
            super(getApplicationContext(), R.layout.trip_genius_items, c);
            loadIntensities(c);
        }

        @Override
        public final View newView(final Context context, final Cursor cursor,
                ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.trip_genius_items, parent, false);

            final ItemHolder holder = new ItemHolder(v);
            // The listener captures this holder, so on release it writes for whichever category
            // the recycled row is bound to at that moment.
            holder.intensityBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Progress is stored at 24 steps per unit, so progress 60 saves 60 /
                            // 24 = 2.5. The map is updated too, so a rebind shows the new value
                            // without re-reading preferences.
                            AppPreferences.setIntensity(
                                    getApplicationContext(),
                                    holder.categoryId,
                                    (float) (seekBar.getProgress() / 24.0));
                            intensities
                                    .put("U_INTENSITY_"
                                            + holder.categoryId,
                                            (float) (seekBar.getProgress() / 24.0));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                        }
                    });
            v.setTag(holder);
            return v;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            ItemHolder holder = (ItemHolder) view.getTag();

            // The column indices come from loadIntensities, which the constructor, changeCursor
            // and swapCursor each run before rows are bound.
            holder.categoryId = cursor.getInt(categoryIdColumn);

            String name = cursor.getString(nameColumn);

            holder.nameText.setText(name);
            Float saved = intensities
                    .get("U_INTENSITY_"
                            + holder.categoryId);
            // Falls back to 2.5, the same default loadIntensities uses, which gives progress 60.
            if (saved == null)
                saved = 2.5f;
            holder.intensityBar.setProgress((int) (saved * 24.0));

        }

        @Override
        public final void changeCursor(Cursor cursor) {
            // Loading runs before super so the map and column indices are ready for the new
            // cursor. CursorAdapter's changeCursor calls swapCursor, so loading runs a second
            // time, but the first pass leaves the cursor after its last row and the second reads
            // no rows.
            loadIntensities(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public final Cursor swapCursor(Cursor newCursor) {
            loadIntensities(newCursor);
            return super.swapCursor(newCursor);
        }

        /**
         * Stored on each row view with setTag, so bindView reuses the views found once in newView;
         * categoryId is filled by bindView.
         */
        final class ItemHolder {
            public final TextView nameText;
            public final SeekBar intensityBar;
            protected Integer categoryId;

            public ItemHolder(View v) {
                nameText = v.findViewById(R.id.itemName);
                intensityBar = v.findViewById(R.id.itemSB);
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == null) return;
        switch (buttonView.getId()) {
            case R.id.favoriteSB:
                AppPreferences.setIntPref(getApplicationContext(), "U_DO_INCLUDE_FAVORITES",
                        isChecked ? 1 : 0);
                break;
            case R.id.overwriteVisitSB:
                AppPreferences.setIntPref(getApplicationContext(), "U_DO_REGENERATE",
                        isChecked ? 1 : 0);
                break;
            case R.id.onlyUsedFavorite:
                // The separator is changed only here, not in initBilling, while the other three
                // views follow the same flag in both places.
                separator.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                favSeparator.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                favoriteTypeLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);

                // Stored in the session under the key loadInitialData reads, and in the field that
                // generateItinerary turns into the includeFavorites value 2.
                session.writeBoolean("KY_IS_ONLY_FAV", isChecked);
                onlyUsedFavorites = isChecked;
                categoriesList.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                break;
        }


    }


    @Override
    public final void onYourAccommodation() {
        if (isFinishing()) return;
        // A null startLocation selects the accommodation as the start, the same state the field
        // has before any choice.
        startLocation = null;
        if (startingPointText != null) {
            startingPointText.setText(R.string.Start_from_accommodation);
        }
    }

    @Override
    public final void onStartingPointChosen(Location location) {
        if (isFinishing()) return;
        startLocation = location;
        if (startingPointText != null) {
            startingPointText.setText(R.string.Start_from_current_location);
        }
    }

    @Override
    public final void onLocateOnMap() {
        if (isFinishing()) return;
        // Clears any earlier start before the map picker opens, so closing the map without a
        // choice leaves the accommodation as the start.
        startLocation = null;
        if (startingPointText != null) {
            startingPointText.setText("");
        }
        MapSelectionFragment.show(getSupportFragmentManager());
    }

    @Override
    public final void onCustomLocationChosen(double latitude, double longitude) {
        // Builds a Location under the provider name "gps" from the coordinates picked on the map.
        startLocation = new Location("gps");
        startLocation.setLatitude(latitude);
        startLocation.setLongitude(longitude);
        if (startingPointText != null) {
            startingPointText.setText(R.string.Start_from_custom_location);
        }

    }

    /** Runs on the UI thread once the itinerary generation has ended. */
    static void onItineraryGenerated(TripGeniusActivity activity) {
        // Nothing runs once the activity is finishing, so a late result cannot dismiss dialogs or
        // open screens.
        if (!activity.isFinishing()) {
            WaitingDialog.dismiss(activity.getSupportFragmentManager());
            // An aborted run leaves the screen open after the wait dialog is gone, with no result
            // set.
            if (!ScheduleGenerator.aborted) {
                activity.getApplicationContext();
                new EventBuilder().put("item_category", "itinerary").put("action", "genius");
                AnalyticsTracker.trackEvent("Itinerary", "create", "Genius", true, false, activity.getApplicationContext());
                // When the session's browse subject is ACCOMODATION_GENIUS it is cleared and the
                // trip opens in map mode instead of returning a result.
                if (AppSession.getInstance().browseSubject == BrowseSubject.ACCOMODATION_GENIUS) {
                    AppSession.getInstance().browseSubject = null;
                    AppNavigator.openTripByMapMode(activity, true);
                    return;
                }
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    /** Generates the itinerary in the background, then posts the finish runnable. */
    static void generateItinerary(TripGeniusActivity activity) {
        // The catch only logs, so the finish runnable is still posted when reading the dates or
        // generating fails.
        try {
            Context applicationContext = activity.getApplicationContext();
            SharePostDao dao = SharePostDao.getInstance(activity.getApplicationContext());
            long start = activity.dateFragment.getArrivalMillis();
            long end = activity.dateFragment.getDepartureMillis();
            // includeFavorites is 2 when only favourites are used, otherwise the stored 1 or 0,
            // with 1 when nothing was stored.
            int includeFavorites = activity.onlyUsedFavorites ? 2
                    : AppPreferences.readIntPref(activity.getApplicationContext(), "U_DO_INCLUDE_FAVORITES", 1);
            if (activity.startLocation != null) {
                Location location = activity.startLocation;
                new org.mapsforge.core.GeoPoint(location);
            }
            new ScheduleGenerator(applicationContext, dao, start, end, includeFavorites);
            // Touches the active trips after generation, through a fresh DAO lookup.
            Trip.touchActiveTrips(SharePostDao.getInstance(activity.getApplicationContext()));
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        activity.runOnUiThread(activity.finishRunnable);
    }

    static void showAccommodationPicker(TripGeniusActivity activity) {
        // Opens the place list under id 1040, which onItemPicked matches to handle the choice.
        PlaceListDialogFragment.showPlaceList(activity.getSupportFragmentManager(), 1040);
    }

}
