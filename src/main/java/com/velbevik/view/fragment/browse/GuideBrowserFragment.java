/*
 * Lists a guide's points of interest in a staggered grid, optionally grouped under sticky
 * city-area or municipality headers, with search, sort, date, municipality and trip add/remove
 * controls. The lifecycle runs onCreate, onCreateView, onViewCreated, then onActivityCreated,
 * which starts a LoadDataTask with this fragment; views bound by initViews must exist before the
 * search and load callbacks touch them. Rows come through two loaders: for a grouped sort, loader
 * 1 counts the sections into pendingSections and onLoadFinished then restarts loader 0, which
 * queries the rows through the subclass's getDataSource. Per-screen state lives in appData under
 * keys built from the runtime class name, the guide id and sometimes subjectId. The nested
 * BrowserAdapter re-resolves column indices on every swapCursor and picks a view holder for each
 * row from its picture and tour data.
 */
package com.velbevik.view.fragment.browse;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velbevik.AppNavigator;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.BrowseSubject;
import com.velbevik.model.DayPeriod;
import com.velbevik.poi.CategoryStat;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Note;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.TagQueries;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TextProvider;
import com.velbevik.view.adapter.decorator.SpacingItemDecoration;
import com.velbevik.view.adapter.decorator.StickyHeaderDecoration;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.loader.CursorAsyncLoader;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.adapter.RecyclerCursorAdapter;
import com.velbevik.view.component.list.BaseListAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseLocationFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.browse.holder.BrowserViewHolder;
import com.velbevik.view.fragment.browse.holder.HeaderViewHolder;
import com.velbevik.view.fragment.browse.holder.StatusViewHolder;
import com.velbevik.view.fragment.browse.picker.FavoritesPickerDialog;
import com.velbevik.view.fragment.browse.picker.MunicipalityPickerDialog;
import com.velbevik.view.fragment.subject.SubjectListFragment;
import com.velbevik.view.fragment.browse.picker.SubjectPickerDialog;
import com.velbevik.view.fragment.browse.picker.TagSubjectDialog;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateRangeFragment;
import com.velbevik.view.fragment.dialog.PoiDetailFragment;
import com.velbevik.view.fragment.dialog.tour.TourDialog;
import com.velbevik.view.fragment.login2.LoginFragment;
import com.velbevik.view.fragment.login2.LoginSelectionDialog;
import com.velbevik.view.fragment.preview.PreviewFooterFragment;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Abstract base for guide list screens. Subclasses supply the adapter, the data source and the
 * selection, click, footer and add-place hooks. Its many listener interfaces let the pickers and
 * dialogs shown through getChildFragmentManager call straight back into this fragment. Several
 * branches test for particular subclasses (TagGuideFragment, PoiGuideFragment,
 * FilteredGuideFragment, NearAccommodationFragment, OnMyWayFragment) and change where ids are read
 * from or which dialog flags are passed.
 */
public abstract class GuideBrowserFragment extends BaseLocationFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        BaseMtripFragment.SearchCallbacks, SubjectPickerDialog.Listener, MunicipalityPickerDialog.Listener, SubjectListFragment.SubjectSelectionListener,
        BrowserViewHolder.BrowserListener, AdapterDialog.ItemPickedListener, AlertFragment.AlertListener, PoiDetailFragment.Listener,
        DateRangeFragment.DateRangeListener, TourDialog.Listener, BaseDialogFragment.DialogCallback,
        LoginFragment.LoginSelectionListener, TextProvider {

    /**
     * Sort-field value for grouping by municipality. Every comparison with sortField is
     * case-insensitive, so "Municipality" counts as a grouped sort too.
     */
    protected static final String MUNICIPALITY_MTRIP = "municipality";
    /**
     * Sort-field value that makes onLocationReceived reload on the first fix and makes
     * onSubjectChosen fall back to the provider's last location.
     */
    private static final String DISTANCE_MTRIP = "distance";
    /**
     * Sort-field value for grouping by city area. This and MUNICIPALITY_MTRIP are the only sorts
     * that route reloadData through the section loader.
     */
    private static final String CITYAREA_NAME_MTRIP = "cityArea.name";
    /**
     * Loader 1 passes this, or HEADER_MUNICIPALITY_COL, as the sort argument to the data source
     * instead of the user's sort field, so the query returns one row per section carrying
     * ITEM_NUMBER_OF_SECTION.
     */
    private static final String HEADER_CITYAREA_COL = "cityArea.name_header";
    private static final String HEADER_MUNICIPALITY_COL = "municipality_header";

    /**
     * Static, so every instance shares it. loadGuideMode sets it, and the adapter reads it when it
     * picks layouts and picture rules. The last fragment to call loadGuideMode decides for all of
     * them.
     */
    private static boolean useNewLayout = false;
    protected View mapBtn;
    protected ViewGroup noFavLayout;
    /**
     * Set to the current time in loadState only when shouldAutoLoad returns true. It is the date
     * that isPoiChecked passes to Note.hasNoteOn.
     */
    protected Date sessionDate;
    protected int lightGreyColor;
    protected int mainColor;
    /**
     * Read in loadState, either from the fragment arguments (tag and poi subclasses) or from
     * appData. It is part of most preference keys, so those keys must not be built before
     * loadState has run.
     */
    protected int subjectId;
    protected int tagId;
    protected int poiId;
    protected boolean overviewVisible;
    protected boolean tourVisible;
    protected Itinerary subject;
    protected boolean isSpecialCity;
    protected String municipality;
    private InputMethodManager inputMethodManager;
    private TextView displayBtnText;
    private TextView displayIconText;
    private Date startDate;
    private Date endDate;
    private StaggeredGridLayoutManager layoutManager;
    public RecyclerCursorAdapter adapter;
    private DateFormat dateFormat;
    private View searchAddPoiLayout;
    private TextView noItemText;
    private TextView noItemIcon;
    private View noItemSubjectLayout;
    private View addAPlaceBtn;
    private View noResultFoundView;
    View overViewSubjectLayout;
    View tourContainer;
    TextView sortBtnText;
    TextView subjectIconText;
    private TextView municipalityBtnText;
    private View searchEditBtnLayout;
    protected BrowseSubject appMode;
    protected boolean isFavorite;
    protected String sortField;
    protected boolean isAscending;
    protected boolean isFavoriteSubject;
    protected String searchText;
    protected View addNewPoiBtn;
    protected boolean keyboardHidden;
    protected Location location;
    protected boolean isMetric;
    protected ViewGroup filterLayout;
    protected EditText searchEditText;
    /**
     * Day and period the add/remove button works on. onAddRemoveClicked and onDialogCancelled pass
     * them to TripVisits together with currentTripId. dayIndex also sets the date offset from the
     * trip start.
     */
    protected int dayIndex;
    protected int periodIndex;
    protected int currentTripId;
    protected StickyListHeadersRecyclerGridView recyclerView;
    protected LayoutInflater layoutInflater;
    protected View cancelSearchBtn;
    protected View topBanner;
    protected View displayBtnLayout;
    protected View sortBtn;
    protected View municipalityBtnLayout;
    /**
     * Only local broadcasts with this action reach refreshReceiver, and only while the fragment is
     * between onResume and onPause.
     */
    private final IntentFilter guidesFilter = new IntentFilter("ba9.com.mtrip.guides");
    /**
     * Acts on the int extra fbMode. When it is 121 the list always reloads. When it is 122,
     * rq_code 14 reloads and shows the favorites-loaded toast, rq_code 12 only shows the Done
     * toast, and any other rq_code reloads. Any other fbMode, including a missing extra read as
     * -1, does nothing. The values 14 and 12 are also the action codes this class passes to
     * SyncScheduler.sendSyncAction.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isActivityGone()) {
                return;
            }
            int fbMode = intent.getIntExtra("fbMode", -1);
            int rqCode;
            switch (fbMode) {
                case 121:
                    reloadData();
                    break;
                case 122:
                    rqCode = intent.getIntExtra("rq_code", -1);
                    if (rqCode == 14) {
                        reloadData();
                        GuideUtils.showShortToastRes(getActivity(), R.string.Your_favorites_have_been_loaded);
                    } else if (rqCode == 12) {
                        GuideUtils.showShortToastRes(getActivity(), R.string.Done);
                    } else {
                        reloadData();
                    }
                    break;
            }
        }
    };
    /**
     * When true, onPause leaves any saved scroll position as it is instead of writing the current
     * first visible row.
     */
    protected boolean keepScrollPosition = false;
    protected boolean isSearchOpen = false;
    /**
     * Only the first row load that finishes with a cursor applies the saved search state
     * (showSearch or resetSearch). Later loads skip that step.
     */
    protected boolean firstLoad = true;
    private SparseArray<Spanned> spannedCache = new SparseArray<>();
    /**
     * Caches Note.hasNoteOn results by poi id for isPoiChecked. Entries are never removed until
     * onDestroy clears the whole map.
     */
    private SparseBooleanArray checkedCache = new SparseBooleanArray();
    /**
     * Written on the loader's background thread and read on the main thread in onLoadFinished. The
     * volatile modifier makes the finished map visible across those threads.
     */
    private volatile SparseArray<RecyclerCursorAdapter.SectionInfo> pendingSections;
    /**
     * Guards initSearchField so its text append and listener registration happen once per fragment
     * instance.
     */
    boolean priceInitialized = false;

    /**
     * Asking whether the result is empty opens the search bar as a side effect. The method always
     * answers false.
     */
    @Override
    public final boolean isResultEmpty() {
        showSearch();
        return false;
    }

    /**
     * Switches the header into search mode: it shows the search field and cancel button and hides
     * the tour block, overview, filters and top banner. tourContainer, overViewSubjectLayout,
     * filterLayout, topBanner and searchEditText are used without null checks, so initViews must
     * have run first.
     */
    protected final void showSearch() {
        if (isActivityGone()) {
            return;
        }
        if (searchEditBtnLayout != null) {
            searchEditBtnLayout.setVisibility(View.VISIBLE);
        }
        tourContainer.setVisibility(View.GONE);
        overViewSubjectLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        if (cancelSearchBtn != null) cancelSearchBtn.setVisibility(View.VISIBLE);
        topBanner.setVisibility(View.GONE);
        // requestFocusFromTouch takes focus even when the window is in touch mode; requestFocus
        // then covers the non-touch case.
        searchEditText.requestFocusFromTouch();
        searchEditText.requestFocus();
        isSearchOpen = true;
    }

    /**
     * Stores each new fix and decides whether the list needs new data or only a redraw. Example:
     * with no stored location and sortField "distance", the first fix reloads so the query can
     * order by distance. Later fixes only call notifyDataSetChanged, and ItemViewHolder then
     * recomputes distance text from the stored location. An unchanged location, or an open search,
     * stops before any refresh.
     */
    @Override
    public void onLocationReceived(int fbMode, int resultCode, Location loc) {
        if (isActivityGone()) {
            return;
        }
        // True only when no earlier location was stored, so a distance sort triggers a full reload
        // once, on the first fix.
        boolean hasGps = this.location == null;
        if (LocationUtils.isSameLocation(this.location, loc)) {
            return;
        }
        this.location = loc;
        if (isSearchOpen) {
            return;
        }

        if (hasGps && DISTANCE_MTRIP.equalsIgnoreCase(sortField)) {
            reloadData();
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the controls that the loader's onStartLoading disabled, in case a load was
        // cut short while the fragment was paused.
        if (sortBtn != null) sortBtn.setEnabled(true);
        if (displayBtnLayout != null) displayBtnLayout.setEnabled(true);
        setMunicipalityEnabled(true);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, guidesFilter);
    }

    @Override
    public void onPause() {
        // Saves the first visible row under getSelectionKey, and only when it is above 0.
        // onLoadFinished scrolls back to it and deletes the key.
        if (!keepScrollPosition && recyclerView != null && recyclerView.getFirstVisiblePosition() > 0) {
            appData.writeInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
        }
        super.onPause();
        // Unregistered here, so list refresh broadcasts sent while the fragment is paused are not
        // received.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        noResultFoundView = null;
        addAPlaceBtn = null;
        noItemSubjectLayout = null;
        noItemText = null;
        noItemIcon = null;
        cancelSearchBtn = null;
        overViewSubjectLayout = null;
        tourContainer = null;
        dateFormat = null;
        sortBtnText = null;
        subjectIconText = null;
        sessionDate = null;
        // Destroying both loaders before the views are dropped keeps a load already in flight from
        // calling onLoadFinished on a torn-down fragment.
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(0);
        noFavLayout = null;
        if (adapter != null) {
            adapter = null;
        }
        location = null;
        if (recyclerView != null) {
            recyclerView.release();
            recyclerView = null;
        }
        sortField = null;
        searchEditText = null;
        addNewPoiBtn = null;
        sortBtn = null;
        searchText = null;
        municipality = null;
        startDate = null;
        endDate = null;
        layoutInflater = null;
        if (filterLayout != null) {
            filterLayout.removeAllViews();
            filterLayout = null;
        }
        topBanner = null;
        displayBtnLayout = null;
        municipalityBtnLayout = null;
        mapBtn = null;
        searchAddPoiLayout = null;
        if (checkedCache != null) {
            checkedCache.clear();
            checkedCache = null;
        }
        inputMethodManager = null;
        layoutManager = null;
        subject = null;
        municipalityBtnText = null;
        appMode = null;
        displayBtnText = null;
        displayIconText = null;
        searchEditBtnLayout = null;
        if (spannedCache != null) {
            spannedCache.clear();
            spannedCache = null;
        }
    }

    /**
     * Uses the runtime subclass name, so each concrete screen keeps its own preferences under the
     * key builders below.
     */
    public String getFragmentName() {
        return getClass().getName();
    }

    private void setMunicipalityEnabled(boolean enabled) {
        if (municipalityBtnLayout != null) {
            municipalityBtnLayout.setEnabled(enabled);
        }
    }

    /**
     * Grouped sorts restart loader 1, whose onLoadFinished installs the sections and then restarts
     * loader 0. Every other sort switches the adapter out of sectioned mode and restarts loader 0
     * directly. restartLoader drops any load of the same id still running, so quick repeated calls
     * end with one result.
     */
    protected final void reloadData() {
        if (CITYAREA_NAME_MTRIP.equalsIgnoreCase(sortField)
                || MUNICIPALITY_MTRIP.equalsIgnoreCase(sortField)) {
            getLoaderManager().restartLoader(1, null, this);
        } else {
            if (adapter != null) {
                adapter.setSectioned(false);
            }
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public final void onPoiListChanged() {
        reloadData();
    }

    @Override
    public final void onPoiDetailClosed(int poiId, boolean newPoi) {
        reloadData();
    }

    /**
     * Loads the rows; a distance sort first asks for the user's location.
     */
    final void showResults(boolean distanceSort) {
        // The location request and the reload run together, so a distance sort first loads without
        // a location. When the fix arrives, onLocationReceived reloads again because sortField is
        // "distance".
        if (distanceSort && location == null) {
            startLocationService(false);
        }
        reloadData();
    }

    /**
     * Static entry point that reloads the given fragment's list.
     */
    static void retry(GuideBrowserFragment fragment) {
        fragment.reloadData();
    }

    /**
     * An empty sortField is ignored. A distance sort without a location borrows the provider's
     * last known location. The saved scroll position is removed so the new order opens at the top.
     * reloadData runs before the preferences are written; the loader reads the fields, not the
     * stored values. Dates are stored only when both are non-null. For a date-based subject the
     * sort label shows the formatted start date, otherwise KeyboardUtils.setSubjectLabel fills it
     * in.
     */
    @Override
    public final void onSubjectChosen(String sortField, Date fromDate, Date toDate, boolean ascending) {
        if (StringUtils.isEmpty(sortField)) {
            return;
        }
        if (DISTANCE_MTRIP.equalsIgnoreCase(sortField) && location == null) {
            location = LocationProvider.getInstance().getLastLocation();
        }
        appData.removeKey(getSelectionKey());
        this.sortField = sortField;
        isAscending = ascending;
        startDate = fromDate;
        endDate = toDate;
        reloadData();

        appData.writeStringPref(getSortKey(), this.sortField);
        appData.writeBoolean(getOptionsKey(), isAscending);
        if (fromDate != null && toDate != null) {
            appData.setLong(getStartDateKey(), fromDate.getTime());
            appData.setLong(getEndDateKey(), toDate.getTime());
        }
        if (sortBtnText != null) {
            if (subject != null && subject.isDateBased() && fromDate != null) {
                sortBtnText.setText(getDateFormat().format(fromDate));
                sortBtnText.requestLayout();
                sortBtnText.invalidate();
            } else {
                KeyboardUtils.setSubjectLabel((BaseMtripActivity) getActivity(), this.sortField, sortBtnText);
            }
        }
    }

    @Override
    public final Date getStartDate() {
        return startDate;
    }

    @Override
    public final Date getEndDate() {
        return endDate;
    }

    @Override
    public final String getSubjectType() {
        return sortField;
    }

    /**
     * Calls AppConfig.load on every call before reading guideId, then joins class name, subjectId
     * and guide id. Example: class a.B, subject 5, guide id g1 gives "optComp_new2_a.B_5_g1". It
     * stores the ascending flag.
     */
    private String getOptionsKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "optComp_new2_" + clsName + "_" + subjectId + "_" + city;
    }

    /**
     * Built lazily in the MEDIUM style of the default locale and kept until onDestroy drops it.
     */
    private DateFormat getDateFormat() {
        return dateFormat == null ? dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM) : dateFormat;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_browser_fragment, container, false);
    }

    /**
     * Only the sort label, the subject icon and the back button are bound here. Every other view
     * is looked up later in initViews.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sortBtnText = (TextView) view.findViewById(R.id.textSortBtnTV);
        subjectIconText = (TextView) view.findViewById(R.id.iconSubjectITV);
        setupBackButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts a LoadDataTask with this fragment once the activity exists.
        new LoadDataTask(this).execute();
    }

    /**
     * Restores the screen state from arguments and appData. TagGuideFragment reads subject and tag
     * from arguments. PoiGuideFragment reads subject and poi from arguments and the tag from
     * prefs. Every other subclass reads all three from prefs. The subject config is then loaded
     * from the database and the favorites and special-city flags are derived.
     */
    public void loadState() {
        location = LocationProvider.getInstance().getLastLocation();
        getClass().getName();
        new Diagnostics();
        if (shouldAutoLoad()) {
            sessionDate = Calendar.getInstance().getTime();
        }
        // The distance unit is copied once here. Changing the setting later has no effect until
        // loadState runs again.
        isMetric = AppSettings.getInstance(getContext()).metricDistance;
        keyboardHidden = appData.noHardwareKeyboard;
        if (this instanceof TagGuideFragment) {
            Bundle extras = getArguments();
            subjectId = extras.getInt("SUBJECT_ID_MTRIP_1");
            tagId = extras.getInt("TAG_MTRIP_1");
        } else if (this instanceof PoiGuideFragment) {
            Bundle extras = getArguments();
            subjectId = extras.getInt("SUBJECT_ID_MTRIP_1");
            poiId = extras.getInt("ID_M_POI_KEY");
            tagId = appData.readInt(getTagKey(), 0);
        } else {
            poiId = appData.readInt(getBrowserPoiKey(), 0);
            subjectId = appData.readInt(getSubjectKey(), 0);
            tagId = appData.readInt(getTagKey(), 0);
        }
        searchText = appData.getString(getMessageKey(), "");
        isSearchOpen = appData.getBoolean(getSearchOpenKey(), false);
        municipality = appData.getString(getName2(), "");
        // The saved search text is read and then overwritten with an empty string, so a stored
        // search is restored once only.
        appData.writeStringPref(getMessageKey(), "");
        subject = SubjectItem.getSubjectConfig(SharePostDao.getInstance(getContext()), subjectId);
        if (subjectId <= 0) {
            // A subject id of zero or less marks the loaded config as POI-only when the subclass's
            // isPoiOnly says so.
            subject.poiOnly = isPoiOnly();
        }
        // Computed once from the subjectId loaded just above. getItemViewType reads this flag,
        // while isFavoriteSubjectId tests the current subjectId each time.
        isFavoriteSubject = subjectId == 900001;
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        // Only these two guide ids, matched ignoring case, set isSpecialCity. In PriceViewHolder
        // that flag multiplies booked prices by the local currency rate.
        isSpecialCity = ("budapest".equalsIgnoreCase(city) || "prague"
                .equalsIgnoreCase(city));
    }

    /**
     * The PoiGuideFragment case checks tags for poiId. A subject-based subject checks tags for
     * subjectId, passing whether this is a FilteredGuideFragment. Otherwise the answer is true
     * only when a subject is loaded and its category is missing, so a null subject counts as
     * having data.
     */
    boolean hasNoData(Database db) {
        if (this instanceof PoiGuideFragment) {
            return !TagQueries.hasUnselectedTags(-1, false, poiId, db);
        } else if (subject != null && subject.isSubjectBased()) {
            return !TagQueries.hasUnselectedTags(subjectId, this instanceof FilteredGuideFragment, -1, db);
        } else {
            return subject != null && !CategoryStat.hasCategory(subject.subjectId, db);
        }
    }

    /**
     * A tag filter on a subject that is not subject-based always reports no data. The favorites
     * subject id needs SubjectItem.hasMultipleGuideItems. Every other subject checks whether it
     * has POIs.
     */
    protected boolean isDataAvailable() {
        if (tagId > 0 && subject != null && !subject.isSubjectBased()) {
            return false;
        }
        if (isFavoriteSubjectId()) {
            return SubjectItem.hasMultipleGuideItems(SharePostDao.getInstance(getContext()));
        }
        return CategoryStat.hasSubjectPois(SharePostDao.getInstance(getContext()), subjectId);
    }

    /**
     * Falls back to GUIDE when the session holds no browse subject, then sets the shared static
     * layout flag from the resulting mode.
     */
    public final void loadGuideMode() {
        appMode = AppSession.getInstance().browseSubject;
        if (appMode == null) {
            appMode = BrowseSubject.GUIDE;
        }
        useNewLayout = isGuideMode();
    }

    /**
     * Binds every remaining view and configures the list. It needs getView to be non-null, so it
     * can only run after onViewCreated. Several views are used without null checks (overview,
     * tour, add button, sort, display, filters, search button, add-place views), so the layout
     * must contain them.
     */
    protected final void initViews() {
        getClass().getName();
        new Diagnostics();
        View view = getView();
        overViewSubjectLayout = view.findViewById(R.id.overViewSubjectLL);
        tourContainer = view.findViewById(R.id.tour_container_id);
        tourContainer.setVisibility(View.GONE);
        overViewSubjectLayout.setVisibility(View.GONE);
        addNewPoiBtn = view.findViewById(R.id.addNewPoiBtn);
        addNewPoiBtn.setVisibility(View.GONE);
        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_light_gray));
        recyclerView.setHasFixedSize(false);
        int columnCount = getColumnCount();
        // Guide mode uses the column count from KeyboardUtils. Every other mode uses a single
        // column.
        layoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.invalidateSpanAssignments();
        recyclerView.setLayoutManager(layoutManager);
        // A null item animator turns off RecyclerView change animations, so swapping cursors
        // redraws rows without animating them.
        recyclerView.setItemAnimator(null);

        mapBtn = view.findViewById(R.id.mapBtn);

        // The adapter is created once per fragment instance and kept when the view is rebuilt, as
        // long as it is not null.
        if (adapter == null) {
            adapter = createAdapter();
        }
        // Decoration order is fixed: sticky headers at index 0, then item spacing at index 1. Both
        // read from the same adapter.
        recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter), 0);
        recyclerView.addItemDecoration(new SpacingItemDecoration((int) getResources().getDimension(R.dimen.md_icon_margin), adapter), 1);
        noFavLayout = (ViewGroup) view.findViewById(R.id.noFavLL);
        if (noFavLayout != null) {
            noFavLayout.setVisibility(View.GONE);
        }
        searchEditText = (EditText) view.findViewById(R.id.searchEditText);
        cancelSearchBtn = view.findViewById(R.id.cancelSearchBtn);
        municipalityBtnLayout = view.findViewById(R.id.municipalityBtnLL);
        municipalityBtnText = (TextView) view.findViewById(R.id.textDisplayMuniBtnTV);
        if (municipalityBtnLayout != null) {
            municipalityBtnLayout.setVisibility(View.GONE);
        }

        displayBtnLayout = view.findViewById(R.id.displayBtnLL);
        displayBtnText = (TextView) view.findViewById(R.id.textDisplayBtnTV);
        displayIconText = (TextView) view.findViewById(R.id.iconDisplayITV);
        displayBtnLayout.setOnClickListener(this);

        sortBtn = view.findViewById(R.id.sortBtn);
        sortBtn.setOnClickListener(this);
        filterLayout = (ViewGroup) view.findViewById(R.id.filterLL);
        filterLayout.setVisibility(View.GONE);
        topBanner = view.findViewById(R.id.TopBanner);

        noItemSubjectLayout = view.findViewById(R.id.noItemSubjectLL);
        addAPlaceBtn = view.findViewById(R.id.addAPlaceBtn);
        noItemText = (TextView) view.findViewById(R.id.noItemSubjectTV);
        noItemIcon = (TextView) view.findViewById(R.id.noItemItemIconIV);
        noResultFoundView = view.findViewById(R.id.noResultFoundTV);
        searchAddPoiLayout = view.findViewById(R.id.searchAddPoiInListLL);

        View searchBtn = view.findViewById(R.id.searchBtn);
        searchBtn.setOnClickListener(this);
        searchEditBtnLayout = view.findViewById(R.id.searchEditBtnLL);
        view.findViewById(R.id.cancelSearchBtn).setOnClickListener(this);
        searchAddPoiLayout.setVisibility(View.GONE);
        searchAddPoiLayout.setOnClickListener(this);
        addAPlaceBtn.setOnClickListener(this);
    }

    /**
     * params[0] is not read here. params[1] shows the sort button, params[2] shows the display
     * button, and params[3] picks its selected colours. Any value that is not a Boolean counts as
     * false. Example: {x, true, false} shows sort and hides display. params[3] is read only when
     * params[2] is true.
     */
    protected final void updateFilterViews(Object[] params) {
        if (sortBtn == null) {
            return;
        }
        if (params[1] instanceof Boolean && (Boolean) params[1]) {
            sortBtn.setVisibility(View.VISIBLE);
        } else {
            sortBtn.setVisibility(View.GONE);
        }
        if (displayBtnLayout == null) {
            return;
        }
        if (params[2] instanceof Boolean && (Boolean) params[2]) {
            displayBtnLayout.setVisibility(View.VISIBLE);
            updateDisplayColors(params[3] instanceof Boolean ? (Boolean) params[3] : false);
        } else {
            displayBtnLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same state update as onSubjectChosen, except that an empty sortField is accepted and the
     * saved scroll position is kept. For a date-based subject the label shows fromDate formatted,
     * otherwise the given text. A relayout is requested in both cases.
     */
    public final void applyFilters(String sortField, Date fromDate, Date toDate, String text, boolean ascending) {
        this.sortField = sortField;
        isAscending = ascending;
        startDate = fromDate;
        endDate = toDate;
        reloadData();

        appData.writeStringPref(getSortKey(), sortField);
        appData.writeBoolean(getOptionsKey(), ascending);
        if (fromDate != null && toDate != null) {
            appData.setLong(getStartDateKey(), fromDate.getTime());
            appData.setLong(getEndDateKey(), toDate.getTime());
        }
        if (sortBtnText != null) {
            if (subject != null && subject.isDateBased()) {
                sortBtnText.setText(getDateFormat().format(fromDate));
            } else {
                sortBtnText.setText(text);
            }
            sortBtnText.requestLayout();
            sortBtnText.invalidate();
        }
    }

    /**
     * Leaves subjectId out of the key, because this key stores the subject id that loadState
     * reads.
     */
    @Override
    public String getSubjectKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "KY_CURRENT_SUBJECT_" + clsName + "_" + city;
    }

    protected boolean isGuideMode() {
        return appMode == BrowseSubject.GUIDE;
    }

    /**
     * Only GUIDE mode gets more than one column.
     */
    protected int getColumnCount() {
        return appMode == BrowseSubject.GUIDE ? KeyboardUtils.getColumnCount(getContext()) : 1;
    }

    /**
     * Both the label and the icon switch together between the green and the dark gray colour state
     * lists. Nothing happens once the activity is gone or before those views are bound.
     */
    final void updateDisplayColors(boolean selected) {
        if (displayBtnText == null || displayIconText == null || isActivityGone()) {
            return;
        }
        if (selected) {
            ColorStateList list = ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_green_color);
            displayBtnText.setTextColor(list);
            displayIconText.setTextColor(list);
        } else {
            ColorStateList default_w_68_color = ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_dark_gray_color);
            displayBtnText.setTextColor(default_w_68_color);
            displayIconText.setTextColor(default_w_68_color);
        }
    }

    public String getSearchOpenKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "is_search_open_" + clsName + "_" + city;
    }

    public String getMessageKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "mess_" + clsName + "_" + city;
    }

    /**
     * The start and end date keys include subjectId, so each subject remembers its own date range
     * per class and guide.
     */
    public String getStartDateKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "optComp_new_startdate_" + clsName + "_" + subjectId + "_" + city;
    }

    public String getEndDateKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "optComp_new_enddate_" + clsName + "_" + subjectId + "_" + city;
    }

    public String getSortKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "optComp_new_" + clsName + "_" + subjectId + "_" + city;
    }

    /**
     * Returns a preference key, not display text. saveState(false) removes it together with the
     * other keys.
     */
    @Override
    public String getSubtitle() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "current_category_key_" + clsName + "_" + subjectId + "_" + city;
    }

    /**
     * The scroll position key has no subjectId, so one saved position is shared by every subject
     * on a screen.
     */
    public String getSelectionKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "current_selection_" + clsName + "_" + city;
    }

    /**
     * loadState reads poiId from this key only for subclasses other than TagGuideFragment and
     * PoiGuideFragment.
     */
    public String getBrowserPoiKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "id_poi_key_of_br_" + clsName + "_" + city;
    }

    /**
     * Like getSubtitle, returns a preference key built from class name and guide id.
     */
    @Override
    public String getDescription() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "CURRENT_POSITION_POI_" + clsName + "_" + city;
    }

    public String getTagKey() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "KY_KEY_TAG_" + clsName + "_" + city;
    }

    /**
     * Per-subject key for the chosen municipality. onMunicipalityChanged writes it and loadState
     * reads it back.
     */
    @Override
    public String getName2() {
        String clsName = getFragmentName();
        AppConfig.load(getContext());
        String city = AppConfig.guideId;
        return "current_municipality_key_" + clsName + "_" + subjectId + "_" + city;
    }

    /**
     * The back button hands off to the activity's onBackPressed. The activity must be a
     * BaseMtripActivity for the cast to succeed.
     */
    protected void setupBackButton() {
        View v = getView();
        if (v == null) {
            return;
        }
        v.findViewById(R.id.backBtn).setOnClickListener(
                backBtn -> ((BaseMtripActivity) getActivity()).onBackPressed());
    }

    @Override
    public final boolean onFavoriteToggled(int poiId) {
        Poi.isFavoriteSet(SharePostDao.getInstance(getContext()), poiId);
        reloadData();
        return false;
    }

    @Override
    public final boolean hasFavoriteFilter() {
        return isFavorite;
    }

    @Override
    public final boolean isFavoriteSubjectId() {
        return subjectId == 900001;
    }

    /**
     * The first lookup for a poi id asks Note.hasNoteOn for sessionDate and caches the answer.
     * Later lookups return the cached value.
     */
    @Override
    public final boolean isPoiChecked(int poiVal) {
        if (checkedCache.indexOfKey(poiVal) >= 0) {
            return checkedCache.get(poiVal);
        } else {
            boolean hasNote = Note.hasNoteOn(sessionDate, SharePostDao.getInstance(getContext()), poiVal, this);
            checkedCache.put(poiVal, hasNote);
            return hasNote;
        }
    }

    @Override
    public final void onItemSelected(int position, int poiId) {
        // In the favorites list only the checked state changes, no result is picked
        if (subjectId == 900001 && isFavorite) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Every other selection is passed to the subclass with the current sort field as its third
        // argument.
        onResultSelected(position, poiId, sortField);
    }

    /**
     * False whenever no subject config is loaded.
     */
    @Override
    public final boolean isCheckable() {
        return subject != null && subject.checkable;
    }

    /**
     * Saves the current first visible row before reloading, so onLoadFinished scrolls back to it.
     * recyclerView must be bound.
     */
    private void reloadKeepPosition() {
        appData.writeInt(getSelectionKey(), recyclerView.getFirstVisiblePosition());
        reloadData();
    }

    /**
     * Accommodation subjects, and the two accommodation modes, mark the button, hand the poi to
     * DateRangePicker.addPoiToTrip with the current day, clear category selection when
     * hasCheckableItems is true, and stop. Of the other modes, only ADD_TO_MY_TRIP and
     * ADD_TO_MY_TRIP_FROM_FAVORITE do anything, toggling a visit for the current day, period and
     * trip.
     */
    @Override
    public final void onAddRemoveClicked(final AddRemoveButtonTextView checkedTextView, final int poi,
                                         final boolean isChecked, final int poiOrder) {
        if ((subject != null && "accommodation".equalsIgnoreCase(subject.type))
                || appMode == BrowseSubject.ACCOMODATION_GENIUS
                || appMode == BrowseSubject.ACCOMODATION) {
            checkedTextView.setChecked(true);
            DateRangePicker.addPoiToTrip(poi, dayIndex, (BaseMtripActivity) getActivity(), appMode);
            if (hasCheckableItems()) {
                clearSelectedCategories();
            }
            return;
        }
        switch (appMode) {
            case ADD_TO_MY_TRIP:
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                final SharePostDao db = SharePostDao.getInstance(getContext());
                checkedTextView.setChecked(true);
                // With isChecked set, nothing happens unless both dayIndex and periodIndex are
                // non-negative. An existing visit is removed and the list reloads in place.
                // Otherwise an add is attempted after an availability check.
                if (isChecked) {
                    if (dayIndex >= 0 && periodIndex >= 0) {
                        if (TripVisits.visitExists(db, poi, dayIndex, periodIndex, currentTripId)) {
                            if (TripVisits.removeVisit(poi, dayIndex, periodIndex, true, true, currentTripId, true, (BaseMtripActivity) getActivity(), db)) {
                                checkedTextView.setChecked(true);
                                this.reloadKeepPosition();
                            }
                        } else {
                            Poi star = new Poi(poi, poiOrder);
                            // The target day is the trip start in GMT plus dayIndex minus one
                            // days, applied only from dayIndex 2. Example: dayIndex 3 gives start
                            // plus 2 days, while dayIndex 0 or 1 both give the start date.
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                            Trip trip = Trip.getMain(db);
                            calendar.setTimeInMillis(trip.startDate);
                            if (this.dayIndex >= 2) {
                                calendar.add(Calendar.DATE, this.dayIndex - 1);
                            }
                            // Availability is checked for the day and the period. When the poi is
                            // closed, a dialog opens with the message resource as its id and the
                            // poi id as its selection string. The add for that case happens in
                            // onDialogCancelled, which parses that string back.
                            if (star.isAvailableOn(calendar.getTime(), db, DayPeriod.fromValue(periodIndex))) {
                                if (TripVisits.addNearestVisit(poi, dayIndex, periodIndex, currentTripId, (BaseMtripActivity) getActivity(), db)) {
                                    checkedTextView.setChecked(false);
                                }
                                // Some periods close the add flow after one selection. For those,
                                // category selection is cleared when needed and the itinerary
                                // opens. The early return skips the invalidate below.
                                if (PeriodTypeQueries.isCloseAddAfterSelection(db, this.periodIndex)) {
                                    if (hasCheckableItems()) {
                                        clearSelectedCategories();
                                    }
                                    AppNavigator.openItineraryByStatus(getActivity(), db);
                                    return;
                                }
                            } else {
                                AppNavigator.showProgressDialog(getChildFragmentManager(), getString(R.string.Cancel),
                                        getString(R.string.Add_to_the_trip), getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__), R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__, String.valueOf(poi));
                            }
                        }
                    }
                } else {
                    // Without isChecked, the visit is added without requiring non-negative
                    // dayIndex and periodIndex. Opening is checked for the day only, through
                    // isOpenOn, with no period. A successful add either closes the flow as above
                    // or reloads in place.
                    Poi star = new Poi(poi, poiOrder);
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    Trip trip = Trip.getMain(db);
                    calendar.setTimeInMillis(trip.startDate);
                    if (dayIndex >= 2) {
                        calendar.add(Calendar.DATE, this.dayIndex - 1);
                    }
                    if (star.isOpenOn(calendar.getTime(), db)) {
                        if (TripVisits.addNearestVisit(poi, dayIndex, periodIndex, currentTripId, (BaseMtripActivity) getActivity(), db)) {
                            checkedTextView.setChecked(false);
                            if (PeriodTypeQueries.isCloseAddAfterSelection(db, this.periodIndex)) {
                                if (hasCheckableItems()) {
                                    clearSelectedCategories();
                                }
                                AppNavigator.openItineraryByStatus(getActivity(), db);
                                return;
                            }
                            this.reloadKeepPosition();
                        }
                    } else {
                        AppNavigator.showProgressDialog(getChildFragmentManager(), getString(R.string.Cancel),
                                getString(R.string.Add_to_the_trip), getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__), R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__, String.valueOf(poi));
                    }
                }
                checkedTextView.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * In the background, sets ZISSELECTED to 1 on every zcategory row where it is not already 1.
     * Any exception is logged and not rethrown, and no reload follows.
     */
    protected final void clearSelectedCategories() {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    Database db = SharePostDao.getInstance(getContext());
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("ZISSELECTED", 1);
                        db.update("zcategory", "   ZISSELECTED!=1", cv);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

        }.execute();
    }

    @Override
    public final BrowseSubject getMode() {
        return appMode;
    }

    /**
     * One loader class serves both ids, capturing the id it was created with. Id 0 returns the row
     * cursor. Any other id builds the section map, stores it in pendingSections and returns null.
     * onLoadFinished tells the two apart by loader.getId().
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorAsyncLoader(getActivity()) {
            @Override
            public final Cursor loadInBackground() {
                return queryCursor();
            }

            private Cursor queryCursor() {
                if (id == 0) {
                    // Every filter (subject, sort, dates, search text, extra filter, tag,
                    // municipality, subject config, direction) is read from the fields at load
                    // time on the background thread, not when the load was requested.
                    Cursor cursor = getDataSource().query(null, subjectId, sortField, startDate,
                            endDate, SharePostDao.getInstance(getContext()), 0, searchText, 1, getExtraFilter(), tagId, municipality, subject, -1, isAscending);

                    return AppUtils.rewindCursor(cursor);
                }
                // Loader 1 only computes the section headers, then loader 0 loads the rows
                SparseArray<RecyclerCursorAdapter.SectionInfo> sections = new SparseArray<>();
                Cursor cursor = null;
                try {
                    // Same query as loader 0, except that the sort argument names a header column.
                    // That asks for one row per section with its item count.
                    cursor = getDataSource().query(null, subjectId,
                            CITYAREA_NAME_MTRIP.equalsIgnoreCase(sortField) ? HEADER_CITYAREA_COL : HEADER_MUNICIPALITY_COL, startDate,
                            endDate, SharePostDao.getInstance(getContext()), 0, searchText, 1, getExtraFilter(), tagId, municipality, subject, -1, isAscending);
                    int placeholder = 0;
                    int currentSize = 0;
                    while (cursor != null && cursor.moveToNext()) {
                        int numberOfItems = cursor.getInt(cursor.getColumnIndex("ITEM_NUMBER_OF_SECTION"));
                        // Each header's adapter position is its section index plus the items of
                        // all earlier sections. Example: counts 3, 2, 4 give header positions 0,
                        // 1+3=4 and 2+5=7, keyed by section index 0, 1 and 2.
                        RecyclerCursorAdapter.SectionInfo sectionInfo = new RecyclerCursorAdapter.SectionInfo(numberOfItems, cursor.getPosition() + currentSize);
                        sections.put(cursor.getPosition(), sectionInfo);
                        currentSize += numberOfItems;
                        // The header column name depends on the sort. This must match the column
                        // that bindHeaderViewHolder and getHeaderId read for the same sortField.
                        String headerCol = CITYAREA_NAME_MTRIP.equalsIgnoreCase(sortField) ? "ZCITYAREA_ZNAME" : "ZA_ZMUNICIPALITY";
                        String cityAreaName = cursor.getString(cursor.getColumnIndex(headerCol));
                        // A blank name or the localized "_none_" string counts as a placeholder
                        // section.
                        if (StringUtils.isEmpty(cityAreaName) || getString(R.string._none_).equalsIgnoreCase(cityAreaName)) {
                            placeholder++;
                        }
                    }
                    // No sections at all when every header is unnamed
                    if (placeholder == sections.size()) {
                        sections.clear();
                    }
                } catch (Exception exc) {
                    AppUtils.logError(exc, false);
                } finally {
                    // This runs in finally, so a sections map is always handed over to the adapter
                    // on the UI thread in onLoadFinished. On a failed query the map may be empty or
                    // hold only the sections read before the error.
                    pendingSections = sections;
                    AppUtils.closeCursor(cursor);
                }
                return null;
            }

            // Disables the sort, display and municipality controls while loading. sortBtn and
            // displayBtnLayout are used without null checks, so they must be bound before any
            // loader starts.
            @Override
            public final void onStartLoading() {
                sortBtn.setEnabled(false);
                displayBtnLayout.setEnabled(false);
                setMunicipalityEnabled(false);
                super.onStartLoading();
            }
        };
    }

    /**
     * Loader 1 installs the sections and chains to loader 0. Loader 0 with a cursor and a list
     * swaps the data, restores any saved scroll, re-enables the controls, sets the empty-state
     * views and applies the saved search state on first load. Loader 0 without a cursor or list
     * re-enables the controls and empties the adapter.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor c) {
        if (isActivityGone()) {
            return;
        }

        if (loader.getId() == 1) {
            SparseArray<RecyclerCursorAdapter.SectionInfo> sections = pendingSections;
            // Sections are installed only if the adapter exists and loader 1 stored a map. Loader
            // 0 is restarted either way.
            if (adapter != null && sections != null) {
                adapter.setSections(sections);
            }
            getLoaderManager().restartLoader(0, null, this);
        } else if (loader.getId() == 0) {
            if (noFavLayout != null) {
                // For the favorites subject id, the no-favorites panel shows when the cursor is
                // null or empty.
                if (subjectId == 900001 && (c == null || c.getCount() == 0)) {
                    noFavLayout.setVisibility(View.VISIBLE);
                } else {
                    noFavLayout.setVisibility(View.GONE);
                }
            }
            if (c != null && recyclerView != null) {
                // Sectioned mode is set from the sort field at delivery time, before the swap, so
                // headers match the cursor being bound.
                adapter.setSectioned(CITYAREA_NAME_MTRIP.equalsIgnoreCase(sortField) || MUNICIPALITY_MTRIP.equalsIgnoreCase(sortField));
                adapter.swapCursor(c);
                // The saved position is applied only when it is above 0 and the cursor has rows,
                // and then deleted. Example: onPause saved 12, so the next non-empty load scrolls
                // to row 12 and later loads start at the top unless a new position is saved.
                if (appData.readInt(getSelectionKey(), 0) > 0 && c.getCount() > 0) {
                    recyclerView.setSelection(appData.readInt(getSelectionKey(), 0));
                    appData.removeKey(getSelectionKey());
                }
                if (!isActivityGone()) {
                    sortBtn.setEnabled(true);
                    displayBtnLayout.setEnabled(true);
                    setMunicipalityEnabled(true);
                }
                if (searchAddPoiLayout != null) {
                    searchAddPoiLayout.setVisibility(View.GONE);
                    // An empty result shows the in-list add layout. The add-a-place button and the
                    // no-result text show only for a subject that is not date-, tour- or
                    // coupon-based, not the favorites id and not tag-filtered. The subject's own
                    // empty message shows when it has both a title and a text and no tag is set.
                    if (subject != null && adapter.getItemCount() <= 0) {
                        searchAddPoiLayout.setVisibility(View.VISIBLE);
                        if (addAPlaceBtn != null && noResultFoundView != null) {
                            boolean canAddPoi = !(subject.isDateBased() || subject.isTourBased() || "coupon".equalsIgnoreCase(subject.type));
                            if (canAddPoi && subjectId != 900001 && tagId <= 0) {
                                addAPlaceBtn.setVisibility(View.VISIBLE);
                                noResultFoundView.setVisibility(View.VISIBLE);
                            } else {
                                if (addAPlaceBtn != null) {
                                    addAPlaceBtn.setVisibility(View.GONE);
                                    noResultFoundView.setVisibility(View.GONE);
                                }
                            }
                        }
                        if (!(StringUtils.isEmpty(subject.emptyTitle) || StringUtils.isEmpty(subject.emptyText)) && tagId <= 0) {
                            noItemSubjectLayout.setVisibility(View.VISIBLE);
                            noItemIcon.setText(subject.emptyTitle);
                            noItemText.setText(subject.emptyText);
                        }
                    }
                }
                if (adapter != null) {
                    // For the favorites subject id, the add button shows only when there are rows.
                    // An empty list with search closed shows the no-favorites panel instead of the
                    // add layout.
                    if (addNewPoiBtn != null && isFavoriteSubjectId()) {
                        if (addNewPoiBtn != null) {
                            addNewPoiBtn.setVisibility(adapter.getItemCount() <= 0 ? View.GONE : View.VISIBLE);
                        }
                        noFavLayout.setVisibility(View.GONE);
                        if (adapter.getItemCount() <= 0 && !isSearchOpen) {
                            noFavLayout.setVisibility(View.VISIBLE);
                            searchAddPoiLayout.setVisibility(View.GONE);
                        }
                    }
                }
                if (!firstLoad) {
                    return;
                }
                firstLoad = false;
                if (isSearchOpen) {
                    showSearch();
                } else {
                    resetSearch(false);
                }
            } else {
                sortBtn.setEnabled(true);
                displayBtnLayout.setEnabled(true);
                setMunicipalityEnabled(true);
                adapter.setSectioned(false);
                adapter.swapCursor(null);
            }
        }
    }

    /**
     * Leaves search mode and restores the header. Tour and overview blocks come back only without
     * a tag and when their flags are set. Filters stay hidden for an empty favorites list. The
     * stored search flag and text are cleared and the soft keyboard is hidden unless
     * keyboardHidden is set. isSearchOpen is cleared last, after the optional reload is requested.
     */
    protected final void resetSearch(boolean shouldReload) {
        if (searchEditBtnLayout != null) searchEditBtnLayout.setVisibility(View.GONE);
        tourContainer.setVisibility(tagId <= 0 && tourVisible ? View.VISIBLE : View.GONE);
        overViewSubjectLayout.setVisibility(tagId <= 0 && overviewVisible ? View.VISIBLE : View.GONE);
        topBanner.setVisibility(View.VISIBLE);
        if (subjectId == 900001 && recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 0) {
            filterLayout.setVisibility(View.GONE);
        } else {
            filterLayout.setVisibility(View.VISIBLE);
        }

        if (cancelSearchBtn != null) cancelSearchBtn.setVisibility(View.GONE);

        appData.removeKey(getSearchOpenKey());
        searchText = "";
        if (searchEditText != null) {
            searchEditText.setText("");
            if (!keyboardHidden) {
                // inputMethodManager is set in onCreate, so this relies on onCreate having run.
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
            searchEditText.clearFocus();
        }

        if (shouldReload) {
            reloadData();
        }
        isSearchOpen = false;
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        if (isActivityGone()) {
            return;
        }
        // Releases the adapter's cursor when the loader resets, unless the activity is already
        // gone.
        adapter.swapCursor(null);
    }

    /**
     * Reloads the local data right away and also starts a RefreshTask with this fragment.
     */
    public final void onSyncRequested() {
        reloadData();
        new RefreshTask(this).execute();
    }

    /**
     * Only hands the index to CategoryStat.applySort. No reload is triggered here.
     */
    public void onSortChanged(int sortIndex) {
        SharePostDao db = SharePostDao.getInstance(getContext());
        CategoryStat.applySort(sortIndex, db);
    }

    /**
     * Persists and applies the municipality, then reloads. The label shows "All cities" for an
     * empty value, "Others" for the localized "_none_" value, and otherwise the name. A
     * MunicipalityTask then runs with the new value.
     */
    @Override
    public final void onMunicipalityChanged(String mun) {
        appData.writeStringPref(getName2(), mun);
        municipality = mun;
        reloadData();
        if (municipalityBtnText != null) {
            String unparsedText = StringUtils.isEmpty(municipality) ? getString(R.string.All_cities)
                    : (getString(R.string._none_).equalsIgnoreCase(municipality) ? getString(R.string.Others) : municipality);
            municipalityBtnText.setText(unparsedText);
        }
        new MunicipalityTask(this, municipality).execute();
    }

    @Override
    public final String getMunicipality() {
        return municipality;
    }

    /**
     * Builds the range from the chosen timestamp in the default time zone. The start is that day
     * at 00:00:00.000. The end is that day at 23:59:59.999 for a date-based subject, and otherwise
     * the month's last day at that time. Example: the 14th of a 30-day month gives an end on the
     * 30th for ordinary subjects, and on the 14th for date-based ones. The saved scroll position
     * is cleared so the new range opens at the top.
     */
    @Override
    public final void onDateChosen(long timeStamp, boolean isFullDay) {
        if (isActivityGone()) {
            return;
        }

        appData.removeKey(getSelectionKey());
        Calendar dt = Calendar.getInstance();
        dt.setTimeInMillis(timeStamp);
        dt.set(Calendar.HOUR_OF_DAY, dt.getActualMinimum(Calendar.HOUR_OF_DAY));
        dt.set(Calendar.MINUTE, dt.getActualMinimum(Calendar.MINUTE));
        dt.set(Calendar.SECOND, dt.getActualMinimum(Calendar.SECOND));
        dt.set(Calendar.MILLISECOND, dt.getActualMinimum(Calendar.MILLISECOND));
        startDate = dt.getTime();
        // The calendar is reset to the raw timestamp because the start computation above already
        // moved it to midnight.
        dt.setTimeInMillis(timeStamp);
        if (subject == null || !subject.isDateBased()) {
            // getActualMaximum(DATE) is the month length, so this sets the last day of the month.
            dt.set(Calendar.DATE, dt.getActualMaximum(Calendar.DATE));
        }
        dt.set(Calendar.HOUR_OF_DAY, dt.getActualMaximum(Calendar.HOUR_OF_DAY));
        dt.set(Calendar.MINUTE, dt.getActualMaximum(Calendar.MINUTE));
        dt.set(Calendar.SECOND, dt.getActualMaximum(Calendar.SECOND));
        dt.set(Calendar.MILLISECOND, dt.getActualMaximum(Calendar.MILLISECOND));
        endDate = dt.getTime();
        reloadData();

        // Both dates were just assigned, so the range is always persisted here.
        if (startDate != null && endDate != null) {
            appData.setLong(getStartDateKey(), startDate.getTime());
            appData.setLong(getEndDateKey(), endDate.getTime());
        }
        if (sortBtnText != null) {
            if (subject != null && subject.isDateBased() && startDate != null) {
                sortBtnText.setText(getDateFormat().format(startDate));
                sortBtnText.requestLayout();
                sortBtnText.invalidate();
            } else {
                if (!StringUtils.isEmpty(sortField)) {
                    KeyboardUtils.setSubjectLabel((BaseMtripActivity) getActivity(), sortField, sortBtnText);
                }
            }
        }
    }

    @Override
    public final void onTimeSlotSelected(int dayIndex, int periodIndex, boolean isSecondary) {
        // Opens the POI fragment for the given day and period. isSecondary is not passed on.
        AppNavigator.showPoiFragment(-1, dayIndex, periodIndex, -1, getChildFragmentManager(), false);
    }

    @Override
    public final void onDialogConfirmed(int mess, String selection, Object passParamObj) {
        if (isActivityGone()) {
            return;
        }

        // The provider-owner question opens the alert fragment for this subject. Every other
        // confirmation is passed to the activity.
        if (mess == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            AppNavigator.showAlertFragment((BaseMtripActivity) getActivity(), subjectId, getChildFragmentManager());
        } else {
            ((BaseMtripActivity) getActivity()).onDialogConfirmed(mess, selection, passParamObj);
        }
    }

    @Override
    public void onDialogCancelled(int mess, String selection, Object passParamObj) {
        if (isActivityGone()) {
            return;
        }

        if (mess == R.string.Are_you_the_provider_owner_of_this_point_of_interest__) {
            // The owner question opens the alert fragment on cancel as well as on confirm.
            AppNavigator.showAlertFragment((BaseMtripActivity) getActivity(), subjectId, getChildFragmentManager());
        } else if (mess == R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__) {
            // The selection string carries the poi id from onAddRemoveClicked. The visit is added
            // for the current day, period and trip even though the poi looked closed. A
            // non-numeric selection makes Integer.valueOf throw NumberFormatException, which is
            // not caught here. The list reloads even when the selection is empty.
            if (!StringUtils.isEmpty(selection)) {
                int poi;
                poi = Integer.valueOf(selection);
                TripVisits.addNearestVisit(poi, dayIndex, periodIndex, currentTripId, (BaseMtripActivity) getActivity(), SharePostDao.getInstance(getContext()));
            }
            reloadData();
        } else {
            ((BaseMtripActivity) getActivity()).onDialogCancelled(mess, selection, passParamObj);
        }
    }

    @Override
    public final void onDialogDismissed(int mess) {
        if (isActivityGone()) {
            return;
        }

        ((BaseMtripActivity) getActivity()).onDialogDismissed(mess);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an attached activity, because inputMethodManager and the two colours are resolved
        // from it here.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        lightGreyColor = ContextCompat.getColor(getContext(), R.color.lightGreyColor);
        mainColor = ContextCompat.getColor(getContext(), R.color.mainColor);
    }

    @Override
    public final void onToggle(int index, boolean isChecked) {
        reloadData();
    }

    @Override
    public final void onItemPicked(int requestCode, int actionId) {
        // Only request code 899 is handled. Action 12111111 sends sync action 14 when an account
        // exists and the connection check passes, does nothing when there is an account but no
        // connection, and otherwise opens the login dialog with selection 89. Action 12111112
        // sends action 12 when an account exists, with no connection check, and otherwise opens
        // login with selection 99.
        if (requestCode == 899) {
            switch (actionId) {
                case 12111111:
                    if (AppPreferences.hasAccount(getContext())) {
                        if (checkConnection()) {
                            SyncScheduler.sendSyncAction(getContext(), 14);
                            return;
                        }
                        break;
                    }
                    LoginSelectionDialog.showDialog(getChildFragmentManager(), 54, 89);
                    break;
                case 12111112:
                    if (AppPreferences.hasAccount(getContext())) {
                        SyncScheduler.sendSyncAction(getContext(), 12);
                        return;
                    }
                    LoginSelectionDialog.showDialog(getChildFragmentManager(), 54, 99);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onLoginResult(int mess, int selection) {
        // Messages 53 and 54 record an email login in analytics.
        if (mess == 53 || mess == 54) {
            getContext();
            new EventBuilder().put("method", "email");
            AnalyticsTracker.trackEvent("Account", "Login", "email", true, false, getContext());
        }
        Context context = getContext();
        // Completes the action the user asked for before logging in: selection 89 sends sync
        // action 14 and selection 99 sends action 12, but only when an account now exists.
        if (AppPreferences.hasAccount(context)) {
            if (selection == 89) {
                SyncScheduler.sendSyncAction(context, 14);
                return;
            }
            if (selection == 99) {
                SyncScheduler.sendSyncAction(context, 12);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Any exception thrown while handling a click is logged and swallowed. For example, a null
        // startDate on the date-based sort path ends in a logged exception.
        try {
            switch (view.getId()) {
                case R.id.addAPlaceBtn:
                case R.id.searchAddPoiInListLL:
                    onAddPlace();
                    break;
                case R.id.cancelSearchBtn:
                    resetSearch(true);
                    break;
                case R.id.cleanITV:
                    searchEditText.setText("");
                    break;
                case R.id.displayBtnLL:
                    // The favorites subject id opens the tour dialog, and a subject-based subject
                    // opens the tag dialog with the current tag. Every other subject opens the
                    // subject picker with the municipality and flags for the two subclass types.
                    if (subjectId == 900001) {
                        TourDialog.show(getChildFragmentManager());
                    } else if (subject != null && subject.isSubjectBased()) {
                        TagSubjectDialog.show(getChildFragmentManager(), subjectId, false, tagId);
                    } else {
                        SubjectPickerDialog.show(getChildFragmentManager(), subjectId, municipality, this instanceof NearAccommodationFragment, this instanceof OnMyWayFragment);
                    }
                    break;
                case R.id.loadFavoriteBtn:
                    FavoritesPickerDialog.show(getChildFragmentManager());
                    break;
                case R.id.municipalityBtnLL:
                    MunicipalityPickerDialog.show(getChildFragmentManager(), subjectId);
                    break;
                case R.id.searchBtn:
                    showSearch();
                    break;
                case R.id.sortBtn:
                    if (subject != null && subject.isDateBased()) {
                        AppNavigator.showTimeDialog(getChildFragmentManager(), true, startDate.getTime());
                    } else {
                        SubjectListFragment.showSubjectDialog(getChildFragmentManager(), subjectId, this instanceof NearAccommodationFragment, this instanceof OnMyWayFragment);
                    }
                    break;
                case R.id.upgradeBtn:
                    Context ctx = getContext();
                    AppConfig.load(ctx);
                    ((BaseMtripActivity) getActivity()).launchPurchase(AppConfig.getValue(ctx, AppConfig.guideId), true);
                    break;
                default:
                    break;
            }
        } catch (Exception exc) {
            AppUtils.logError(exc, false);
        }
    }

    protected final RecyclerView.ViewHolder createFooterViewHolder() {
        // Inflated with a null parent, so the layout parameters of the XML root are not applied.
        // PreviewFooterFragment.setup wires the footer to the activity.
        View footer = getInflater().inflate(R.layout.preview_footer_fragment, null);
        PreviewFooterFragment.setup(footer, (BaseMtripActivity) getActivity());
        return new RecyclerCursorAdapter.FooterViewHolder(footer);
    }

    /**
     * Created lazily from the activity's layout inflater service and kept until onDestroy clears
     * it.
     */
    public final LayoutInflater getInflater() {
        if (layoutInflater == null) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return layoutInflater;
    }

    protected final RecyclerView.ViewHolder createHeaderViewHolder(final ViewGroup parent) {
        // This fragment-level header inflates footer_top_fragment for view type -10033. Section
        // headers for type 0 come from BrowserAdapter.createHeaderViewHolder instead.
        View v = getInflater().inflate(R.layout.footer_top_fragment, parent, false);
        return new RecyclerCursorAdapter.FooterViewHolder(v);
    }

    @Deprecated
    protected void saveState(boolean allKeys) {
        // With allKeys, the subject, the search-open flag and the search text are written.
        // Otherwise those keys, the tag key and the getSubtitle key are removed.
        if (allKeys) {
            appData.writeInt(getSubjectKey(), subjectId);
            appData.writeBoolean(getSearchOpenKey(), isSearchOpen);
            appData.writeStringPref(getMessageKey(), searchText);
        } else {
            appData.removeKeys(getSearchOpenKey(), getMessageKey(), getSubtitle(), getSubjectKey(), getTagKey());
        }
    }

    /**
     * Runs once per instance. It appends any restored search text, wires the clean button when the
     * layout has one, and attaches a SearchTextWatcher for this fragment and that button.
     * searchEditText and the view must already exist.
     */
    void initSearchField() {
        if (!priceInitialized) {
            priceInitialized = true;
            searchEditText.append(StringUtils.nullToEmpty(searchText));
            View cleanView = getView().findViewById(R.id.cleanITV);
            if (cleanView != null) {
                cleanView.setOnClickListener(this);
            }
            searchEditText.addTextChangedListener(new SearchTextWatcher(this, cleanView));
        }
    }

    /**
     * Called from initViews only while adapter is null.
     */
    abstract RecyclerCursorAdapter createAdapter();

    /**
     * When true, loadState sets sessionDate to the current time.
     */
    @Override
    public boolean shouldAutoLoad() {
        return true;
    }

    /**
     * When true, a finished trip add also runs clearSelectedCategories.
     */
    protected boolean hasCheckableItems() {
        return false;
    }

    /**
     * Both loaders query through this on a background thread: loader 0 for rows and loader 1 for
     * section counts.
     */
    public abstract CursorQuery getDataSource();

    /**
     * Passed unchanged to every data source query. Null here.
     */
    protected Object getExtraFilter() {
        return null;
    }

    @Override
    public final void onSettingsChanged() {
    }

    /**
     * Receives selections from onItemSelected, with the current sort field as optArg.
     */
    abstract void onResultSelected(final int itemPosition, final int itemId, final String optArg);

    abstract void onItemClicked(final View view);

    public abstract void onAddPlace();

    abstract void onFooterClicked(View view);

    /**
     * Consulted by loadState only when subjectId is zero or less.
     */
    protected boolean isPoiOnly() {
        return false;
    }

    /**
     * Binds the loader's cursor to rows. It resolves column indices on every non-null swap,
     * chooses a view type per row from its picture and tour data, and titles sticky headers by
     * city area or municipality. Until the first non-null cursor arrives every index field is 0.
     * Swapping in null keeps the previous indices.
     */
    protected class BrowserAdapter extends RecyclerCursorAdapter<RecyclerView.ViewHolder> {

        /**
         * Base row type from the superclass adapter. getItemViewType refines it into the three
         * types below. The names stay as they are: the two FAVORITE types are returned when the
         * row shows a picture.
         */
        public static final int VIEW_TYPE_NO_PIC = 1001;
        private static final int VIEW_TYPE_FAVORITE_NO_PIC = 1010;
        private static final int VIEW_TYPE_FAVORITE_NO_PIC_PRICES = 1009;
        private static final int VIEW_TYPE_NO_PIC_PRICES = 1011;
        protected int SYMBOL_COLUMN_INDEX;
        protected int SHOW_PICTURE_COLUMN_INDEX;
        protected int PRICE_COLUMN_INDEX;
        protected int XFOURSQUARE_COUNT_FIELD_NAME;
        protected int HAS_YELP_INDEX;
        protected int BOOKING_ID_COLUMN_INDEX;
        protected int ID_COLUMN_INDEX;
        protected int PICTURE_COLUMN_INDEX;
        protected int NAME_COLUMN_INDEX;
        protected int RATINGS_COLUMN_INDEX;
        protected int CATEGORY_COLUMN_INDEX;
        protected int CATEGORY_TRANSLATION_COLUMN_INDEX;
        protected int DISTANCE_COLUMN_INDEX;
        protected int ZLATITUDE;
        protected int ZLONGITUDE;
        protected int PRICE_LEVEL_COLUMN_INDEX;
        protected int ZFLAGS;
        protected int visit_in_day_period_COL_INDEX;
        protected int CITY_AREA_COLUMN_INDEX;
        protected int SUBJECT_ID_COLUMN_INDEX;
        protected int TYPE_COLUMN_INDEX;
        protected int ID_POI_COLUMN_INDEX;
        protected int IDMTRIP_PICTURE_COLUMN_INDEX;
        protected int INNER_VALUE_COLUMN_INDEX;
        protected int isVisited_COL_INDEX;
        protected int VISIT_TRIP_COLUMN_INDEX;
        protected int MUNICIPALITY_COLUMN_INDEX;
        protected int COLOR_STATE_INDEX;
        /**
         * Currency data and the distance unit are loaded once in the constructor. Later changes
         * are not picked up until a new adapter is built.
         */
        CurrencyRate subjCurrency;
        NumberFormat currencyFormatForCode;
        boolean metric;
        CurrencyRate localCurrency;

        public BrowserAdapter(int columnCount) {
            super(null, columnCount);
            bindColumns(null);
            Database db = SharePostDao.getInstance(GuideBrowserFragment.this.getContext());
            subjCurrency = CurrencyRate.loadCached(db);
            if (subjCurrency != null) {
                // Without a cached currency there is no formatter, and PriceViewHolder falls back
                // to plain number text.
                currencyFormatForCode = GuideUtils.getCurrencyFormatForCode(subjCurrency.name, db.context);
            } else {
                currencyFormatForCode = null;
            }
            metric = AppSettings.getInstance(db.context).metricDistance;
            localCurrency = CurrencyRate.loadSelected(db);
        }

        /**
         * Cursor.getColumnIndex returns -1 for a missing column. Only the price, booking, category
         * translation and distance indices are checked for -1 before use.
         */
        private void bindColumns(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            ID_COLUMN_INDEX = cursor.getColumnIndex("_id");
            MUNICIPALITY_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZMUNICIPALITY");
            PICTURE_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZPICTURE");
            NAME_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZNAME");
            RATINGS_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZRATING");
            CATEGORY_COLUMN_INDEX = cursor.getColumnIndex("ZCATEGORY_ZNAME");
            DISTANCE_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZDISTANCE");
            ZLATITUDE = cursor.getColumnIndex("ZA_ZLATITUDE");
            ZLONGITUDE = cursor.getColumnIndex("ZA_ZLONGITUDE");
            PRICE_LEVEL_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZPRICERANGE");
            ZFLAGS = cursor.getColumnIndex("ZA_ZUSEDINTRIP");
            CITY_AREA_COLUMN_INDEX = cursor.getColumnIndex("ZCITYAREA_ZNAME");
            SUBJECT_ID_COLUMN_INDEX = cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP");
            TYPE_COLUMN_INDEX = cursor.getColumnIndex("ZTYPE");
            ID_POI_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZIDMTRIP");
            INNER_VALUE_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZFAVORITE");
            isVisited_COL_INDEX = cursor.getColumnIndex("ZPOIVISIT_ZVISITED");
            VISIT_TRIP_COLUMN_INDEX = cursor.getColumnIndex("ZPOIVISIT_ZTRIP");
            SHOW_PICTURE_COLUMN_INDEX = cursor.getColumnIndex("ZSHOW_PICTURE");
            COLOR_STATE_INDEX = cursor.getColumnIndex("ZA_ZFEATURED");
            SYMBOL_COLUMN_INDEX = cursor.getColumnIndex("ZSYMBOL");
            PRICE_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZPRICECAT");
            BOOKING_ID_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZBOOKINGID");
            IDMTRIP_PICTURE_COLUMN_INDEX = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            visit_in_day_period_COL_INDEX = cursor.getColumnIndex("ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD");
            XFOURSQUARE_COUNT_FIELD_NAME = cursor.getColumnIndex("ZA_ZNUMBEROFVOTES");
            HAS_YELP_INDEX = cursor.getColumnIndex("ZA_HAS_YELP");
            CATEGORY_TRANSLATION_COLUMN_INDEX = cursor.getColumnIndex("ZCATEGORYTRANSLATION_zname");
        }

        /**
         * Types -10033 and -1003 get the fragment's header and footer, and 0 gets a section
         * header. Tour rows get price holders, with ExtendedPriceViewHolder adding a picture.
         * Other rows get PoiFavoriteViewHolder when a picture shows, and otherwise ItemViewHolder
         * (new layout) or PoiVisitViewHolder (old layout).
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(group.getContext());
            if (i == -10033) {
                return GuideBrowserFragment.this.createHeaderViewHolder(group);
            }
            if (i == -1003) {
                return GuideBrowserFragment.this.createFooterViewHolder();
            }
            if (i == 0) {
                return createHeaderViewHolder(group);
            }
            int tourRowNew = R.layout.guide_browser_list_activity_tour_row_new;
            if (i == VIEW_TYPE_FAVORITE_NO_PIC_PRICES) {
                return new ExtendedPriceViewHolder(layoutInflater.inflate(!useNewLayout ? R.layout.guide_browser_list_activity_tour_row : tourRowNew, group, false), subjectId, GuideBrowserFragment.this);
            } else if (i == VIEW_TYPE_NO_PIC_PRICES) {
                return new PriceViewHolder(layoutInflater.inflate(!useNewLayout ? R.layout.guide_browser_list_activity_tour_row : tourRowNew, group, false), subjectId, GuideBrowserFragment.this);
            } else if (i == VIEW_TYPE_FAVORITE_NO_PIC) {
                return new PoiFavoriteViewHolder(layoutInflater.inflate(useNewLayout ? R.layout.guide_browser_list_activity_row_new : R.layout.guide_browser_list_activity_row, group, false), subjectId, GuideBrowserFragment.this);
            } else if (useNewLayout) {
                return new GuideBrowserFragment.BrowserAdapter.ItemViewHolder(layoutInflater.inflate(R.layout.guide_browser_list_activity_row_new_no_picture, group, false), subjectId,
                        GuideBrowserFragment.this);
            } else {
                return new PoiVisitViewHolder(layoutInflater.inflate(R.layout.guide_browser_list_activity_row, group, false), subjectId, GuideBrowserFragment.this);
            }
        }

        @Override
        public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated with a null parent, like the footer, so the root's XML layout parameters
            // are not applied.
            return new HeaderViewHolder(layoutInflater.inflate(R.layout.trip_activity_header_row, null));
        }

        /**
         * Position is a data position. The title defaults to "Others", is replaced by the row's
         * city-area or municipality name when that is non-blank and not the "_none_" string, and
         * is still set when reading the cursor throws.
         */
        @Override
        public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            if (headerHolder == null) {
                return;
            }
            String title = StringUtils.nullToEmpty(getView().getContext().getString(R.string.Others));
            try {
                int colIndex = CITYAREA_NAME_MTRIP.equalsIgnoreCase(sortField) ? CITY_AREA_COLUMN_INDEX : MUNICIPALITY_COLUMN_INDEX;
                if (colIndex != -1) {
                    String headerName = StringUtils.defaultIfBlank(((Cursor) getItem(position)).getString(colIndex), title);
                    if (!getString(R.string._none_).equalsIgnoreCase(headerName)) {
                        title = headerName;
                    }
                }
            } catch (Exception exc) {
                AppUtils.logError(exc, false);
            }
            headerHolder.title.setText(title);
        }

        /**
         * The cursor argument is not used. The row is fetched with getItem at the data position.
         * Header and footer types bind nothing, section headers go to bindHeaderViewHolder, and
         * rows go to any ItemHolder. Exceptions are logged so one bad row does not stop the list.
         */
        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor c, int pos) {
            try {
                getClass().getName();
                new Diagnostics();
                int viewType = getItemViewType(pos);
                if (viewType != -1003 && viewType != -10033) {
                    int dataPos = toDataPosition(pos);
                    if (viewType == 0) {
                        bindHeaderViewHolder(holder, dataPos);
                        return;
                    }
                    if (holder instanceof BaseListAdapter.ItemHolder) {
                        ((BaseListAdapter.ItemHolder) holder).bind((Cursor) getItem(dataPos));
                    }
                }
            } catch (Exception exc) {
                AppUtils.logError(exc, false);
            }
        }

        /**
         * Only VIEW_TYPE_NO_PIC is refined. A picture shows when the row has one and either the
         * new layout is on, or the subject's showPicture is true, or the row's ZSHOW_PICTURE is 1;
         * the && binds tighter than ||. Example: old layout, picture present, showPicture false
         * and ZSHOW_PICTURE 0 gives 1001. Tour rows return 1009 with a picture and 1011 without. A
         * read failure returns 1001.
         */
        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            if (type != VIEW_TYPE_NO_PIC) {
                return type;
            }
            Cursor c = (Cursor) getItem(toDataPosition(position));
            boolean shouldShowImages;
            try {
                boolean noPicture = StringUtils.isEmpty(c.getString(PICTURE_COLUMN_INDEX));
                shouldShowImages = true;
                if (noPicture || !useNewLayout && (subject == null || !subject.showPicture) && c.getInt(SHOW_PICTURE_COLUMN_INDEX) != 1) {
                    shouldShowImages = false;
                }
                if ((subject != null && subject.isTourBased())
                        || (isFavoriteSubject && "tour".equalsIgnoreCase(c.getString(TYPE_COLUMN_INDEX)))) {
                    return shouldShowImages ? VIEW_TYPE_FAVORITE_NO_PIC_PRICES : VIEW_TYPE_NO_PIC_PRICES;
                }
            } catch (Exception exc) {
                AppUtils.logError(exc, false);
                return VIEW_TYPE_NO_PIC;
            }
            return shouldShowImages ? VIEW_TYPE_FAVORITE_NO_PIC : VIEW_TYPE_NO_PIC;
        }

        @Override
        public final Cursor swapCursor(Cursor cursor) {
            // Indices are resolved before the superclass swap, so rows bound during the swap read
            // the new cursor's columns.
            bindColumns(cursor);
            return super.swapCursor(cursor);
        }

        /**
         * Rows with the same header text share a header id, because the id is the text's hashCode.
         * Blank names map to the "Others" string. A "_none_" name keeps its own id even though
         * bindHeaderViewHolder titles it "Others" as well.
         */
        @Override
        public final long getHeaderId(Cursor c) {
            int colIndex = CITYAREA_NAME_MTRIP.equalsIgnoreCase(sortField) ? CITY_AREA_COLUMN_INDEX : MUNICIPALITY_COLUMN_INDEX;
            if (colIndex != -1) {
                String municipality = StringUtils.defaultIfBlank(c.getString(colIndex), getString(R.string.Others));
                return municipality.hashCode();
            } else {
                return StringUtils.nullToEmpty(getString(R.string.Others)).hashCode();
            }
        }

        /**
         * Tour row with a picture: the price binding runs first, then the picture holder binds the
         * same cursor.
         */
        final class ExtendedPriceViewHolder extends PriceViewHolder {
            private final PictureViewHolder pictureHolder;

            public ExtendedPriceViewHolder(View view, int subId, BrowserViewHolder.BrowserListener listener) {
                super(view, subId, listener);
                pictureHolder = new PictureViewHolder(view);
            }

            @Override
            public final void bind(Cursor cursor) {
                super.bind(cursor);
                pictureHolder.bind(cursor);
            }
        }

        /**
         * Shows the price only when the cursor has both the price and the booking id columns.
         */
        class PriceViewHolder extends BrowserViewHolder {
            public TextView priceText;

            public PriceViewHolder(View view, int subId, BrowserViewHolder.BrowserListener listener) {
                super(view, subId, listener);
                priceText = (TextView) view.findViewById(R.id.priceRangeIV);
            }

            @Override
            public void bind(Cursor c) {
                super.bind(c);
                getClass().getName();
                new Diagnostics();
                if (BrowserAdapter.this.PRICE_COLUMN_INDEX != -1 && BrowserAdapter.this.BOOKING_ID_COLUMN_INDEX != -1) {
                    priceText.setVisibility(View.VISIBLE);
                    double price = -1;
                    if (c.getString(BrowserAdapter.this.PRICE_COLUMN_INDEX) != null) {
                        // A booked row in a special city has its price multiplied by the local
                        // currency rate. Every other row uses the stored price as it is. A null
                        // price stays -1 and shows empty text.
                        price = c.getInt(BrowserAdapter.this.BOOKING_ID_COLUMN_INDEX) > 0 && isSpecialCity
                                ? (c.getDouble(BrowserAdapter.this.PRICE_COLUMN_INDEX) * localCurrency.rate)
                                : c.getDouble(BrowserAdapter.this.PRICE_COLUMN_INDEX);
                    }
                    if (price > 0) {
                        try {
                            String priceStr;
                            // When the subject currency differs from the local one and a formatter
                            // exists, the price is converted and truncated to an int. Example:
                            // price 100, subject rate 2, local rate 4 gives 100*2/4 = 50,
                            // formatted. Otherwise the plain number gets the local symbol or
                            // currency name, so 25.0 becomes "25" plus the suffix.
                            if (!subjCurrency.equals(localCurrency) && currencyFormatForCode != null) {
                                priceStr = currencyFormatForCode.format((int) (price * subjCurrency.rate / localCurrency.rate));
                            } else {
                                priceStr = String.valueOf(price);
                                // Drops a trailing ".0"
                                if (priceStr.charAt(priceStr.length() - 2) == '.' && priceStr.charAt(priceStr.length() - 1) == '0') {
                                    priceStr = priceStr.substring(0, priceStr.length() - 2);
                                }
                                priceStr = GuideUtils.usesUnitSuffix(localCurrency) ? priceStr + " " + localCurrency.symbol : priceStr + " " + localCurrency.name;
                            }
                            priceText.setText(priceStr);
                        } catch (Exception exc) {
                            priceText.setText("");
                        }
                    } else {
                        priceText.setText("");
                    }
                }
            }
        }

        /**
         * Row holder that shows the visited mark, price level, category and area line, and
         * distance.
         */
        class ItemViewHolder extends BrowserViewHolder {
            public PriceIconTextView priceRangeIV;
            public View dotView;
            public TextView infoITV;
            public final TextView poiDistance;
            public final TextView distance;
            public final TextView closeITV;
            public TextView openingHours;

            ItemViewHolder(View view, int subId, BrowserViewHolder.BrowserListener listener) {
                super(view, subId, listener);
                priceRangeIV = (PriceIconTextView) view.findViewById(R.id.priceRangeIV);
                dotView = view.findViewById(R.id.separatorPointTV);
                infoITV = (TextView) view.findViewById(R.id.cityAreaTV);
                poiDistance = (TextView) view.findViewById(R.id.poiDistanceTV);
                distance = (TextView) view.findViewById(R.id.poiAdressTV);
                closeITV = (TextView) view.findViewById(R.id.checkVisiteIV);
                openingHours = (TextView) view.findViewById(R.id.openingHoursTV);
            }

            @Override
            public void bind(Cursor cursor) {
                // The visited mark shows only when the row is visited and its visit belongs to
                // currentTripId.
                int isVisitedValue = cursor.getInt(BrowserAdapter.this.isVisited_COL_INDEX);
                if (isVisitedValue == 1 && currentTripId == cursor.getInt(BrowserAdapter.this.VISIT_TRIP_COLUMN_INDEX)) {
                    closeITV.setVisibility(View.VISIBLE);
                } else {
                    closeITV.setVisibility(View.GONE);
                }
                Context context = GuideBrowserFragment.this.getContext();
                closeITV.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));
                super.bind(cursor);
                getClass().getName();
                new Diagnostics();
                int priceLevelValue = cursor.getInt(BrowserAdapter.this.PRICE_LEVEL_COLUMN_INDEX);
                // A price level of 0 or less makes the price icon INVISIBLE rather than GONE, so
                // the row keeps its width.
                if (priceLevelValue > 0) {
                    priceRangeIV.setPriceRange(priceLevelValue, false);
                    priceRangeIV.setVisibility(View.VISIBLE);
                } else {
                    priceRangeIV.setVisibility(View.INVISIBLE);
                }
                if (fragment.hasFavoriteFilter()) {
                    poiDistance.setVisibility(View.GONE);
                } else {
                    poiDistance.setVisibility(View.VISIBLE);
                }
                if (BrowserAdapter.this.CATEGORY_TRANSLATION_COLUMN_INDEX != -1) {
                    cursor.getString(BrowserAdapter.this.CATEGORY_TRANSLATION_COLUMN_INDEX);
                }
                String categoryName = cursor.getString(BrowserAdapter.this.CATEGORY_COLUMN_INDEX);
                boolean dotSeparator = true;
                // The dot separator is used only when the category name is set and the subject has
                // more than one category. subject must be non-null here.
                if (StringUtils.isEmpty(categoryName) || subject.categoryCount <= 1) {
                    dotSeparator = false;
                }
                DateRangePicker.setCategoryText(distance, categoryName, dotSeparator);
                boolean info = DateRangePicker.setCityAreaText(infoITV, BrowserAdapter.this.metric, cursor,
                        BrowserAdapter.this.MUNICIPALITY_COLUMN_INDEX, BrowserAdapter.this.CITY_AREA_COLUMN_INDEX);
                // The dot between area info and category shows only when both parts were written.
                if (dotView != null) {
                    if (info && dotSeparator) {
                        dotView.setVisibility(View.VISIBLE);
                    } else {
                        dotView.setVisibility(View.GONE);
                    }
                }
                switch (appMode) {
                    default:
                        break;
                }
                // A MatrixCursor already carries the distance as text. Otherwise, with a location,
                // a distance column is converted and formatted, and without that column the
                // distance is computed from the row's coordinates when they are valid. With no
                // location the text is empty.
                if (cursor instanceof MatrixCursor) {
                    poiDistance.setText(cursor.getString(BrowserAdapter.this.DISTANCE_COLUMN_INDEX));
                } else if (location != null && BrowserAdapter.this.DISTANCE_COLUMN_INDEX != -1) {
                    poiDistance.setText(LocationUtils.formatDistance(context,
                            LocationUtils.convertDistance(cursor.getDouble(BrowserAdapter.this.DISTANCE_COLUMN_INDEX)), isMetric));
                } else if (location != null) {
                    double longitude = cursor.getDouble(BrowserAdapter.this.ZLONGITUDE);
                    double latitude = cursor.getDouble(BrowserAdapter.this.ZLATITUDE);
                    if (GeoUtils.isValidCoordinate(latitude, longitude)) {
                        poiDistance.setText(LocationUtils.formatDistance(context,
                                LocationUtils.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude), isMetric));
                    } else {
                        poiDistance.setText("");
                    }
                } else {
                    poiDistance.setText("");
                }
            }
        }

        /**
         * Old-layout row without a picture. The status holder binds after the item bind, and the
         * visited rule is applied again afterwards, so that rule decides closeITV's final
         * visibility.
         */
        final class PoiVisitViewHolder extends ItemViewHolder {
            final StatusViewHolder statusHolder;

            PoiVisitViewHolder(View view, int subId, BrowserViewHolder.BrowserListener listener) {
                super(view, subId, listener);
                statusHolder = new StatusViewHolder(view, useNewLayout);
            }

            @Override
            public final void bind(Cursor cursor) {
                super.bind(cursor);
                getClass().getName();
                new Diagnostics();
                statusHolder.bind(cursor);
                if (cursor.getInt(isVisited_COL_INDEX) == 1 && currentTripId == cursor.getInt(VISIT_TRIP_COLUMN_INDEX)) {
                    closeITV.setVisibility(View.VISIBLE);
                } else {
                    closeITV.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Row that shows a picture. The picture holder binds after the item bind, and the visited
         * rule is applied again last, as in PoiVisitViewHolder.
         */
        final class PoiFavoriteViewHolder extends ItemViewHolder {
            public final PictureViewHolder pictureHolder;

            public PoiFavoriteViewHolder(View view, int subId, BrowserViewHolder.BrowserListener listener) {
                super(view, subId, listener);
                pictureHolder = new PictureViewHolder(view);
            }

            @Override
            public final void bind(Cursor cursor) {
                super.bind(cursor);
                pictureHolder.bind(cursor);
                getClass().getName();
                new Diagnostics();
                if (cursor.getInt(isVisited_COL_INDEX) == 1 && currentTripId == cursor.getInt(VISIT_TRIP_COLUMN_INDEX)) {
                    closeITV.setVisibility(View.VISIBLE);
                } else {
                    closeITV.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Status holder that also loads the row's picture into the holder's pictureView, using the
         * picture string and picture id columns resolved by bindColumns.
         */
        final class PictureViewHolder extends StatusViewHolder {
            public PictureViewHolder(View view) {
                super(view, useNewLayout);
            }

            @Override
            public final void bind(Cursor cursor) {
                super.bind(cursor);
                getClass().getName();
                new Diagnostics();
                PictureLoader.load(pictureView, cursor.getString(PICTURE_COLUMN_INDEX), cursor.getInt(IDMTRIP_PICTURE_COLUMN_INDEX));
            }
        }
    }
}
