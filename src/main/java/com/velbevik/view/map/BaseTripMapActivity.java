/*
 * Shows the main trip's visits for one day as a horizontal pager of cards, next to a map whose
 * marker follows the selected card. Three loaders share one onCreateLoader, which loads the cached
 * main trip and queries the visits for its current day. Loader 0 fills the pager through showRows.
 * Loader 3 runs after a day change or a visit removal: it refreshes the cards and chains loader 4,
 * whose cursor goes to the map fragment. Page selections write the chosen POI id to the session. A
 * tap on a card saves the day, period and session keys on a background thread, then opens the POI
 * dialog. The shared fields tripState, currentVisit, skipNextSelect, lastPoiId and dayStart carry
 * state between these paths.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.AppNavigator;
import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.BookingQuery;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.mode.SearchMode;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiVisitDao;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.pager.CursorPagerAdapter;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.calendar.TripDateFragment;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialogFragment;
import com.velbevik.view.fragment.map.MapViewFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.loader.CursorAsyncLoader;
import com.velbevik.view.navigation.DateSelector;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.dialog.PoiDialogFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;

/**
 * Subclasses choose the map fragment type T. The activity is at once the loader callback, the
 * date-selector listener, the map host and the handler for POI dialog actions.
 */
public abstract class BaseTripMapActivity<T extends MapViewFragment> extends BaseMapViewActivity<T> implements LoaderManager.LoaderCallbacks<Cursor>, DateSelector.DateSelectionListener, MapViewFragment.MapFragmentHost, PoiDialogFragment.PoiActionListener {


    /**
     * Copied from AppSettings.mapMode in initBilling.
     */
    protected boolean mapMode;
    protected boolean initialized;
    /**
     * Read from the session in initBilling, with 0 when no value is stored. Every showRows or
     * refreshRows call resets it to -1.
     */
    protected int savedPoiId;
    /**
     * Zoom read from the session in initBilling, or -1 when none was saved.
     */
    protected int savedZoom;
    protected BannerGallery gallery;
    /**
     * Written by the loader on a background thread and by the delete-visit confirmation. bindView
     * compares each row's POI id with its id to mark the current visit.
     */
    protected Poi currentVisit;
    /**
     * Loaded lazily by the loader and kept across reloads, so a day change only updates its
     * currentDay field. It is null until the first load completes and again after onDestroy.
     */
    protected Trip tripState;
    /**
     * When true, the next valid page selection places the marker without centring the map. The
     * listener clears it after each valid selection.
     */
    protected boolean suppressMapUpdate = false;
    private TripDateFragment dateFragment;
    /**
     * Starts true, so the first page-selection event is consumed without touching the map.
     * reloadTrip sets it again. showRows and refreshRows clear it.
     */
    boolean skipNextSelect = true;
    /**
     * POI id of the card before the last tapped card, or -1 when there is none. Set by
     * saveSelection and read by onPoiDeleted.
     */
    int lastPoiId = -1;
    /**
     * Copy of tripState.currentDay, taken on each loader run.
     */
    int dayNumber = 0;

    /**
     * Only onPageSelected acts. It moves the map marker to the selected card and records that POI
     * in the session.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageSelected(int i) {
            if (isFinishing()) {
                return;
            }
            // Drops exactly one selection event and clears the flag, so the following event is
            // handled.
            if (skipNextSelect) {
                skipNextSelect = false;
                return;
            }
            // newView tags each card with its cursor position, so the pager's current index
            // locates the card view. The lookup gives null if that view has not been created, and
            // then nothing happens.
            View findViewWithTag = gallery.findViewWithTag(gallery.getCurrentItem());
            if (findViewWithTag == null) {
                return;
            }
            // Tag -111 holds the card's RowViewHolder, which newView sets.
            RowData rowData = (RowData) findViewWithTag.getTag(-111);
            if (rowData == null) {
                return;
            }
            double poiLat = rowData.latitude;
            double poiLongitude = rowData.longitude;

            // A card without valid coordinates leaves the map, the flags and the session
            // unchanged.
            if (GeoUtils.isValidCoordinate(poiLat, poiLongitude)) {
                Location location = new Location("");
                location.setLatitude(poiLat);
                location.setLongitude(poiLongitude);
                // The marker label is the card's 1-based row number as text. For example, the
                // third card shows "3".
                mapFragment.showLocation(location, rowData.rowIndex + "", rowData.subjectId, rowData.color, rowData.symbol, true, rowData.poiId, false);

                if (!skipNextSelect) {
                    if (!suppressMapUpdate) {
                        mapFragment.centerOn(location);
                    }
                }
                // Reset here so that suppressMapUpdate affects only one selection.
                suppressMapUpdate = false;
                // Stored under getPoiIdKey, which initBilling reads back as savedPoiId on the next
                // start.
                session.writeInt(getPoiIdKey(), rowData.poiId);
                skipNextSelect = false;
            }
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public final void onPageScrollStateChanged(int state) {

        }
    };

    private int rowWidth;

    /**
     * Falls back to day 1 while no trip is loaded.
     */
    protected final int getCurrentDay() {

        return tripState == null ?1:tripState.currentDay;
    }

    /**
     * The three date callbacks ignore the day they receive. reloadTrip reads the day from
     * dateFragment instead. They do nothing before the map fragment exists.
     */
    @Override
    public final void onNext(int selectedDay) {
        if (mapFragment == null) {
            return;
        }

        reloadTrip();

    }

    @Override
    public final void onPrevious(int selectedDay) {
        if (mapFragment == null) {
            return;
        }
        reloadTrip();
    }

    @Override
    public final void onSelectionChanged(int selected) {
        if (mapFragment == null) {
            return;
        }
        reloadTrip();
    }

    /**
     * Writes the selected day into tripState and the database, then restarts loader 3. That
     * loader's result refreshes the cards and starts loader 4 for the map. dateFragment must
     * already be set by initMapFragment when tripState is non-null.
     */
    private void reloadTrip() {
        skipNextSelect = true;
        if (tripState != null) {
            tripState.currentDay = dateFragment.getSelectedDay();
            Trip.setCurrentDay(SharePostDao.getInstance(getApplicationContext()), tripState.currentDay, tripState.primaryKey, tripState.shareId);
        }
        Bundle loaderFacebookSession = new Bundle();
        loaderFacebookSession.putBoolean("facebook-session", true);
        getSupportLoaderManager().restartLoader(3, loaderFacebookSession, this);
    }

    /**
     * Removes the saved POI, zoom, subject, selection and position keys. It then opens the guide
     * screen or the itinerary. Any exception, including the one from a tripState that is still
     * null, falls back to the guide screen.
     */
    @Override
    public void onBackNavigate() {
        try {
            session.removeKeys(getPoiIdKey(), zoomKey(), getSubjectKey(), getCurrentSelectionKey(), getDescription());
            if (tripState.hasDatesAndVisits()) {
                AppNavigator.startActivity(this, GuideActivity.class, true);
            } else {
                AppNavigator.openItineraryByStatus(this, SharePostDao.getInstance(getApplicationContext()));
            }
        } catch (Exception e) {
            AppNavigator.startActivity(this, GuideActivity.class, true);
        }
    }
    /**
     * Keyed by getActivityClass, so a subclass that overrides it gets its own zoom slot.
     * getPoiIdKey, by contrast, always uses TripActivity.
     */
    public final String zoomKey() {
        return "id_poi_zoom_key_of_br_" + getActivityClass().getName();
    }

    /**
     * Callback for confirm dialog with an integer param
     *
     * @param dialogPropertyId dialog id
     * @param value            the confirmed value
     */
    @Override
    public final void onDialogConfirmed(int dialogPropertyId, String value, Object extra) {
        // Only the delete-visit confirmation that carries a non-empty value is handled here. Every
        // other dialog goes to the superclass.
        if ((dialogPropertyId != R.string.Do_you_want_to_delete_this_visit_from_your_trip__ || StringUtils.isEmpty(value))) {
            super.onDialogConfirmed(dialogPropertyId, value, extra);
        } else {
            // The value carries the visit id as decimal text. Ids of 0 or below do nothing.
            int visitId = Integer.valueOf(value);
            if (visitId > 0) {

                // The removal uses the trip's current period and day, as last stored by a card tap
                // or a day change, not the period of the confirmed visit's row.
                int periodType = tripState.currentPeriod;
                int day = tripState.currentDay;
                Context appCtx = getApplicationContext();
                boolean visitRemoved;
                SharePostDao dao = SharePostDao.getInstance(appCtx);
                // For accommodation periods, all accommodation visits of the trip are deleted, not
                // just visitId. The current visit is then read again.
                if (PeriodTypeQueries.isAccommodation(dao,periodType)) {
                    visitRemoved = TripVisits.deleteAccommodationVisits(tripState.primaryKey, dao);

                    if (visitRemoved) {
                        Poi newCurrentVisit = Poi.loadCurrentPoi(dao);
                        // When no current visit remains, the old object's id is set to -8 before
                        // the field is cleared. Any code still holding that object then matches no
                        // positive POI id.
                        if (newCurrentVisit == null) {
                            if (currentVisit != null) {
                                currentVisit.id = -8;
                            }
                        }
                        currentVisit = newCurrentVisit;
                    }
                } else {
                    // Outside accommodation periods, only visitId is removed, for the current day
                    // and period.
                    visitRemoved = TripVisits.removeVisit(visitId, day, periodType, true, true, tripState.primaryKey, true, this, dao);
                }
                if (visitRemoved) {
                    GuideUtils.showShortToastRes(this, R.string.Removed_from_your_itinerary);
                    // A successful removal reloads through loader 3, the same path as a day
                    // change, so both the cards and the map refresh.
                    Bundle loaderFacebookSession = new Bundle();
                    loaderFacebookSession.putBoolean("facebook-session", true);
                    getSupportLoaderManager().restartLoader(3, loaderFacebookSession, this);
                }
            }
        }
    }

    @Override
    public final void onPoiInfo(int poiId, int subjectId, int dayPeriod) {
        // Opens the detailed POI dialog with request code 21000 and the period of the tapped row.
        com.velbevik.view.fragment.dialog2.PoiDialogFragment.showPoi(this.getSupportFragmentManager(), 21000, poiId, subjectId, true, dayPeriod);
    }

    @Override
    public final void onPoiVisited(int poiId) {
        final int finalPoiId = poiId;

        // Toggles the visited flag for the POI on a background thread. It offers a rating only
        // when the POI has just been marked as visited.
        new AsyncTask() {

            @Override
            protected final Object doInBackground(Object[] params) {
                return updateVisited();
            }

            @Override
            protected final void onPostExecute(Object o) {

                Boolean result = (Boolean) o;
                super.onPostExecute(result);
                if (result) {
                    // Offers to rate the place; the positive answer comes back as request 38 with the id.
                    MessageDialog.showConfirm(BaseTripMapActivity.this.getSupportFragmentManager(), getString(R.string.Later), getString(R.string.Rate),
                            getString(R.string.You_visited_this_place__Do_you_want_to_rate_it__), 38, false, String.valueOf(finalPoiId), MessageDialog.class.toString());
                }
            }

            private Boolean updateVisited() {
                try {
                    SharePostDao db = SharePostDao.getInstance(BaseTripMapActivity.this.getApplicationContext());

                    // An already visited POI is unmarked and returns false, so no rating prompt
                    // appears. Exceptions are logged and also return false.
                    if (PoiVisitDao.isVisitedOnMainTrip(finalPoiId, db)) {
                        PoiVisitDao.saveVisit(false, finalPoiId, tripState.primaryKey, db);
                    } else {
                        PoiVisitDao.saveVisit(true, finalPoiId, tripState.primaryKey, db);
                        return true;
                    }
                } catch (Exception e) {

                    AppUtils.logError(e, false);
                }
                return false;
            }
        }.execute();
    }

    @Override
    public final void onPoiRated(int poiId) {

        // Opens the review dialog directly, with no background work.
        RateReviewDialogFragment.showReviewDialog(this.getSupportFragmentManager(), poiId);

    }

    @Override
    public final void onPoiDeleted(int poiId) {
        // Stops when the upgrade dialog is shown instead.
        if (showUpgradeDialog()) {
            return;
        }
        // Uses lastPoiId and dayStart from the most recent card tap. For example, a tap on row 3
        // leaves dayStart false and lastPoiId set to row 2's id. Before any tap they are -1 and
        // false. The subject passed on is the previous POI's subject.
        int poiIdCopy = lastPoiId;
        boolean hasPrev = !dayStart;
        int subjectId = Poi.getSubjectId(poiIdCopy, SharePostDao.getInstance(getApplicationContext()));
        AppNavigator.openPoiSearch(poiId, poiIdCopy, subjectId, this, dayStart, hasPrev, SearchMode.TRIP, getSupportFragmentManager());

    }

    /**
     * Loads the main trip if needed and queries the visits of its current day.
     *
     * @param id    the id of the loader
     * @param args  the arguments
     * @return the cursor loader
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        // The loader id and args do not change the query. Loaders 0, 3 and 4 therefore all return
        // the visits of the trip's current day.
        return new CursorAsyncLoader(this) {
            @Override
            public final Cursor loadInBackground() {
                // The cached main trip is fetched once and reused by later loads until onDestroy
                // clears it.
                if (tripState == null) {
                    tripState = Trip.getMainTripCached(SharePostDao.getInstance(getApplicationContext()));
                }
                if (tripState == null) {
                    // With no main trip, the result is a null cursor. showRows and refreshRows
                    // then hide the pager.
                    return null;
                }
                dayNumber = tripState.currentDay;
                currentVisit = Poi.loadCurrentPoi(SharePostDao.getInstance(getApplicationContext()));

                BookingQuery query = new BookingQuery();
                Context appCtx  = getApplicationContext();

                // The query is filtered by the trip's current day and its primary key.
                Cursor rows = query.query(null, -1, null, null, null, SharePostDao.getInstance(appCtx), 0, null, tripState.currentDay, null, -1, null, null, tripState.primaryKey, false);
                return AppUtils.rewindCursor(rows);
            }
        };
    }

    /**
     * Process the result of the cursor load
     *
     * @param loader the cursor loader with the result
     * @param result the cursor
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor result) {

        if (isFinishing()) {
            return;
        }

        // Routing by loader id: 0 builds the cards, 3 rebuilds them and starts loader 4, and 4
        // feeds the map's markers.
        if (loader.getId() == 0) {
            showRows(result);
        }
        if (loader.getId() == 3) {
            // Loader 4 is restarted before the cards are rebuilt, so the map receives its own
            // cursor for the same day.
            getSupportLoaderManager().restartLoader(4, null, this);
            refreshRows(result);
        }
        if (loader.getId() == 4) {
            mapFragment.onCursorReady(result);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (!isFinishing()) {
            // Only loader 0 detaches the pager's adapter on reset.
            if (loader.getId() == 0) {
                gallery.setAdapter(null);
            }
        }
    }


    /**
     * Builds a fresh adapter over the cursor and shows the first card. The pager is hidden when
     * the cursor is null or the adapter reports no pages.
     */
    public final void showRows(Cursor rows) {

        TripRowAdapter adapter = new TripRowAdapter(rows);
        gallery.setAdapter(adapter);
        // Cleared so that the next page selection moves the map.
        skipNextSelect = false;
        gallery.setSelection(0);
        // Overwrites the id restored in initBilling once the cards are shown.
        savedPoiId = -1;

        gallery.setVisibility(View.VISIBLE);
        if (rows == null || gallery.getCount() <= 0) {
            gallery.setVisibility(View.GONE);
        }
    }

    /**
     * Same as showRows, except that the empty check uses the cursor's own count instead of the
     * pager's.
     */
    public final void refreshRows(Cursor cursor) {
        skipNextSelect = false;
        gallery.setAdapter(new TripRowAdapter(cursor));
        gallery.setSelection(0);
        savedPoiId = -1;
        gallery.setVisibility(View.VISIBLE);
        if (cursor == null || cursor.getCount() <= 0) {
            gallery.setVisibility(View.GONE);
        }
    }

    @Override
    public void restartRowsLoader() {
        Bundle loaderFacebookSession = new Bundle();
        loaderFacebookSession.putBoolean("facebook-session", false);
        getSupportLoaderManager().restartLoader(0, loaderFacebookSession, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys all three loaders after the superclass teardown, then releases the inflater,
        // the adapter, the current visit and the cached trip.
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().destroyLoader(3);
        getSupportLoaderManager().destroyLoader(4);

        inflater = null;
        if (gallery != null) {
            gallery.setAdapter(null);
            gallery = null;
        }
        currentVisit =null;

        StringUtils.clear(queryColumns);
        queryColumns = null;
        tripState = null;
    }

    /**
     * Adds the minimum row height, the default margin and a fixed 60 px, each truncated to int.
     * For example, 80.5 px, 16 px and 60 give 156. Once the pager has been measured, a taller
     * measured height wins.
     */
    public final int getRowHeight() {
        Resources resources = this.getResources();
        int rowHeight = (int) resources.getDimension(R.dimen.trip_activity_row_min_height) +
                (int) resources.getDimension(R.dimen.md_default_margin) +
                30 + 30;
        if (gallery != null) {
            return Math.max(rowHeight, gallery.getMeasuredHeight());
        }
        return rowHeight;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled here. Codes 30 and 43 restart the activity and return
        // without calling the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 30:
                case 43:
                    restart();
                    return;
                case 249:

                    // The journal toast appears only when the result marks a new entry.
                    if (data != null) {
                        boolean showMessage = data.getBooleanExtra("IS_NEW_ENTRY", false);
                        if (showMessage) {
                            GuideUtils.showShortToastRes(this, R.string.Added_to_your_Journal);
                        }
                    }
                    break;

                case 645:
                case 923:
                    // Both codes start a route from the returned intent, ending at the end POI
                    // saved in preferences.
                    MapDao.startRouteFromIntent(data, AppPreferences.getEndPoiId(getApplicationContext()), this);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void initBilling(Bundle extra) {
        // Also creates the inflater that newView needs, so this must run before any card is built.
        super.initBilling(extra);

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        session.writeBoolean("IS_MAP_MODE", true);

        // The saved POI id and zoom are read once and then removed, so they apply only to this
        // start.
        savedPoiId = session.readInt(getPoiIdKey(), 0);
        savedZoom = session.readInt(zoomKey(), -1);

        session.removeKeys(new String[]{getPoiIdKey(), zoomKey()});

        Context appCtx = getApplicationContext();

        AppSettings prefs = AppSettings.getInstance(appCtx);
        int screenWidth = session.screenWidth;
        mapMode = prefs.mapMode;
        // Each card is seven eighths of the screen width, using integer division. For example,
        // 1080 px gives 1080 - 135 = 945.
        rowWidth = screenWidth - screenWidth / 8;
        initialized = true;
        // Holds the user id, which bindView passes to TripVisits.isVisitOwnedBy.
        listStyle = AppPreferences.getUserId(appCtx);

        AnalyticsTracker.trackPage("Itinerary/Map", true, false, getApplicationContext());
    }


    @Override
    protected void initMapFragment() {
        // Binds the date fragment and pager that reloadTrip and the listeners depend on. It also
        // sets the list button's click handler.
        dateFragment = (TripDateFragment) getSupportFragmentManager().findFragmentById(R.id.tripDateFragment);
        gallery = (BannerGallery) findViewById(R.id.horzListView1);
        gallery.setPageChangeListener(pageChangeListener);

        findViewById(R.id.listBtn).setOnClickListener(new TripMapClickListener(this));
    }

    private boolean dayStart;
    private LayoutInflater inflater;

    private int listStyle;

    /**
     * Binds the visit cursor into pager cards. It keeps its own reference to the cursor so that it
     * can peek at neighbouring rows and move back afterwards.
     */
    protected final class TripRowAdapter extends CursorPagerAdapter {
        int idColumn;
        int ratingColumn;
        int nameColumn;
        int pictureColumn;
        int categoryColumn;
        int periodTypeColumn;
        int subjectIdColumn;
        int subjectColumn;
        int latitudeColumn;
        int longitudeColumn;
        int symbolColumn;
        int colorColumn;
        int hasYelpColumn;
        private int savedPosition;
        final Cursor dataCursor;

        public TripRowAdapter(Cursor cursor) {
            super(cursor);
            dataCursor = cursor;
            initColumns(cursor);
        }


        @Override
        public final void initColumns(Cursor cursor) {
            // Indexes stay 0 when the cursor is null or the activity is finishing.
            // Cursor.getColumnIndex gives -1 for a column the query lacks.
            if (cursor != null && !isFinishing()) {
                idColumn = cursor.getColumnIndex("_id");
                ratingColumn = cursor.getColumnIndex("ZA_ZRATING");
                nameColumn = cursor.getColumnIndex("ZA_ZNAME");
                pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
                categoryColumn = cursor.getColumnIndex("ZCATEGORY_ZNAME");
                periodTypeColumn = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
                subjectIdColumn = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
                subjectColumn = cursor.getColumnIndex("ZA_ZSUBJECT");
                latitudeColumn = cursor.getColumnIndex("ZA_ZLATITUDE");
                longitudeColumn = cursor.getColumnIndex("ZA_ZLONGITUDE");
                symbolColumn = cursor.getColumnIndex("ZSYMBOL");
                colorColumn = cursor.getColumnIndex("ZA_MAINCOLOR");
                hasYelpColumn = cursor.getColumnIndex("ZA_HAS_YELP");
            }
        }


        @Override
        public final View newView(Cursor cursor, final ViewGroup parent) {
            // Uses the inflater created in initBilling, which onDestroy clears.
            LayoutInflater layoutInflater = inflater;
            View boundRow = layoutInflater.inflate(R.layout.trip_activity_map_row, parent, false);
            boundRow.getLayoutParams().width = rowWidth;

            final RowViewHolder viewHolder = new RowViewHolder(boundRow);
            final View pictureCanBeGone = boundRow.findViewById(R.id.pictureCanBeGoneLL);
            viewHolder.pictureView.setVisibility(View.VISIBLE);

            // The picture container is shown whether the image loads or fails. onError returns
            // true.
            viewHolder.pictureView.setImageCallBack(new ImageCallback() {
                @Override
                public final void onLoaded() {
                    pictureCanBeGone.setVisibility(View.VISIBLE);
                }

                @Override
                public final boolean onError() {
                    pictureCanBeGone.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            boundRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final int poiId = viewHolder.poiId;
                    // Rows with a negative id do not react to taps.
                    if (poiId >= 0) {
                        // The previous row is read here on the main thread, where the pager also
                        // moves the shared cursor.
                        final int prevPoiId = viewHolder.rowIndex > 1 ? readPoiIdAt(viewHolder.rowIndex - 2) : -1;

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected final Void doInBackground(Void[] params) {
                                return saveSelection();
                            }

                            @Override
                            protected final void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                if (!isFinishing()) {
                                    // yelpValue and periodChanged are read from the tapped row's
                                    // holder, as stored by its last bindView call.
                                    PoiDialogFragment.showPoi(getSupportFragmentManager(), viewHolder.subjectId, poiId, viewHolder.yelpValue, viewHolder.position, viewHolder.periodChanged);
                                }
                            }

                            // Stores the tapped row's period and the current day in the database
                            // and the session, and records whether it was the first row of the
                            // day. A null cached trip throws here, and the exception is logged.
                            private Void saveSelection() {
                                try {
                                    Trip trip = Trip.getMainTripCached(SharePostDao.getInstance(getApplicationContext()));
                                    trip.currentDay = getCurrentDay();
                                    trip.currentPeriod = viewHolder.dayPeriod;
                                    Trip.updateCurrentPosition(trip.currentDay, trip.currentPeriod, trip.primaryKey, trip.shareId, SharePostDao.getInstance(getApplicationContext()));
                                    session.writeInt(getPoiIdKey(), poiId);
                                    session.writeInt(zoomKey(), mapFragment.getCurrentZoom());
                                    session.writeInt(getSubjectKey(), viewHolder.subjectId);
                                    session.writeInt(getDescription(), viewHolder.position);
                                    // Only row 1 counts as the start of the day. For a tap on row
                                    // 1, the lastPoiId field keeps its earlier value.
                                    dayStart = viewHolder.rowIndex == 1;
                                    // This local variable shadows the field. The field is written
                                    // only in the branch below.
                                    int lastPoiId = -1;
                                    if (!dayStart) {
                                        int lastRow = viewHolder.rowIndex - 1;
                                        if (lastRow != 0) {
                                            lastPoiId = prevPoiId;
                                        }
                                        BaseTripMapActivity.this.lastPoiId = lastPoiId;
                                    }
                                    tripState.currentPeriod = viewHolder.dayPeriod;
                                } catch (Exception e) {
                                    AppUtils.logError(e, false);
                                }
                                return null;
                            }
                        }.execute();
                    }
                }
            });
            // Tag -111 holds the holder for bindView and the page listener. The plain tag is the
            // cursor position that findViewWithTag matches.
            boundRow.setTag(-111, viewHolder);
            boundRow.setTag(cursor.getPosition());
            return boundRow;
        }

        /**
         * Records the cursor's row in the single savedPosition slot.
         */
        final void savePosition() {
            Cursor cursor = dataCursor;
            if (cursor != null) {
                savedPosition = cursor.getPosition();
            }
        }

        /**
         * Moves the shared cursor, so the position is saved before and restored after. An index
         * outside the cursor returns -1.
         */
        private int readPoiIdAt(int index) {
            Cursor rows = dataCursor;
            int id = -1;
            //  look at the previous row if available
            savePosition();
            rows.moveToPosition(-1);
            if (rows.moveToPosition(index)) {
                id = rows.getInt(rows.getColumnIndex("_id"));
            }
            restorePosition();
            return id;
        }

        final void restorePosition() {
            // Only one position slot exists, so nested save/restore pairs overwrite each other. A
            // saved index outside 0..getCount()-1 leaves the cursor where it is.
            if (savedPosition >= 0 && savedPosition < getCount()) {
                Cursor cursor = dataCursor;
                if (cursor != null) {
                    cursor.moveToPosition(savedPosition);
                }
            }
        }

        @Override
        public final void bindView(View rowView, Cursor cursor) {

            // Copies the row's values into the holder. The tap handler and the page listener read
            // them later.
            RowViewHolder viewHolder = (RowViewHolder) rowView.getTag(-111);

            Context appCtx = getApplicationContext();

            int poiId = cursor.getInt(idColumn);
            int subject = cursor.getInt(subjectIdColumn);
            // The subject comes from ZSUBJECT_ZIDMTRIP and falls back to ZA_ZSUBJECT when that
            // value is 0.
            int subjectId = subject != 0 ? subject : cursor.getInt(subjectColumn);
            viewHolder.position = cursor.getPosition();
            viewHolder.subjectId = subjectId;
            viewHolder.symbol = cursor.getString(this.symbolColumn);
            // A colour that cannot be parsed becomes 0.
            viewHolder.color = AppUtils.parseColorOrDefault(cursor.getString(colorColumn), 0);
            viewHolder.latitude =cursor.getDouble( latitudeColumn);
            viewHolder.longitude = cursor.getDouble(longitudeColumn);
            viewHolder.hasLocation = GeoUtils.isValidCoordinate(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn));
            viewHolder.poiId = poiId;
            viewHolder.dayPeriod = cursor.getInt(periodTypeColumn);
            viewHolder.positionView.setVisibility(View.VISIBLE);
            boolean isCurrent = false;
            // Rows with an id of 0 or below keep only the holder values. Their views keep whatever
            // they showed before.
            if (poiId > 0) {
                // The badge number is 1-based, while position is the 0-based cursor index.
                int rowNumber = cursor.getPosition() + 1;
                int position = cursor.getPosition();
                PositionImageView pictureView = viewHolder.pictureView;

                if (currentVisit != null && poiId == currentVisit.id) {
                    isCurrent = true;
                }
                pictureView.setBackgroundColor(ContextCompat.getColor(appCtx, R.color.shadow_light_light));
                pictureView.symbol = cursor.getString(symbolColumn);
                // The current visit shows its symbol in the icon font, in place of its row number.
                if (isCurrent) {
                    viewHolder.positionView.setBackgroundColor(viewHolder.color);
                    viewHolder.positionView.setTypeface(FontUtils.getIconTypeface(appCtx));
                    viewHolder.positionView.setText(pictureView.symbol);
                    viewHolder.positionView.setPadding(4, 4, 4, 4);
                } else {
                    viewHolder.positionView.setPadding(0, 0, 0, 0);
                    viewHolder.positionView.setBackgroundColor(viewHolder.color);
                    viewHolder.positionView.setTypeface(FontUtils.getTypeface(R.style.Subhead, appCtx));
                    viewHolder.positionView.setText(String.format("%d", rowNumber));
                }

                String poiPictureFile = cursor.getString(pictureColumn);
                try {
                    pictureView.setVisibility(View.VISIBLE);
                    pictureView.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Tablets load the picture from a URL built from the file name. Phones load it
                    // by file name only.
                    if (AppUtils.isTabletScreen(appCtx.getResources())) {
                        PictureLoader.load(poiPictureFile, GuideCatalog.buildUrl(poiPictureFile, "pictures", appCtx), pictureView, null);
                    } else {
                        PictureLoader.load(poiPictureFile, pictureView, false);
                    }
                } catch (OutOfMemoryError error) {
                    AppUtils.logError(error, false);
                }
                viewHolder.titleView.setText(cursor.getString(nameColumn));

                viewHolder.yelpValue = cursor.getString(hasYelpColumn);
                viewHolder.ratingView.setVisibility(View.VISIBLE);
                viewHolder.ratingView.setRating(cursor.getFloat(ratingColumn));

                String categoryName;
                categoryName = cursor.getString(categoryColumn);
                TextView addressView = viewHolder.addressView;
                addressView.setText(categoryName);
                viewHolder.walkView.setVisibility(View.INVISIBLE);
                viewHolder.rowIndex = rowNumber;
                viewHolder.timeView.setText("");
                if (rowNumber == 1) {
                    // walking time from the current visit to the first stop of the day
                    if (!isCurrent && currentVisit != null && viewHolder.hasLocation && currentVisit.isValid()) {
                        String timeStr = AppUtils.formatDuration((int) LocationUtils.toWalkingTime(currentVisit.distanceTo(new org.mapsforge.core.GeoPoint(cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn)))), appCtx, true);

                        viewHolder.walkView.setVisibility(StringUtils.isEmpty(timeStr) ? View.INVISIBLE : View.VISIBLE);
                        viewHolder.timeView.setText(timeStr);
                    }

                } else {
                    // walking time from the previous row
                    org.mapsforge.core.GeoPoint currentPoiGeoPoint = null;

                    // Peeks at the previous cursor row to find where the walk starts. Its
                    // coordinates are used only when its id is 0 or above.
                    if (position > 0 && getCount() > 1) {
                        Cursor rows = dataCursor;
                        savePosition();
                        rows.moveToPosition(position - 1);
                        boolean success = rows.getInt(idColumn) >= 0;

                        if (success) {
                            currentPoiGeoPoint = new org.mapsforge.core.GeoPoint(rows.getDouble(latitudeColumn), rows.getDouble(longitudeColumn));
                        }
                        restorePosition();
                    }

                    if (viewHolder.hasLocation) {
                        // The walking time is shown only when both points are valid. Otherwise
                        // timeView stays empty and the walk icon stays hidden.
                        boolean compute = LocationUtils.isValid(currentPoiGeoPoint);
                        if (compute) {
                            String timeStr = AppUtils.formatDuration((int) (LocationUtils.toWalkingTime(LocationUtils.distanceBetween(currentPoiGeoPoint.getLatitude(),
                                    currentPoiGeoPoint.getLongitude(), cursor.getDouble(latitudeColumn), cursor.getDouble(longitudeColumn)))), appCtx, true);
                            viewHolder.walkView.setVisibility(StringUtils.isEmpty(timeStr) ? View.INVISIBLE : View.VISIBLE);
                            viewHolder.timeView.setText(timeStr);
                        }
                    }
                }

                // Holds the result of TripVisits.isVisitOwnedBy for the stored user id, and is
                // always false for the current visit. It is passed to PoiDialogFragment.showPoi
                // when the card is tapped.
                if (!isCurrent) {
                    viewHolder.periodChanged = TripVisits.isVisitOwnedBy(listStyle, cursor);
                } else {
                    viewHolder.periodChanged = false;
                }
            }

        }
    }

    /**
     * Caches the card's views plus the values that the tap handler passes to the POI dialog.
     */
    static final class RowViewHolder extends RowData {
        public TextView timeView;
        public TextView titleView;
        public RatingTextView ratingView;
        public TextView addressView;
        public PositionImageView pictureView;
        public TextView positionView;
        public View walkView;
        String yelpValue;
        boolean periodChanged;

        public RowViewHolder(View view) {
            super();
            this.timeView = (TextView) view.findViewById(R.id.poiTimeTV);
            this.titleView = (TextView) view.findViewById(R.id.poiTitleTV);
            this.ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
            this.addressView = (TextView) view.findViewById(R.id.poiAdressTV);
            this.pictureView = (PositionImageView) view.findViewById(R.id.pictureThumbPIV);
            this.positionView = (TextView) view.findViewById(R.id.positionTV);
            this.walkView = view.findViewById(R.id.walkIV);
        }

        @Override

        public final String toString() {
            // Shows the card's title when the title view exists.
            return titleView != null ? titleView.getText().toString() : super.toString();
        }
    }

    /**
     * position is the 0-based cursor index and rowIndex is the 1-based badge number. The private
     * constructor allows only the nested subclass to create it.
     */
    static class RowData {

        int position;
        int rowIndex;
        boolean hasLocation;
        public int poiId;
        public double longitude;
        public double latitude;
        public int subjectId;
        public int dayPeriod;
        protected String symbol;
        protected int color;

        private RowData() {
        }

        @Override
        public String toString() {
            return "position: " + rowIndex + " id " + poiId + " dayPeriod : " + dayPeriod;
        }
    }


    protected void openTripActivity() {
        // Opens TripActivity through AppNavigator with the flag set to true.
        AppNavigator.startActivity(this, TripActivity.class, true);
    }

    @Override
    public String getName2() {
        return null;
    }

    @Override
    public String getStartDateKey() {
        return null;
    }

    @Override
    public String getEndDateKey() {
        return null;
    }

    @Override
    public String getOptCompKey() {
        return null;
    }

    /**
     * Reloads AppConfig on each call to read guideId. The key is therefore specific to both the
     * activity class and the guide.
     */
    @Override
    public String getSubjectKey() {
        String name = getActivityClass().getName();
        AppConfig.load(getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public Class getActivityClass() {
        return TripActivity.class;
    }

    /**
     * Built like getSubjectKey, from the activity class and the current guideId.
     */
    @Override
    public String getMessKey() {
        String name = getActivityClass().getName();
        AppConfig.load(getApplicationContext());
        return "mess_" + name + "_" + AppConfig.guideId;
    }

    /**
     * Always keyed by TripActivity, even when a subclass overrides getActivityClass. Unlike
     * zoomKey, this slot is shared.
     */
    @Override
    public String getPoiIdKey() {
        return "id_poi_key_of_br_" + TripActivity.class.getName();
    }

    @Override
    public final void onLoaded() {
    }

    /**
     * Built like getSubjectKey, from the activity class and the current guideId.
     */
    @Override
    public String getCurrentSelectionKey() {
        String name = getActivityClass().getName();
        AppConfig.load(getApplicationContext());
        return "current_selection_" + name + "_" + AppConfig.guideId;
    }

    /**
     * Stores the tapped card's cursor position. onBackNavigate removes it together with the other
     * keys.
     */
    @Override
    public String getDescription() {
        String name = getActivityClass().getName();
        AppConfig.load(getApplicationContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * Every POI can be selected here.
     */
    @Override
    public boolean canSelect(int poiId) {
        return true;
    }

    /**
     * Cleared and set to null in onDestroy.
     */
    private String[] queryColumns = new String[]{"_id", "ZA_ZRATING", "ZA_ZNAME", "ZA_ZPICTURE", "ZCATEGORY_ZNAME", "ZVISIT_ZDAYNUMBER", "ZVISIT_ZPERIODTYPE", "ZA_ZLATITUDE", "ZA_ZLONGITUDE", "ZVISIT_ZORDERINPERIOD", "ZA_ZIDMTRIP", "ZCITYAREA_ZNAME", "ZA_ZSUBJECT"};
}
