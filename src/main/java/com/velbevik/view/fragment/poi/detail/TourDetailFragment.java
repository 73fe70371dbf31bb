/*
 * Shows the detail page of a tour: one POI loaded by id, with its title, rating, visit duration,
 * price, sources, booking link and buttons for favorites, itinerary, map and route. loadPoi runs
 * an AsyncLoader that reads the POI in the background and publishes arrays of the form [code,
 * payload, ...], which updateProgress applies to the views on the UI thread. Clicks and dialog
 * callbacks write favorites and trip visits through SharePostDao and then reload the POI so the
 * toggles match the stored state. initViews must bind the view fields before any progress arrives,
 * and onDestroy releases them afterwards.
 */
package com.velbevik.view.fragment.poi.detail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.MainScreen;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog2.ItineraryDateDialog;
import com.velbevik.view.task.AsyncLoader;

import java.util.HashMap;
import java.util.Locale;

/**
 * Detail page of a tour, a POI whose subject type is "tour"; PoiPagerFragment creates it through
 * newInstance, and PlaceDetailFragment shows every other POI.
 */
public final class TourDetailFragment extends PoiDetailFragment implements DateSelectionDialog.DatesSelectedListener, AddToTripDialog.OnAddedListener, BaseDialogFragment.DialogCallback {

    // GUI
    private TextView description;
    /**
     * Shown and hidden together with description by progress code 112.
     */
    private View descriptionContainer;
    /**
     * Despite its name, this view holds the visit-duration text from progress code 7. It starts
     * INVISIBLE and then becomes VISIBLE or GONE.
     */
    private TextView openingHours;
    private TextView title;
    /**
     * Receives the linked source text built from the map published with progress code 120.
     */
    private TextView source;
    private TextView translatedTitle;
    /**
     * Price text from progress code 119; perNightLayout is shown and hidden with it.
     */
    private TextView hotelPrice;

    private View perNightLayout;

    /**
     * Both book-now bars carry the booking URL as a tag under R.string.hack_tag_sticky, set by
     * progress code 1120, and onClick reads that tag.
     */
    private View bookNowBar;

    private View bookNowBar2;

    private PoiButtonIconTextViewToggle   locateOnMapToggle;
    private PoiButtonIconTextViewToggle   routeToggle;
    /**
     * The only view here with its own onDestroy, which the fragment's onDestroy calls before
     * dropping the reference.
     */
    private PoiButtonIconTextViewToggle   inTripToggle;
    private PoiButtonIconTextViewToggle   favoriteToggle;
    private RatingTextView                rating;

    /**
     * Stores both ints in the argument bundle under "num" and "mode_poi_dialog", so they survive
     * fragment recreation, unlike constructor arguments.
     */
    public static TourDetailFragment newInstance(int layoutRes, int modePoiDialog) {
        final TourDetailFragment fragment = new TourDetailFragment();
        final Bundle args = new Bundle();
        args.putInt("num", layoutRes);
        args.putInt("mode_poi_dialog", modePoiDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        // Every id looked up in initViews must exist in this layout, because the results are cast
        // and used without null checks.
        return R.layout.guide_html_poi_tour_activity;
    }


    @Override
    public final void onDestroy() {
        // The base class is destroyed first, then the view references are dropped. Several
        // progress handlers and refreshTripButtons check these fields for null, so they do nothing
        // when they arrive late.
        super.onDestroy();
        source = null;
        bookNowBar2 = null;
        bookNowBar = null;
        locateOnMapToggle = null;
        routeToggle = null;
        translatedTitle = null;
        title = null;
        rating = null;
        favoriteToggle = null;
        hotelPrice = null;
        description = null;
        descriptionContainer = null;

        openingHours = null;
        perNightLayout = null;

        // The toggle is told to release its own resources before its reference is cleared.
        if (inTripToggle != null) {
            inTripToggle.onDestroy();
            inTripToggle = null;
        }
        // loadingView is inherited and set in initViews, so it is cleared here along with the
        // local views.
        loadingView = null;
    }

    @Override
    public final void onClick(View v) {
        try {
            // A null view ends the click handling early instead of throwing inside the switch.
            if (v == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.bookNowBarBtn:
                case R.id.bookNowBarBtn2:
                    // The tag is the booking URL from progress code 1120. Before that progress
                    // arrives the tag is null and nothing opens.
                    final Object oo = v.getTag(R.string.hack_tag_sticky);
                    if (oo != null) {
                        AppNavigator.showWebDialogSimple(getChildFragmentManager(), "", oo.toString(), false);
                    }
                    break;
                case R.id.pictureAttractionDescription:
                    // The map legend opens only when the POI's picture is stored in the database,
                    // so tapping an unstored picture does nothing.
                    if (DatabaseMaintenance.isPictureStored(poi.picture, SharePostDao.getInstance(getContext()))) {
                        AppNavigator.showMapLegend(this, poi.poiId);
                    }
                    break;
                case R.id.isFavoriteTB2:
                    // The flag is flipped in the database first, and the in-memory poi.favorite2
                    // changes only if that write succeeds. The toggle is then always set from
                    // poi.favorite2. For example, if favorite2 is false and setFavorite returns
                    // false, the toggle goes back to unchecked.
                    final boolean wasFavorite = poi.favorite2;
                    final boolean setupDone = Poi.setFavorite(
                            SharePostDao.getInstance(getContext()),
                            !wasFavorite,
                            poi.poiId);
                    if (setupDone) {
                        poi.favorite2 = !wasFavorite;
                    }
                    favoriteToggle.setChecked(poi.favorite2);
                    // The analytics event is tracked only when the POI has just become a favorite
                    // and has a positive mtripId.
                    if (poi.favorite2
                            && poi.mtripId > 0) {
                        new EventBuilder()
                                .put("content_type", "favorite")
                                .put("item_id", poi.mtripId)
                                .put("item_name", poi.name);
                        AnalyticsTracker.trackEvent("Favorites", "add", poi.name, false, true, getContext());
                    }
                    break;
                case R.id.isInTripTB2:
                    // The itinerary toggle is unchecked at once; updateTripStatus then reads the
                    // main trip in the background and picks the follow-up dialog or action.
                    final PoiButtonIconTextViewToggle toggle = inTripToggle;
                    isFavorite();
                    toggle.setChecked(false);
                    updateTripStatus();
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        } catch (Exception e) {
            // Any exception raised by a click is logged and swallowed, so a failed handler never
            // crashes the page.
            AppUtils.logError(e, false);
        }
    }

    /**
     * Loads the main trip off the UI thread, reduces it to a status code with getTripStatusCode,
     * and acts on that code on the UI thread. Code 10 saves the POI through AppNavigator. Code 11
     * asks for confirmation with dialog flag 42, and confirming adds the visit in
     * onDialogConfirmed. Code 12 opens the itinerary date dialog. Progress indicator 145 is shown
     * before the work and hidden after it, unless the activity is already gone.
     */
    private void updateTripStatus() {
        final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                showProgress(145);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                final Trip trip = Trip.getMain(SharePostDao.getInstance(getContext()));
                return getTripStatusCode(trip);
            }

            @Override
            protected void onPostExecute(Integer statusCode) {
                if (isActivityGone()) {
                    return;
                }
                hideProgress(145);
                // Unboxing statusCode relies on doInBackground always returning a code, which
                // getTripStatusCode guarantees.
                switch (statusCode) {
                    case 10:
                        AppNavigator.saveFavoritePoi(poi.poiId, TourDetailFragment.this);
                        break;
                    case 11:
                        MessageDialog.showWithFlag(getChildFragmentManager(),
                                getString(R.string.Cancel),
                                getString(R.string.OK),
                                getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                                42, false,
                                null);
                        break;
                    case 12:
                        ItineraryDateDialog.show(getChildFragmentManager());
                        break;
                }
            }
        };
        task.execute();
    }

    /**
     * A missing main trip, or one without dates, gives 12 so the user is asked for dates first;
     * any dated trip gives 10. Being static, it needs no fragment instance.
     */
    public static int getTripStatusCode(Trip trip) {
        if (trip == null
                || !trip.hasDates()) {
            return 12;
        } else {
            return 10;
        }
    }

    @Override
    public void onDatesSelected(int numDays, int mainPeriod, int optionalPeriod) {
        // The cast requires the host activity to be a BaseMtripActivity; any other host throws
        // ClassCastException here.
        KeyboardUtils.storeDates((BaseMtripActivity) getActivity(), numDays, mainPeriod, optionalPeriod);
    }

    @Override
    public void onItemAdded(final int day, final int periodType) {
        // The trip is read on the UI thread. Its primaryKey is read in the duplicate check only
        // when poi.usedInTrip is true, because of the && short-circuit.
        final Trip trip = Trip.getMain(SharePostDao.getInstance(getContext()));
        // The duplicate check runs only for a POI already marked as used in the trip. A duplicate
        // slot shows a message and starts no task.
        if (poi.usedInTrip
                && TripVisits.visitExists(SharePostDao.getInstance(getContext()),
                poi.poiId,
                day,
                periodType,
                trip.primaryKey)) {
            AppNavigator.showOkMessageDialog(getActivity(), getString(R.string.This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period));
        } else {
            final AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // There are three ways to record the visit. If the POI is the trip's
                        // current POI, or the period type is an accommodation period,
                        // computeVisitState handles it. Otherwise addVisitAfterLast appends the
                        // visit to the chosen day and period. poi.usedInTrip is set only after a
                        // successful write, and it is set from this background thread.
                        if (poi.poiId == Trip.findCurrentPoiId(SharePostDao.getInstance(getContext()))) {
                            final boolean workDone = Poi.computeVisitState(poi.poiId, SharePostDao.getInstance(getContext()));
                            if (workDone) {
                                poi.usedInTrip = true;
                                return true;
                            }
                        } else if (PeriodTypeQueries.isAccommodation(SharePostDao.getInstance(getContext()), periodType)) {
                            final boolean workDone = Poi.computeVisitState(poi.poiId, SharePostDao.getInstance(getContext()));
                            if (workDone) {
                                poi.usedInTrip = true;
                                return true;
                            }
                        } else {
                            // The MainScreen is passed only when it is the host; any other host
                            // gets null.
                            final boolean workDone = TripVisits.addVisitAfterLast(poi.poiId,
                                    day,
                                    periodType,
                                    trip.primaryKey,
                                    getActivity() instanceof MainScreen ? (MainScreen) getActivity() : null,
                                    SharePostDao.getInstance(getContext()));
                            if (workDone) {
                                poi.usedInTrip = true;
                                // Clearing the trip cache makes the next Trip.getMain read the new
                                // visit from the database.
                                Trip.clearCache();
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including a null trip when reading primaryKey, ends as
                        // false, so no toast is shown.
                        AppUtils.logError(e, false);
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (isActivityGone()) {
                        return;
                    }
                    // On success the toast is shown and the toggles are refreshed by reusing flag
                    // 4223 of onDialogConfirmed.
                    if (success != null && success) {
                        GuideUtils.showShortToastRes(getActivity(), R.string.Added_to_your_itinerary);
                        onDialogConfirmed(4223, "", null);
                    }
                }
            };
            task.execute();
        }
    }

    @Override
    public void onDialogConfirmed(int dialogFlag, String tag, Object object) {
            switch (dialogFlag) {
                case 4223:
                    refreshTripButtons();
                    break;
                case 42: {
                    // add to the trip even though the place seems closed
                    final Trip trip = Trip.getMain(SharePostDao.getInstance(getContext()));
                    final boolean workDone = TripVisits.addVisitAfterLast(poi.poiId,
                            trip.currentDay,
                            trip.currentPeriod,
                            trip.primaryKey,
                            getActivity() instanceof MainScreen ? (MainScreen) getActivity() : null,
                            SharePostDao.getInstance(getContext()));
                    // The cache is cleared and the buttons refreshed only when the visit was
                    // actually written.
                    if (workDone) {
                        Trip.clearCache();
                        refreshTripButtons();
                    }
                }
                break;
                case 39:
                    updateTripStatus();
                    break;
                case 45:
                    // The POI is reloaded only while the activity is alive and the views are still
                    // bound, which is the same guard refreshTripButtons uses.
                    GuideUtils.showShortToastRes(getActivity(), R.string.Added_to_your_itinerary);
                    if (!isActivityGone()
                            && inTripToggle != null) {
                        final BasePoiFragment.PoiLoadTask task = new BasePoiFragment.PoiLoadTask();
                        task.execute(new Void[0]);
                    }
                    break;
            }
    }

    /**
     * Reloads the POI through the base class's PoiLoadTask so the trip toggle reflects the
     * database. It does nothing once the activity is gone or onDestroy has cleared inTripToggle.
     */
    private void refreshTripButtons() {
        if (isActivityGone()
                || inTripToggle == null) {
            return;
        }
        final BasePoiFragment.PoiLoadTask task = new BasePoiFragment.PoiLoadTask();
        task.execute(new Void[0]);
    }


    /**
     * Cancelling any dialog does nothing, so declining the closed-day prompt adds no visit.
     */
    @Override
    public void onDialogCancelled(int dialogFlag, String tag, Object extra) {
    }


    @Override
    protected final void initViews(View v) {
        final ScrollViewParallaxAnim parallax = (ScrollViewParallaxAnim) v.findViewById(R.id.scrollParaAnim);
        parallax.setParallaxView(R.id.pictureAttractionDescription);
        if (getActivity() instanceof ScrollViewParallaxAnim.ScrollListener) {
            // Scroll events are forwarded only when the host activity implements the parallax
            // ScrollListener.
            parallax.setOnScrollChangedListener((ScrollViewParallaxAnim.ScrollListener) getActivity());
        }
        source = (TextView) v.findViewById(R.id.sourceTV);

        loadingView = v.findViewById(R.id.pictoImag);
        loadingView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor_shadow));

        photoView = (ImageViewWithCallBack) v.findViewById(R.id.pictureAttractionDescription);
        photoView.setImageCallBack(loadListener);
        photoView.setVisibility(View.VISIBLE);

        // photo takes a third of the screen height
        photoView.getLayoutParams().height = (appData.screenHeight) / 3;

        photoView.setOnClickListener(this);
        rating = (RatingTextView) v.findViewById(R.id.ratingBarTV);


        favoriteToggle = (PoiButtonIconTextViewToggle) v.findViewById(R.id.isFavoriteTB2);
        favoriteToggle.setVisibility(View.VISIBLE);

        compassView = (CompassView) v.findViewById(R.id.compassCV);
        compassView.setVisibility(View.VISIBLE);

        containerLayout = (RoundedBkgLinearLayout) v.findViewById(R.id.compassRBLL);
        // The compass container starts hidden, while the compass view inside it is made visible.
        containerLayout.setVisibility(View.GONE);

        nameText = (TextView) v.findViewById(R.id.distanceTextView);
        title = (TextView) v.findViewById(R.id.titlePoiTV);
        translatedTitle = (TextView) v.findViewById(R.id.translationTitleParagraphTV);
        openingHours = (TextView) v.findViewById(R.id.openingHoursTV);
        // INVISIBLE keeps the space reserved until progress code 7 decides between VISIBLE and
        // GONE.
        openingHours.setVisibility(View.INVISIBLE);

        final String PREFIX = " . ";
        final String SUFFIX = " , ";

        // Each toggle's setup call receives its label and two short strings.
        favoriteToggle.setup(getString(R.string.Favorites), PREFIX, SUFFIX);
        favoriteToggle.setChecked(false);
        favoriteToggle.setOnClickListener(this);
        inTripToggle = (PoiButtonIconTextViewToggle) v.findViewById(R.id.isInTripTB2);
        inTripToggle.setup(getString(R.string.Itinerary), " ; ", " + ");
        inTripToggle.setChecked(false);
        inTripToggle.setOnClickListener(this);

        final View visitedToggle = v.findViewById(R.id.isVisitedTB2);
        // The visited toggle is hidden for tours and gets no listener.
        visitedToggle.setVisibility(View.GONE);

        locateOnMapToggle = (PoiButtonIconTextViewToggle) v.findViewById(R.id.locateOnMapBtn);
        locateOnMapToggle.setup(getString(R.string.Map).toUpperCase(Locale.getDefault()), " M ", " M ");
        locateOnMapToggle.setChecked(false);
        locateOnMapToggle.setOnClickListener(this);

        routeToggle = (PoiButtonIconTextViewToggle) v.findViewById(R.id.routeBtn);
        routeToggle.setup(getString(R.string.Directions).toUpperCase(Locale.getDefault()), " e ", " e ");
        routeToggle.setChecked(false);

        locateOnMapToggle.setOnClickListener(this);
        // onClick has no case for the map or route ids, so these clicks fall through to
        // super.onClick.
        routeToggle.setOnClickListener(this);
        description = (TextView) v.findViewById(R.id.descriptionTV);
        // The description is never truncated, so the full text is laid out.
        description.setMaxLines(Integer.MAX_VALUE);
        descriptionContainer = v.findViewById(R.id.descriptionInc);
        description.setOnClickListener(this);

        hotelPrice = (TextView) v.findViewById(R.id.hotelPriceTV);
        perNightLayout = v.findViewById(R.id.perNightLL);

        bookNowBar = v.findViewById(R.id.bookNowBarBtn);
        // Both book-now bars share the same onClick case and read the same URL tag.
        bookNowBar.setOnClickListener(this);

        bookNowBar2 = v.findViewById(R.id.bookNowBarBtn2);
        bookNowBar2.setOnClickListener(this);
    }

    @Override
    public final void loadPoi(final int _poiId) {
        task = new AsyncLoader() {
            @Override
            public final void onPreExecute() {
                skipLoad = true;
            }

            @Override
            public final Object doInBackground() {
                return loadData();
            }

            private Boolean loadData() {

                try {
                    if (isActivityGone()
                            || isCancelled()) {
                        return false;
                    }

                    new Diagnostics();
                    final SharePostDao sup = SharePostDao.getInstance(getContext());
                    final Context context = getContext();
                    AppSettings.getInstance(context);

                    poi = Poi.findPoi(_poiId, -1, sup);
                    // A missing POI, or one whose subjectId is zero or negative, counts as a
                    // failed load.
                    if (poi == null
                            || poi.subjectId <= 0
                            || isActivityGone()
                            || isCancelled()) {
                        return false;
                    }
                    // The array built by getAnalyticsParams goes through updateProgress like every
                    // other array.
                    publishProgress(getAnalyticsParams());

                    if (isActivityGone()
                            || isCancelled()) {
                        return false;
                    }
                    if (poi.showRating) {
                        // The empty string is a filler payload: updateProgress drops arrays
                        // shorter than two. The handler for 1112 reads poi.rating from the field.
                        publishProgress(1112, "");
                    }
                    // hasLocation is read in onPostExecute to show or hide the map and route
                    // buttons; showDescription depends on whether the POI has a positive
                    // bookingId.
                    hasLocation = poi.isValid();
                    showDescription = poi.bookingId > 0;

                    if (isActivityGone()
                            || isCancelled()) {
                        return false;
                    }

                    publishProgress(1110, poi);
                    // hasValidPeriod controls whether the itinerary toggle is visible, and also
                    // whether its checked state (code 110) is published at all.
                    final boolean isAccom = poi.hasValidPeriod;
                    publishProgress(1115, isAccom);
                    if (isAccom) {
                        publishProgress(110, poi.usedInTrip);
                    }

                    publishProgress(getAddressParams());
                    publishProgress(1120, poi.bookingUrl);

                    // duration in minutes shown as days, hours and minutes
                    final int durationMinutes = poi.durationMinutes;
                    // Splits minutes into days, hours and minutes, and drops any part that is
                    // zero. For example, 1505 minutes gives 1 day (1505 / 1440), then 65 % ...
                    // more precisely 1505 % 1440 = 65, which gives 1 hour and 5 minutes. A
                    // duration of 0 yields an empty string, which makes code 7 hide the text.
                    final int days = durationMinutes / 1440;
                    final int hours = durationMinutes % 1440 / 60;
                    final int minutes = durationMinutes % 1440 % 60;
                    final String durationText = (days > 0 ? context.getString(R.string.decimalValue_d_, days) + " " : "")
                            + (hours > 0 ? context.getString(R.string.decimalValue_h_, hours) + " " : "")
                            + (minutes > 0 ? minutes + " " + context.getString(R.string.minute_s_) : "");
                    publishProgress(7, durationText);

                    if (isActivityGone()
                            || isCancelled()) {
                        return false;
                    }

                    // The price text goes to code 119 and the source URL map to code 120.
                    publishProgress(119, poi.getPriceText(sup, getContext()));
                    publishProgress(120, Poi.getSourceUrls(poi.mtripId, sup));

                    if (isActivityGone()
                            || isCancelled()) {
                        return false;
                    }
                } catch (Exception e) {
                    // An exception makes the result false, so onPostExecute leaves the buttons as
                    // they were.
                    AppUtils.logError(e, false);
                    return false;
                }
                return true;
            }

            @Override
            public final void onProgressUpdate(Object[] progress) {
                // Progress that arrives after cancellation is dropped before it touches any view.
                if (isCancelled()) {
                    return;
                }
                updateProgress(progress, _poiId);
            }

            @Override
            public final void onPostExecute(Object result) {
                final Boolean settings = (Boolean) result;
                skipLoad = false;
                if (isActivityGone() || isCancelled()) {
                    return;
                }
                if (settings != null
                        && settings) {

                    if (inTripToggle != null) {
                        inTripToggle.setEnabled(true);
                    }
                    if (routeToggle != null) {
                        routeToggle.setEnabled(hasLocation);
                        routeToggle.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
                    }
                    if (locateOnMapToggle != null) {
                        locateOnMapToggle.setEnabled(hasLocation);
                        locateOnMapToggle.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
                    }

                }

            }
        };
        task.execute(new Void[0]);
    }

    @Override
    protected final void onDataLoaded(boolean settings) {
        super.onDataLoaded(settings);
        if (!isActivityGone()) {
            if (inTripToggle != null) {
                inTripToggle.setEnabled(true);
                inTripToggle.setChecked(settings);
            }
        }
    }

    @Override
    protected final void onPoiLoadCancelled() {
        super.onPoiLoadCancelled();
        if (isActivityGone()) {
            return;
        }
        if (inTripToggle != null) {
            inTripToggle.setEnabled(false);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateProgress(Object[] progress, int poiId) {
        if (progress == null
                || progress.length < 2
                || progress[0] == null) {
            return;
        }
        if (isActivityGone()) {
            return;
        }
        try {
            int progressId;
            try {
                progressId = Integer.valueOf(progress[0].toString());
                new Diagnostics();
            } catch (Exception e) {
                AppUtils.logError(e, false);
                return;
            }
            switch (progressId) {
                case 7: {
                    // visit duration text
                    if (isActivityGone()) {
                        return;
                    }
                    if (openingHours == null) {
                        return;
                    }
                    final String visitDuration = progress[1] != null ? progress[1].toString() : "";
                    // visitDuration is never null at this point. Text that is blank after trimming
                    // hides the view.
                    boolean hasOpenedDays = visitDuration != null && visitDuration.trim().length() > 0;
                    openingHours.setVisibility(hasOpenedDays ? View.VISIBLE : View.GONE);
                    openingHours.setText(visitDuration);
                }
                break;
                case 112: {
                    // description text
                    try {
                        if (isActivityGone()) {
                            return;
                        }
                        if (descriptionContainer == null
                                || description == null) {
                            return;
                        }
                        boolean hasDescription = false;
                        // Only a Spanned with non-blank text is shown; a plain String payload
                        // hides the description.
                        if (progress[1] instanceof Spanned
                                && ((Spanned) progress[1]).toString().trim().length() > 0) {
                            hasDescription = true;
                        }
                        descriptionContainer.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
                        description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
                        if (hasDescription) {
                            description.setText((Spanned) progress[1]);
                            description.invalidate();
                            description.forceLayout();
                        }
                    } catch (Exception e) {
                        // If showing the text fails, the whole description block is hidden rather
                        // than left half-filled.
                        if (descriptionContainer != null) {
                            descriptionContainer.setVisibility(View.GONE);
                        }
                    }
                }
                break;
                case 1112:
                    // rating of the loaded poi
                    if (!isActivityGone() && rating != null) {
                        rating.setVisibility(View.VISIBLE);
                        // The rating value comes from the poi field, not from the progress
                        // payload.
                        rating.setRating(poi.rating);
                    }
                    break;
                case 1115: {
                    // itinerary button only for poi with a valid period
                    if (isActivityGone()) {
                        return;
                    }
                    if (inTripToggle == null
                            || progress[1] == null) {
                        break;
                    }
                    // A payload that is not a Boolean counts as false and hides the itinerary
                    // toggle.
                    final boolean isAccommod = progress[1] instanceof Boolean && ((Boolean) progress[1]);
                    inTripToggle.setVisibility(
                            isAccommod ? View.VISIBLE : View.GONE
                    );
                }
                break;
                case 110: {
                    // used in trip
                    if (isActivityGone()) {
                        return;
                    }
                    if (inTripToggle == null
                            || progress[1] == null) {
                        break;
                    }
                    // Boolean.TRUE.equals treats any payload that is not a Boolean as false, so
                    // the toggle is unchecked.
                    inTripToggle.setChecked(Boolean.TRUE.equals(progress[1]));
                }
                break;
                case 1110: {
                    // poi loaded
                    new Diagnostics((byte) 0);
                    if (isActivityGone()
                            || getActivity() == null) {
                        return;
                    }

                    if (progress[1] != null &&
                            progress[1] instanceof Poi) {

                        // This local poi shadows the field and is the POI carried in the payload.
                        final Poi poi = (Poi) progress[1];
                        updateBadgeVisibility();

                        if (!poi.showRating) {
                            rating.setVisibility(View.INVISIBLE);
                        }
                        title.setText(poi.description2);
                        // The name appears as a second title only when it differs from
                        // description2 ignoring case. For example, "Old Town Walk" against "old
                        // town walk" keeps it hidden.
                        if (poi.description2 != null
                                && !poi.description2.equalsIgnoreCase(poi.name)) {
                            translatedTitle.setVisibility(View.VISIBLE);
                            translatedTitle.setText(poi.name);
                        } else {
                            translatedTitle.setVisibility(View.GONE);
                        }
                        favoriteToggle.setChecked(poi.favorite2);
                        // The last known location is fed in immediately, so location-based text
                        // does not wait for the next location update.
                        onLocationChanged(5000, 3992, LocationProvider.getInstance().getLastLocation());

                        updateCompass(poi.getLatitude(), poi.getLongitude(), 1.0f);
                    }
                    break;
                }
                case 1120: {
                    // booking link
                    try {
                        if (isActivityGone()) {
                            return;
                        }
                        final Object bookingUrl = progress[1];
                        // The buttons are enabled only for a non-empty URL, but the tag is stored
                        // in either case.
                        final boolean hasCollections = bookingUrl != null && !StringUtils.isEmpty(bookingUrl.toString());
                        bookNowBar.setEnabled(hasCollections);
                        bookNowBar.setTag(R.string.hack_tag_sticky, bookingUrl);
                        bookNowBar2.setEnabled(hasCollections);
                        bookNowBar2.setTag(R.string.hack_tag_sticky, bookingUrl);
                    } catch (Exception e) {
                        // On an exception both bars are hidden, so neither offers a link that was
                        // never set.
                        if (bookNowBar != null) {
                            bookNowBar.setVisibility(View.GONE);
                        }
                        if (bookNowBar2 != null) {
                            bookNowBar2.setVisibility(View.GONE);
                        }
                    }
                }
                break;
                case 1118: {
                    // picture
                    new Diagnostics((byte) 0);
                    if (isActivityGone()) {
                        return;
                    }
                    // Code 1118 needs the picture URL, items and picture hash at indexes 1 to 3.
                    // If both the URL and the items are null or empty, loadListener.onError
                    // handles it; otherwise PictureLoader loads the picture into photoView.
                    final Object rawPictureUrl = progress[1];
                    final Object rawItems = progress[2];
                    final Object rawPictureHash = progress[3];
                    if (rawPictureUrl == null && rawItems == null) {
                        loadListener.onError();
                    } else {
                        final String curatorPictureUrl = rawPictureUrl != null ? rawPictureUrl.toString() : null;
                        final String items = rawItems != null ? rawItems.toString() : null;
                        final String pictureHash = rawPictureHash != null ? rawPictureHash.toString() : null;
                        if (StringUtils.isEmpty(curatorPictureUrl)
                                && StringUtils.isEmpty(items)) {
                            loadListener.onError();
                        } else {
                            PictureLoader.load(curatorPictureUrl, pictureHash, photoView, items);
                        }
                    }
                }
                break;
                case 1213121212:
                    // This code only triggers logging of the POI view.
                    logPoiView();
                    break;
                case 119:
                    // price per night
                    if (isActivityGone()) {
                        return;
                    }
                    // A null payload leaves the price views unchanged. An empty string hides both
                    // views, and any other text shows it.
                    if (hotelPrice != null
                            && perNightLayout != null
                            && progress[1] != null) {
                        final String formattedPrice = progress[1].toString();
                        if (StringUtils.isEmpty(formattedPrice)) {
                            perNightLayout.setVisibility(View.GONE);
                            hotelPrice.setVisibility(View.GONE);
                        } else {
                            perNightLayout.setVisibility(View.VISIBLE);
                            hotelPrice.setVisibility(View.VISIBLE);
                            hotelPrice.setText(formattedPrice);
                        }
                    }
                    break;
                case 120:
                    // sources
                    if (source != null
                            && progress[1] != null
                            && progress[1] instanceof HashMap) {
                        final HashMap sources = (HashMap) progress[1];
                        AppUtils.appendLinkedText(source, sources, (BaseMtripActivity) getActivity());
                    }
                    break;

            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Messages sent to this fragment are ignored.
     */
    @Override
    public final void onMessage(Message msg) {

    }

    /**
     * Photo results are ignored; the picture comes only through progress code 1118.
     */
    @Override
    public final void onPhotoResult(Integer id, Integer hash, String pictureUrl) {

    }

    /**
     * Dismissal needs no handling, because confirmation and cancellation have their own callbacks.
     */
    @Override
    public final void onDialogDismissed(int dialogFlag) {

    }


}
