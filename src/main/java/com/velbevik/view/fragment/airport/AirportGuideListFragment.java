/*
 * Builds an airport guide screen: a scrollable row of colored subject labels above a ViewPager
 * with one page fragment per subject, plus around-me and near-my-gate toggles. initViews starts an
 * AsyncTask that, off the main thread, loads the airport's bounding box, looks up the gate guide,
 * seeds the two distance flags and asks the subclass for its subjects. Back on the main thread it
 * builds the adapter, the labels and the page listener, restores the saved page and sets loaded.
 * Label clicks and page swipes both highlight the matching label and record the page and subject
 * in appData. The toggles rewrite the flags, and reloadData restarts the current page's loader and
 * moves the parent's map focus.
 */
package com.velbevik.view.fragment.airport;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import biz.laenger.android.vpbs.ViewPagerBottomSheetBehavior;

import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AirportRecord;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.model.GateGuide;
import com.velbevik.poi.SubjectItem;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Constants;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.TextProvider;
import com.velbevik.view.component.AroundMeToggles;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.airport.guide.GuideListFragment;
import com.velbevik.view.fragment.airport.guide.GuideSubjectFragment;
import com.velbevik.view.fragment.airport.guide.GuideSubjectFragment.GateSelectionListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows a strip of subject labels above a pager with one page per subject. Subclasses supply the
 * subject list and the page fragment for each subject. The selected page and subject are kept in
 * appData under keys built from the class name and AppConfig.guideId.
 */
public abstract class AirportGuideListFragment extends BaseFragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks, GateSelectionListener, BaseMtripFragment.SearchCallbacks, TextProvider {

    /**
     * Row of subject labels and the pager. All three are found in initViews and stay null until
     * that has run on a live view.
     */
    HorizontalScrollView subjectScroll;
    ViewGroup subjectContainer;
    ViewPager pager;
    /**
     * around-me and near-my-gate toggle buttons
     */
    AroundMeToggles aroundMeToggles;
    /**
     * Created in onPostExecute from the subject list. It stays null while subjects are still
     * loading, and isBlocked and selectSubject check for that.
     */
    public SubjectPagerAdapter adapter;
    /**
     * Fetched lazily from the activity the first time populateSubjects inflates a label, and
     * dropped in onDestroy.
     */
    private LayoutInflater inflater;
    /**
     * Loaded on the background thread in buildSubjects from the entry named after the lower-cased
     * IATA code plus "_airport". It may be null, which leaves both toggles inactive.
     */
    protected BoundingBox airportArea;
    /**
     * current gate location
     */
    protected GateGuide guide;
    /**
     * Latest fix seen by onLocationChanged. updateAroundMeButton falls back to the provider's last
     * location while this is null.
     */
    protected Location location;
    /**
     * set once the subject pager has been set up
     */
    protected boolean loaded = false;
    /**
     * Stays -1F until setSheetOffset is first called, and that is the value getItemPosition passes
     * to pages before then.
     */
    private float sheetOffset = -1F;
    /**
     * Set by isSearchEnabled so that onPause no longer writes the page index back after the keys
     * have been removed.
     */
    private boolean saveSuppressed = false;
    /**
     * Starts true before any scroll event arrives, so isBlocked reports blocked until the pager
     * first settles to idle.
     */
    boolean pagerIdle = true;

    @Override
    public void onLocationChanged(final int flag, final int status, final Location location) {
        super.onLocationChanged(flag, status, location);
        // Null fixes and fixes LocationUtils treats as the same place are ignored, so the button
        // is only refreshed on a real move.
        if (location != null && !LocationUtils.isSameLocation(this.location, location)) {
            this.location = location;
            // Before loaded is set, onPostExecute refreshes the button itself, so an early fix
            // only needs to be stored here.
            if (loaded && aroundMeToggles != null) {
                updateAroundMeButton();
            }
        }
    }

    @Override
    public void onPause() {
        if (pager == null) {
            super.onPause();
            return;
        }
        // Only a nonzero page index is written, and nothing is written once isSearchEnabled has
        // set saveSuppressed. The key used is getSelectionKey.
        if (!saveSuppressed && pager.getCurrentItem() > 0) {
            appData.writeInt(this.getSelectionKey(), pager.getCurrentItem());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // References are cleared after the base class finishes. Labels are removed first so their
        // click listeners no longer hold this fragment.
        super.onDestroy();
        location = null;
        inflater = null;
        if (subjectContainer != null) {
            subjectContainer.removeAllViews();
        }
        subjectContainer = null;
        subjectScroll = null;
        aroundMeToggles = null;
        airportArea = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.airport_guide_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses that return false from shouldInitOnCreate must call initViews themselves once
        // the view exists.
        if (shouldInitOnCreate()) {
            initViews();
        }
    }

    public boolean shouldInitOnCreate() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the view go without keeping its pages. Resetting loaded lets
        // initViews build everything again for the next view.
        if (pager != null) {
            pager.setAdapter(null);
        }
        loaded = false;
        super.onDestroyView();
    }

    protected final void initViews() {
        // loaded only becomes true at the end of onPostExecute, so this guard stops a rebuild
        // after setup has finished, not while the task is still running.
        if (this.loaded) {
            return;
        }
        final View view = this.getView();
        if (view == null) {
            return;
        }

        // Whether a departure gate is known comes from the "estimated_departureGate" argument,
        // while getGuide looks the gate up from the "gate" argument. Both the flag seeding and the
        // gate button's visibility need this value and a guide inside the airport area.
        final boolean hasGate = !StringUtils.isEmpty(
                this.getArguments().getString("estimated_departureGate"));

        subjectContainer = view.findViewById(R.id.icon_subjects_list);
        subjectScroll = view.findViewById(R.id.horizontalScrollView);
        pager = view.findViewById(R.id.viewpager);
        aroundMeToggles = new AroundMeToggles(
                view.findViewById(R.id.around_me_tb), view.findViewById(R.id.near_my_gate_btn));
        // Each toggle writes the distance flags and then calls reloadData. The lambdas drop the
        // boolean the toggle methods return.
        aroundMeToggles.setAroundMeListener(v -> toggleAroundMe());
        aroundMeToggles.setNearGateListener(v -> toggleNearGate());
        // Subject loading and database reads run in doInBackground. All view work waits for
        // onPostExecute on the main thread.
        new AsyncTask() {

            @Override
            protected final Object doInBackground(final Object[] objects) {
                return buildSubjects();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                // result is null when buildSubjects caught an exception. The adapter then reports
                // zero pages and populateSubjects only clears the row.
                final ArrayList<SubjectItem> items = (ArrayList<SubjectItem>) result;
                super.onPostExecute(items);

                // If the activity went away while loading, nothing is touched and loaded stays
                // false.
                if (isActivityGone()) {
                    return;
                }

                AirportGuideListFragment.this.aroundMeToggles.setAroundMeChecked(
                        AppPreferences.isDistanceFlag2(getContext()));
                // The near-gate button is shown only when a departure gate exists and the guide
                // found by getGuide lies inside the airport area. Otherwise it is removed from the
                // layout, not just hidden.
                AirportGuideListFragment.this.aroundMeToggles.nearGateButton.setVisibility(hasGate &&
                        guide != null && airportArea != null && airportArea.contains(guide)
                                ? View.VISIBLE : View.GONE);
                AirportGuideListFragment.this.updateAroundMeButton();

                // The page restored here is read from getDescription, the key onPageSelected
                // writes. It defaults to page 0.
                final int position = AirportGuideListFragment.this.appData.readInt(
                        AirportGuideListFragment.this.getDescription(), 0);

                AirportGuideListFragment.this.adapter =
                        new SubjectPagerAdapter(AirportGuideListFragment.this.getChildFragmentManager(),
                                items);
                AirportGuideListFragment.this.pager.setAdapter(
                        AirportGuideListFragment.this.adapter);
                // Labels are built with the restored index so that one starts highlighted before
                // setCurrentItem moves the pager there.
                AirportGuideListFragment.this.populateSubjects(items, position);
                AirportGuideListFragment.this.pager.setCurrentItem(position);

                final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(final int position) {
                        // The subject is taken from the pager's current item, and labels are
                        // matched by the id stored under the R.string.Subject tag.
                        final SubjectItem item = AirportGuideListFragment.this.adapter.getSubject(
                                AirportGuideListFragment.this.pager.getCurrentItem());
                        if (item != null) {
                            final int id = item.subjectId;
                            // A subject id of -1 skips highlighting, but -1 is still written to
                            // the subject key below.
                            if (id != -1 && !AirportGuideListFragment.this.isActivityGone()) {
                                final int itemCount =
                                        AirportGuideListFragment.this.subjectContainer.getChildCount();
                                boolean found = false;
                                for (int i = 0; i < itemCount;
                                     i++) {
                                    final View v = AirportGuideListFragment.this.subjectContainer.getChildAt(
                                            i);
                                    if (v instanceof TextView) {
                                        final TextView tv = (TextView) v;
                                        final boolean selected =
                                                (Integer) tv.getTag(R.string.Subject) ==
                                                        id;
                                        if (selected) {
                                            found = true;
                                        }
                                        // Matched labels get the subject color kept under
                                        // hack_tag_sticky, and all others get the light grey.
                                        tv.setBackgroundColor(selected ?
                                                (Integer) tv.getTag(R.string.hack_tag_sticky)
                                                : androidx.core.content.ContextCompat.getColor(
                                                        AirportGuideListFragment.this.getContext(),
                                                        R.color.ultraLightGreyColor));
                                        if (selected) {
                                            // Scrolls to the label's width times its index,
                                            // keeping the vertical scroll. For example, 120 px
                                            // labels with the match at index 3 scroll to x = 360.
                                            AirportGuideListFragment.this.subjectScroll.scrollTo(
                                                    tv.getMeasuredWidth() * i,
                                                    AirportGuideListFragment.this.subjectScroll.getScrollY());
                                        }
                                    }
                                }
                                // When no label carries the id, the first label is colored and the
                                // row scrolls back to its start.
                                if (!found &&
                                        itemCount > 0) {
                                    final TextView tv = (TextView) AirportGuideListFragment.this.subjectContainer.getChildAt(
                                            0);
                                    tv.setBackgroundColor((Integer) tv.getTag(R.string.hack_tag_sticky));
                                    AirportGuideListFragment.this.subjectScroll.scrollTo(
                                            0,
                                            AirportGuideListFragment.this.subjectScroll.getScrollY());
                                }
                            }
                            AirportGuideListFragment.this.appData.writeInt(
                                    AirportGuideListFragment.this.getSubjectKey(), id);
                        }
                        // Saving the page here is what lets the next initViews reopen on the same
                        // page.
                        AirportGuideListFragment.this.appData.writeInt(
                                AirportGuideListFragment.this.getDescription(), position);
                        // Page changes drop any map focus held by a parent that listens for gate
                        // selection.
                        if (AirportGuideListFragment.this.getParentFragment() instanceof GateSelectionListener) {
                            ((GateSelectionListener) AirportGuideListFragment.this.getParentFragment()).clearFocus();
                        }
                        final GuideSubjectFragment fragment =
                                AirportGuideListFragment.this.adapter.currentFragment;
                        if (fragment == null) {
                            return;
                        }
                        // Passing -1 clears any subject selection on adapter.currentFragment.
                        fragment.selectSubject(-1);
                    }

                    @Override
                    public void onPageScrolled(final int position, final float positionOffset,
                                  final int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(final int state) {
                        // pagerIdle is true only while the pager is
                        // dragging or settling. isBlocked reports true during that time.
                        AirportGuideListFragment.this.pagerIdle = state != ViewPager.SCROLL_STATE_IDLE;
                    }
                };
                AirportGuideListFragment.this.pager.removeOnPageChangeListener(listener);
                AirportGuideListFragment.this.pager.addOnPageChangeListener(listener);

                // Walks up the parent chain from the pager to the first view whose
                // CoordinatorLayout params carry a ViewPagerBottomSheetBehavior. It ends with null
                // at the root if there is none.
                View v = AirportGuideListFragment.this.pager;

                while (v != null) {
                    final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    if (layoutParams instanceof CoordinatorLayout.LayoutParams &&
                            ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior() instanceof ViewPagerBottomSheetBehavior) {
                        break;
                    }
                    final ViewParent parent = v.getParent();
                    if (parent != null && parent instanceof View) {
                        v = (View) parent;
                        continue;
                    }
                    v = null;
                    break;
                }

                if (v != null) {
                    // If a sheet was found, the library's BottomSheetViewPagerListener is given
                    // the pager and that sheet view so page changes reach the sheet.
                    AirportGuideListFragment.this.pager.addOnPageChangeListener(
                            new biz.laenger.android.vpbs.BottomSheetUtils.BottomSheetViewPagerListener(AirportGuideListFragment.this.pager, v));
                }

                // loaded is only set while the activity is alive, so isBlocked and
                // onLocationChanged keep treating the screen as unset otherwise.
                if (!isActivityGone()) {
                    AirportGuideListFragment.this.loaded = true;
                }
            }

            private ArrayList<SubjectItem> buildSubjects() {

                final Diagnostics diagnostics = new Diagnostics();
                try {
                    final String iata =
                            StringUtils.normalize(
                                    getArguments().getString("iata")).toLowerCase(Locale.ROOT);
                    // Runs off the main thread, and onPostExecute reads this field afterwards.
                    AirportGuideListFragment.this.airportArea =
                            BoundingBox.load(iata + "_airport",
                                    SharePostDao.getInstance(
                                            AirportGuideListFragment.this.getContext()));

                    final Location _location = LocationProvider.getInstance().getLastLocation();
                    // Called for its side effect: it caches the gate guide in the guide field,
                    // which the checks below and onPostExecute read.
                    AirportGuideListFragment.this.getGuide();
                    // Inside the airport the around-me flag is turned on and near-gate off.
                    // Outside it, near-gate is turned on only when a departure gate is known and
                    // the guide lies in the area.
                    if (_location != null && AirportGuideListFragment.this.airportArea != null &&
                            AirportGuideListFragment.this.airportArea.contains(_location)) {
                        AirportGuideListFragment.this.appData.writeBoolean(
                                "distance_unit_key2",
                                true);
                        AirportGuideListFragment.this.appData.writeBoolean(
                                "distance_unit_key3", false);
                    } else {
                        AirportGuideListFragment.this.appData.writeBoolean(
                                "distance_unit_key2",
                                false);
                        AirportGuideListFragment.this.appData.writeBoolean(
                                "distance_unit_key3",
                                hasGate &&
                                        guide != null && airportArea != null && airportArea.contains(guide));
                    }

                    // loadSubjects also runs on this background thread. Any exception from it or
                    // the steps above is logged, and the method returns null.
                    return loadSubjects();
                } catch (final Exception e) {

                    AppUtils.logError(e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Around-me and near-gate are kept exclusive. This flips distance_unit_key2 against
     * isDistanceFlag2 and always clears distance_unit_key3 before reloading.
     */
    private boolean toggleAroundMe() {
        appData.writeBoolean("distance_unit_key2", !AppPreferences.isDistanceFlag2(getContext()));
        appData.writeBoolean("distance_unit_key3", false);
        reloadData();
        return true;
    }

    /**
     * Mirror of toggleAroundMe: distance_unit_key2 is cleared, distance_unit_key3 is flipped
     * against isDistanceFlag3, then the data is reloaded.
     */
    private boolean toggleNearGate() {
        appData.writeBoolean("distance_unit_key2", false);
        appData.writeBoolean("distance_unit_key3", !AppPreferences.isDistanceFlag3(getContext()));
        reloadData();
        return true;
    }

    /**
     * Called by SubjectPagerAdapter.getItem for each page. The fragment returned becomes the page
     * and later currentFragment.
     */
    abstract GuideSubjectFragment createSubjectFragment(SubjectItem subject);

    /**
     * The loader callbacks do nothing here and are final, so subclasses cannot take over loading
     * at this level. reloadData goes through the page fragment's own loader manager instead.
     */
    @Override
    public final androidx.loader.content.Loader<ArrayList<AirportRecord>> onCreateLoader(
            final int cursorId, final Bundle bundle) {
        return null;
    }

    @Override
    public final void onLoaderReset(final androidx.loader.content.Loader loader) {

    }

    @Override
    public final void onLoadFinished(final androidx.loader.content.Loader loader, final Object data) {

    }

    /**
     * Nothing happens before the pager has an adapter. It also stops if no page has been made
     * primary yet, and in that case the parent's focus is not updated either.
     */
    final void reloadData() {
        if (this.pager == null) {
            return;
        }
        final androidx.viewpager.widget.PagerAdapter adapter = this.pager.getAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter instanceof SubjectPagerAdapter) {
            // The current page is cast to GuideListFragment, and its loader 0 is restarted with
            // the page itself as the callbacks.
            final GuideListFragment fragment =
                    (GuideListFragment) ((SubjectPagerAdapter) adapter).currentFragment;
            if (fragment == null) {
                return;
            }
            fragment.getLoaderManager().restartLoader(0, null, fragment);
        }

        if (getParentFragment() instanceof GateSelectionListener) {
            // With around-me on, the parent focuses on the last known location. With near-gate on,
            // it focuses on the parent's own guide. With neither, focus is cleared.
            if (AppPreferences.isDistanceFlag2(getContext())) {
                ((GateSelectionListener) getParentFragment()).focusOn(
                        new org.mapsforge.core.GeoPoint(
                                LocationProvider.getInstance().getLastLocation()));
            } else if (AppPreferences.isDistanceFlag3(getContext())) {
                ((GateSelectionListener) getParentFragment()).focusOn(
                        (org.mapsforge.core.GeoPoint) ((GateSelectionListener) getParentFragment()).getGuide());
            } else {
                ((GateSelectionListener) getParentFragment()).clearFocus();
            }
        }
    }

    /**
     * Called on the AsyncTask's background thread from buildSubjects. A null result gives an empty
     * pager.
     */
    protected abstract ArrayList<SubjectItem> loadSubjects();

    public abstract boolean shouldShowSubjects();

    @Override
    public final GateGuide getGuide() {
        // The guide is looked up once and cached. If the "gate" argument is empty it stays null,
        // and the lookup is tried again on the next call.
        if (this.guide == null) {
            final Bundle args = getArguments();
            final String gate = args.getString("gate");
            if (!StringUtils.isEmpty(gate)) {
                this.guide = GateGuide.find(gate, args.getString("iata"),
                        args.getString("terminal"),
                        args.getBoolean("is_arrival"),
                        SharePostDao.getInstance(getContext()));
            }
        }
        return this.guide;
    }

    protected final void updateAroundMeButton() {
        // The last fix from onLocationChanged is used first, then the provider's last known
        // location.
        final Location current = location != null ? location
                : LocationProvider.getInstance().getLastLocation();
        // The around-me button works only when the current position lies inside the loaded airport
        // area. It can be checked only while enabled and isDistanceFlag2 is set.
        boolean enabled = airportArea != null &&
                current != null && airportArea.contains(current);
        aroundMeToggles.aroundMeButton.setEnabled(enabled);
        aroundMeToggles.setAroundMeChecked(enabled && AppPreferences.isDistanceFlag2(getContext()));
    }

    protected final boolean populateSubjects(final ArrayList<SubjectItem> items,
                                             final int selection) {
        final Diagnostics diagnostics = new Diagnostics();
        try {
            // No labels are built after the row is gone or the activity has ended. The false
            // result reports that case.
            if (this.subjectContainer == null || isActivityGone()) {
                return false;
            }

            this.subjectContainer.removeAllViews();
            // One margin, 10 dp converted to pixels for the current display metrics, goes on all
            // four sides of every label.
            final int size =
                    AppUtils.convertDpToPx(10, getResources().getDisplayMetrics());
            final LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(size, size, size, size);

            // With a null list the row is left empty, which is the case after a failed background
            // load.
            if (items == null) {
                return true;
            }

            // The loop stops early if the activity ends midway, leaving only the labels built so
            // far.
            for (int i = 0, count = items.size(); i < count && !isActivityGone(); i++) {
                final SubjectItem item = items.get(i);

                final ViewGroup container = this.subjectContainer;
                final int id = item.subjectId;
                String subject = item.symbol;
                if (this.inflater == null) {
                    this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                final TextView subjectView = (TextView) inflater.inflate(R.layout.guide_browser_around_subject,
                        subjectContainer, false);
                subjectView.setTextColor(Color.WHITE);
                // The label at the restored index gets its subject color. All others, and every
                // label when there is no pager, get the light grey.
                subjectView.setBackgroundColor(this.pager == null ? androidx.core.content.ContextCompat.getColor(
                        this.getContext(),
                        R.color.ultraLightGreyColor) : i == selection ? item.color : androidx.core.content.ContextCompat.getColor(
                        this.getContext(), R.color.ultraLightGreyColor));
                subject = StringUtils.isEmpty(subject) ? Constants.EMPTY : subject;
                subjectView.setText(subject);
                subjectView.setId(item.position);
                final String confTag = "CONF_SUBJECT_" + id;
                // A label's index equals its page index because labels and pages are built from
                // the same list in the same order.
                subjectView.setOnClickListener(new SubjectClickListener(id, i));
                subjectView.setTag(confTag.toLowerCase());
                // These keyed tags hold the subject id and its color, and both the page listener
                // and SubjectClickListener read them back. The plain tag set above is separate
                // from them.
                subjectView.setTag(R.string.Subject, id);
                subjectView.setTag(R.string.hack_tag_sticky, item.color);
                container.addView(subjectView, layoutParams);
            }
        } catch (final Throwable e) {
            AppUtils.logError(e, false);
        }
        return true;
    }

    @Override
    public final String getSubjectKey() {
        // Each subclass and each AppConfig.guideId value gets its own key. AppConfig.load runs
        // first so that current is set.
        final String name = this.getClass().getName();
        AppConfig.load(getContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getSubtitle() {
        final String name = this.getClass().getName();
        AppConfig.load(getContext());
        return "current_category_key_" + name + "_" + AppConfig.guideId;
    }

    /**
     * Key written only by onPause and removed by isSearchEnabled.
     */
    private String getSelectionKey() {
        final String name = this.getClass().getName();
        AppConfig.load(getContext());
        return "current_selection_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getDescription() {
        final String name = this.getClass().getName();
        AppConfig.load(getContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public final String getName2() {
        final String name = this.getClass().getName();
        AppConfig.load(getContext());
        return "current_municipality_key_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public void setSheetOffset(final float sheetOffset) {
        this.sheetOffset = sheetOffset;
        // The new offset reaches the pages through getItemPosition, which hands sheetOffset to each
        // GuideSubjectFragment it is asked about.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean isBlocked() {
        // Blocked unless subjects are shown, the adapter exists, setup has finished, a location
        // fix has arrived, and the pager is idle.
        return !shouldShowSubjects() || adapter == null || !loaded ||
                location == null || pagerIdle;
    }

    @Override
    public final boolean isSearchEnabled() {
        // Removes this fragment's saved page, selection and subject, plus the browser POI key
        // built the same way. It then stops onPause from saving again and reports search as off.
        appData.removeKey(getDescription());
        appData.removeKey(getSelectionKey());
        appData.removeKey(getSubjectKey());
        final String name = this.getClass().getName();
        AppConfig.load(getContext());
        appData.removeKey("id_poi_key_of_br_" + name + "_" + AppConfig.guideId);
        saveSuppressed = true;
        return false;
    }

    /**
     * Forwards to the primary page. It does nothing before the adapter exists or before the pager
     * has made a page primary.
     */
    public final void selectSubject(final int subjectId) {
        if (adapter == null) {
            return;
        }
        final GuideSubjectFragment fragment = adapter.currentFragment;
        if (fragment == null) {
            return;
        }
        fragment.selectSubject(subjectId);
    }

    /**
     * Pages are built from the fixed subject list. currentFragment tracks the page most recently
     * passed to setPrimaryItem.
     */
    final class SubjectPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        /**
         * Holds the list passed to the constructor and may be null. getCount, getItem and
         * getSubject all treat null as empty.
         */
        final ArrayList<SubjectItem> subjects;
        GuideSubjectFragment currentFragment;

        public SubjectPagerAdapter(final FragmentManager fm, final ArrayList<SubjectItem> subjects) {
            super(fm);
            this.subjects = subjects;
        }

        @Override
        public final androidx.fragment.app.Fragment getItem(final int position) {
            // Positions past the end give null. getCount keeps the pager from asking for them.
            if (subjects == null || position >= subjects.size()) {
                return null;
            }

            return createSubjectFragment(subjects.get(position));
        }

        @Override
        public final void setPrimaryItem(final ViewGroup container, final int position,
                            final Object object) {
            // Records whichever page the pager makes primary, so currentFragment follows the
            // visible page for reloadData and selectSubject.
            if (currentFragment != object) {
                currentFragment = (GuideSubjectFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public final int getCount() {
            return subjects != null ? subjects.size() : 0;
        }

        @Override
        public final int getItemPosition(final Object object) {
            if (object instanceof GuideSubjectFragment) {
                final GuideSubjectFragment fragment = (GuideSubjectFragment) object;
                fragment.setSheetOffset(sheetOffset);
            }
            return super.getItemPosition(object);
        }

        SubjectItem getSubject(final int position) {
            // Returns null for a null or empty list and for an index at or past the end.
            return subjects == null || subjects.isEmpty() ||
                    position >= subjects.size() ? null : subjects.get(position);
        }
    }

    /**
     * Click handler for one label, holding the label's subject id and its index, which is also its
     * page index.
     */
    final class SubjectClickListener implements View.OnClickListener {
        private final int subjectId;
        private final int index;

        public SubjectClickListener(final int subjectId, final int index) {
            this.subjectId = subjectId;
            this.index = index;
        }

        @Override
        public final void onClick(final View v) {
            // Highlighting works as in onPageSelected: the label with a matching Subject tag gets
            // its color, the rest turn grey, and if none matches the first label is colored and
            // the row scrolls home.
            if (subjectId != -1 && !isActivityGone()) {
                final int itemCount = AirportGuideListFragment.this.subjectContainer.getChildCount();

                boolean found = false;
                for (int i = 0; i < itemCount;
                     i++) {
                    final View view =
                            AirportGuideListFragment.this.subjectContainer.getChildAt(i);
                    if (view instanceof TextView) {
                        final TextView tv = (TextView) view;
                        final boolean selected = (Integer) tv.getTag(R.string.Subject) ==
                                subjectId;
                        if (selected) {
                            found = true;
                        }
                        tv.setBackgroundColor(selected ?
                                (Integer) tv.getTag(R.string.hack_tag_sticky)
                                : androidx.core.content.ContextCompat.getColor(AirportGuideListFragment.this.getContext(),
                                R.color.ultraLightGreyColor));
                        if (selected) {
                            AirportGuideListFragment.this.subjectScroll.scrollTo(
                                    tv.getMeasuredWidth() * i,
                                    AirportGuideListFragment.this.subjectScroll.getScrollY());
                        }
                    }
                }
                if (!found && itemCount > 0) {
                    final TextView tv =
                            (TextView) AirportGuideListFragment.this.subjectContainer.getChildAt(
                                    0);
                    tv.setBackgroundColor((Integer) tv.getTag(R.string.hack_tag_sticky));
                    AirportGuideListFragment.this.subjectScroll.scrollTo(
                            0,
                            AirportGuideListFragment.this.subjectScroll.getScrollY());
                }
            }
            // Jumps without animation. If the page actually changes, onPageSelected also runs and
            // writes the page and subject keys itself.
            pager.setCurrentItem(index, false);
            appData.writeInt(AirportGuideListFragment.this.getSubjectKey(), subjectId);
        }
    }
}
