/*
 * Lets the user page through POI detail pages. initBilling builds the layout, reads the theme
 * colors and starts a background load. The loaded cursor feeds PoiPagerAdapter, one
 * PlaceDetailFragment per row, and the pager opens on the last saved page. Subclasses supply
 * getActivityClass, which namespaces the session keys, and getAccessToken, the CursorQuery run for
 * the list. The page listener saves the shown POI id and position to the session, toggles the
 * share buttons and records views off the UI thread, while scroll callbacks fade the banner and
 * button colors through updateHeaderAlpha. Clicks act on the fragment at the pager's current item,
 * and onDestroy releases the adapter and drops view references.
 */
package com.velbevik.view.poi;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.Trip;
import com.velbevik.share.EmailSharer;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.view.BaseFacebookActivity;
import com.velbevik.view.TextProvider;
import com.velbevik.view.adapter.FragmentCursorAdapter;
import com.velbevik.view.component.BackgroundTask;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.dialog.ContactOptionsDialog;
import com.velbevik.view.fragment.dialog2.PoiDetailUtils;
import com.velbevik.view.fragment.poi.detail.PlaceDetailFragment;
import com.velbevik.view.fragment.poi.detail.PoiPagerFragment;
import com.velbevik.view.fragment.transport.FragmentCallbacks;
import com.velbevik.view.guide.GuideActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Subclasses supply getActivityClass and getAccessToken; the session store, canShareLink and calls
 * such as shareWithFacebook and startLocationService come from the superclass chain.
 */
@Deprecated
public abstract class BaseBrowsePoiActivity extends BaseFacebookActivity implements android.view.View.OnClickListener, ScrollViewParallaxAnim.ScrollListener, FragmentCallbacks, ContactOptionsDialog.OptionSelectedListener, TextProvider {
    /**
     * Filled by resetPoiState from the last known location only while still null, and cleared in
     * onDestroy.
     */
    protected Location currentLocation;
    /**
     * -1 means not yet resolved, and resetPoiState then reads it from the session under
     * getSubjectKey; it is also part of the option, date and municipality keys.
     */
    protected int subjectId = -1;
    ViewPager pager;
    /**
     * Created only when the background load in initBilling delivers a cursor, so getPoiFragmentAt
     * throws before that and after onDestroy nulls it.
     */
    BaseBrowsePoiActivity.PoiPagerAdapter pagerAdapter;
    /**
     * Starts true, is set false after the first load, and afterwards follows the page listener;
     * shareByType acts only while it is true.
     */
    boolean isPageIdle = true;

    private View waitingView;
    private TextView postcardButton;
    private TextView backButton;
    private TextView shareFacebookButton;
    private TextView shareButton;
    private View bannerView;
    /**
     * Three state sets checked in order, the empty last one matching any state; each
     * ColorStateList built here pairs them by index with the pressed, light grey and normal text
     * colors.
     */
    int[][] colorStates = new int[][]{{16842919}, {-16842910}, new int[0]};
    private int topBarRed;
    private int topBarGreen;
    private int topBarBlue;
    private int shadowRed;
    private int shadowGreen;
    private int shadowBlue;
    private int bottomBarRed;
    private int bottomBarGreen;
    private int bottomBarBlue;
    private int pressedColor;
    private int ultraLightGreyColor;
    /**
     * Both are set to the page restored after loading; onPageScrolled compares the scrolled
     * position with initialPage and updates currentPage.
     */
    private int initialPage;
    private int currentPage;
    /**
     * Added to the pager only after the adapter exists, so its callbacks run with pagerAdapter
     * set.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Both branches apply the same rule: once the swipe is more than 5 percent toward the
            // next page, currentPage becomes position + 1, otherwise position. For example
            // position 3 with offset 0.2 gives 4, and with offset 0.03 gives 3.
            if (position == BaseBrowsePoiActivity.this.initialPage) {
                if ((double)positionOffset > 0.05D) {
                    int nextPage = position + 1;
                    if (nextPage != BaseBrowsePoiActivity.this.currentPage) {
                        BaseBrowsePoiActivity.this.currentPage = nextPage;
                    }
                } else if (position != BaseBrowsePoiActivity.this.currentPage) {
                    BaseBrowsePoiActivity.this.currentPage = position;
                }
            } else if ((double)positionOffset > 0.05D) {
                int nextPage = position + 1;
                if (nextPage != BaseBrowsePoiActivity.this.currentPage) {
                    BaseBrowsePoiActivity.this.currentPage = nextPage;
                }
            } else if (position != BaseBrowsePoiActivity.this.currentPage) {
                BaseBrowsePoiActivity.this.currentPage = position;
            }

        }

        @Override
        public final void onPageSelected(int position) {
            // The fragment may not be registered yet, and the buttons are null after onDestroy;
            // either case skips straight to the header update.
            PoiPagerFragment.PoiPageCallback page = BaseBrowsePoiActivity.this.getPoiFragmentAt(position);
            if (page != null && BaseBrowsePoiActivity.this.shareButton != null && BaseBrowsePoiActivity.this.shareFacebookButton != null) {
                Poi poi = page.getPoi();
                if (poi != null) {
                    Analytics.trackScreen("POI-SWIPE");
                    final int poiId = poi.id;
                    // The POI id is what the geofence subclass queries by, and the position saved
                    // under getDescription is what the next load restores with setCurrentItem.
                    BaseBrowsePoiActivity.this.session.writeInt(BaseBrowsePoiActivity.this.getPoiKey(), poiId);
                    BaseBrowsePoiActivity.this.session.writeInt(BaseBrowsePoiActivity.this.getDescription(), position);
                    BaseBrowsePoiActivity.this.session.writeInt(BaseBrowsePoiActivity.this.getCurrentSelectionKey(), position);
                    boolean shareable;
                    // Only POIs with a positive remoteId show the share buttons and prefetch share
                    // data. The Facebook button also needs canShareLink.
                    if (poi.mtripId > 0) {
                        shareable = true;
                    } else {
                        shareable = false;
                    }

                    BaseBrowsePoiActivity.this.shareButton.setVisibility(shareable ? View.VISIBLE : View.GONE);
                    BaseBrowsePoiActivity.this.shareFacebookButton.setVisibility(shareable && BaseBrowsePoiActivity.this.canShareLink ? View.VISIBLE : View.GONE);
                    // View tracking runs in a BackgroundTask off the UI thread, and any failure
                    // there is only logged.
                    if (poi.mtripId > 0) {
                        (new BackgroundTask() {
                            @Override
                            public final Object doInBackground() {
                                try {
                                    Poi.trackPoiView(SharePostDao.getInstance(BaseBrowsePoiActivity.this.getApplicationContext()), poiId, BaseBrowsePoiActivity.this);
                                } catch (Exception e) {
                                    AppUtils.logError(e, false);
                                }

                                return null;
                            }
                        }).execute(new Void[0]);
                    }
                }
            }

            // Re-applies the header fade after each selection, with negative values clamped to 0.
            BaseBrowsePoiActivity.this.updateHeaderAlpha(Math.max(0, BaseBrowsePoiActivity.this.pager.getVerticalScrollbarPosition()));
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            // True while the scroll state is dragging or settling, false at SCROLL_STATE_IDLE.
            BaseBrowsePoiActivity.this.isPageIdle = state != ViewPager.SCROLL_STATE_IDLE;
        }
    };

    protected abstract Class<?> getActivityClass();

    /**
     * Returns the query whose cursor fills the pager; each subclass decides which POIs it selects.
     */
    public abstract CursorQuery getAccessToken();

    /**
     * Sets up views and colors on the UI thread, then loads the POI cursor in a BackgroundTask and
     * fills the pager in its onPostExecute.
     */
    @Override
    public void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        Analytics.trackScreen("POI");
        this.setContentView(R.layout.guide_html_poi_pager_activity);
        this.bannerView = this.findViewById(R.id.bannerPoiViewFL);
        this.bannerView.setOnTouchListener(ConsumeTouchListener.INSTANCE);
        // The banner starts fully transparent; updateHeaderAlpha fades the top bar color in as the
        // content scrolls.
        this.bannerView.setBackgroundColor(0);
        int color = ContextCompat.getColor(this.getApplicationContext(), R.color.topBarBkgColor);
        // Shifts and masks the packed ARGB color into 8-bit channels, dropping its alpha, which
        // Color.argb supplies later. For 0xFF3366CC red is 0x33, green 0x66 and blue 0xCC.
        this.topBarRed = 255 & color >> 16;
        this.topBarGreen = 255 & color >> 8;
        this.topBarBlue = 255 & color >> 0;
        color = ContextCompat.getColor(this.getApplicationContext(), R.color.darkGreyColor_shadow);
        this.shadowRed = 255 & color >> 16;
        this.shadowGreen = 255 & color >> 8;
        this.shadowBlue = 255 & color >> 0;
        color = ContextCompat.getColor(this.getApplicationContext(), R.color.bottomBarTextIconColor);
        this.bottomBarRed = 255 & color >> 16;
        this.bottomBarGreen = 255 & color >> 8;
        this.bottomBarBlue = 255 & color >> 0;
        this.pressedColor = ContextCompat.getColor(this.getApplicationContext(), R.color.bottomBarTextIconColor_pressed);
        this.ultraLightGreyColor = ContextCompat.getColor(this.getApplicationContext(), R.color.ultraLightGreyColor);
        this.waitingView = this.findViewById(R.id.waitingV);
        // The waiting view stays visible until onPostExecute hides it, whether or not a cursor
        // arrived.
        if (this.waitingView != null) {
            this.waitingView.setVisibility(View.VISIBLE);
        }

        this.pager = (ViewPager)this.findViewById(R.id.pager);
        this.shareFacebookButton = (TextView)this.findViewById(R.id.shareFacebookBtn);
        // Starts hidden when canShareLink is false; onPageSelected re-evaluates it for each POI.
        this.shareFacebookButton.setVisibility(this.canShareLink ? View.VISIBLE : View.GONE);
        this.shareFacebookButton.setOnClickListener(this);
        this.shareButton = (TextView)this.findViewById(R.id.shareBtn2);
        this.shareButton.setOnClickListener(this);
        this.postcardButton = (TextView)this.findViewById(R.id.postcardBtn2);
        this.backButton = (TextView)this.findViewById(R.id.backBtn);
        this.backButton.setOnClickListener(new BrowsePoiClickListener(this));
        // 127 of 255 gives the half-transparent shadow behind each button before any scrolling.
        int alpha = Math.abs(127);
        int shadowColor = Color.argb(alpha, this.shadowRed, this.shadowGreen, this.shadowBlue);
        this.shareFacebookButton.setBackgroundColor(shadowColor);
        this.shareButton.setBackgroundColor(shadowColor);
        this.postcardButton.setBackgroundColor(shadowColor);
        this.backButton.setBackgroundColor(shadowColor);
        // -1 is opaque white as an ARGB int, used for the default state.
        ColorStateList textColors = new ColorStateList(this.colorStates, new int[]{this.pressedColor, this.ultraLightGreyColor, -1});
        this.shareFacebookButton.setTextColor(textColors);
        this.shareButton.setTextColor(textColors);
        this.postcardButton.setTextColor(textColors);
        this.backButton.setTextColor(textColors);
        this.postcardButton.setOnClickListener(this);
        (new BackgroundTask() {
            @Override
            public final void onPreExecute() {
                if (BaseBrowsePoiActivity.this.waitingView != null) {
                    BaseBrowsePoiActivity.this.waitingView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public final Object doInBackground() {
                return loadCursor();
            }

            private Cursor loadCursor() {
                BackgroundTask.class.getName();
                new Diagnostics();
                BackgroundTask.class.getName();
                new Diagnostics();

                try {
                    // Resolves currentLocation and subjectId first, since the option, date and
                    // municipality keys read below include subjectId.
                    BaseBrowsePoiActivity.this.resetPoiState();
                    Trip trip = Trip.getMainTripCached(SharePostDao.getInstance(BaseBrowsePoiActivity.this.getApplicationContext()));
                    // Each isFinishing check stops the load early when the activity is closing, so
                    // no query runs for a screen that will not show it.
                    if (BaseBrowsePoiActivity.this.isFinishing()) {
                        return null;
                    }

                    String option = BaseBrowsePoiActivity.this.session.getString(BaseBrowsePoiActivity.this.getOptionKey(), "");
                    Itinerary subject = SubjectItem.getSubjectConfig(SharePostDao.getInstance(BaseBrowsePoiActivity.this.getApplicationContext()), BaseBrowsePoiActivity.this.subjectId);
                    // An empty option is replaced by the default sort for the trip's dates and the
                    // subject's type. It is saved so later loads reuse it.
                    if (StringUtils.isEmpty(option)) {
                        option = GuideUtils.getSortField(trip.hasDates(), subject.getDefaultSort());
                        BaseBrowsePoiActivity.this.session.writeStringPref(BaseBrowsePoiActivity.this.getOptionKey(), option);
                    }

                    Date startDate;
                    Date endDate;
                    // Only the trip_dates and ac_date options, compared case-insensitively, filter
                    // by a date range; every other option passes null start and end dates.
                    if (!"trip_dates".equalsIgnoreCase(option) && !"ac_date".equalsIgnoreCase(option)) {
                        startDate = null;
                        endDate = null;
                    } else {
                        // -1 means no date was saved; GuideUtils.getDateRange combines the saved
                        // times with the trip to give the start and end.
                        long startTime = BaseBrowsePoiActivity.this.session.getLong(BaseBrowsePoiActivity.this.getStartDateKey(), -1L);
                        long endTime = BaseBrowsePoiActivity.this.session.getLong(BaseBrowsePoiActivity.this.getEndDateKey(), -1L);
                        subject.getDefaultSort();
                        Date[] range = GuideUtils.getDateRange(startTime, endTime, trip);
                        startDate = range[0];
                        endDate = range[1];
                    }

                    if (BaseBrowsePoiActivity.this.isFinishing()) {
                        return null;
                    }

                    // Passes the saved message, key tag and municipality values, read with
                    // defaults of empty string or -1, plus offset 0, the trip's current day, no
                    // location, and the resolved subject and option.
                    Cursor cursor = BaseBrowsePoiActivity.this.getAccessToken().query(StringUtils.splitToList(BaseBrowsePoiActivity.this.session.getString(BaseBrowsePoiActivity.this.getSubtitle(), ""), null), BaseBrowsePoiActivity.this.subjectId, option, startDate, endDate, SharePostDao.getInstance(BaseBrowsePoiActivity.this.getApplicationContext()), 0, BaseBrowsePoiActivity.this.session.getString(BaseBrowsePoiActivity.this.getMessageKey(), ""), trip.currentDay, (Location) null, BaseBrowsePoiActivity.this.session.readInt(BaseBrowsePoiActivity.this.getKeyTagKey(), -1), BaseBrowsePoiActivity.this.session.getString(BaseBrowsePoiActivity.this.getName2(), ""), subject, trip.primaryKey, false);
                    // A cursor obtained while the activity was finishing is closed here, because
                    // onPostExecute would never hand it to an adapter.
                    if (BaseBrowsePoiActivity.this.isFinishing()) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        return null;
                    }

                    return AppUtils.rewindCursor(cursor);
                } catch (Exception e) {
                    // Any failure is logged and yields null, which onPostExecute treats as no data
                    // and only hides the waiting view.
                    AppUtils.logError(e, false);
                    return null;
                }
            }

            @Override
            public final void onPostExecute(Object result) {
                Cursor cursor = (Cursor) result;
                getClass().getName();
                new Diagnostics();
                if (!BaseBrowsePoiActivity.this.isFinishing()) {
                    try {
                        if (cursor == null) {
                            if (BaseBrowsePoiActivity.this.waitingView != null) {
                                BaseBrowsePoiActivity.this.waitingView.setVisibility(View.GONE);
                            }

                            return;
                        }

                        // Restores the last page saved by onPageSelected, defaulting to the first.
                        int position = BaseBrowsePoiActivity.this.session.readInt(BaseBrowsePoiActivity.this.getDescription(), 0);
                        BaseBrowsePoiActivity activity = BaseBrowsePoiActivity.this;
                        FragmentManager fragmentManager = BaseBrowsePoiActivity.this.getSupportFragmentManager();
                        // The intent flag is handed to the adapter constructor.
                        boolean takeFirstDayNumber = BaseBrowsePoiActivity.this.getIntent().getBooleanExtra("takeFirstCurrentDayNumber", false);
                        activity.pagerAdapter = new BaseBrowsePoiActivity.PoiPagerAdapter(fragmentManager, cursor, takeFirstDayNumber);
                        BaseBrowsePoiActivity.this.pager.setAdapter(BaseBrowsePoiActivity.this.pagerAdapter);
                        // Jumps without animation so the restored page shows directly.
                        BaseBrowsePoiActivity.this.pager.setCurrentItem(position, false);
                        BaseBrowsePoiActivity.this.initialPage = position;
                        BaseBrowsePoiActivity.this.currentPage = position;
                        if (BaseBrowsePoiActivity.this.waitingView != null) {
                            BaseBrowsePoiActivity.this.waitingView.setVisibility(View.GONE);
                        }

                        BaseBrowsePoiActivity.this.isPageIdle = false;
                        BaseBrowsePoiActivity.this.startLocationService(3992, false);
                        // Removing before adding keeps a single registration if this runs more
                        // than once.
                        BaseBrowsePoiActivity.this.pager.removeOnPageChangeListener(BaseBrowsePoiActivity.this.pageChangeListener);
                        BaseBrowsePoiActivity.this.pager.addOnPageChangeListener(BaseBrowsePoiActivity.this.pageChangeListener);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                } else if (cursor != null) {
                    // When the activity finished during loading, the cursor is closed instead of
                    // being given to an adapter.
                    cursor.close();
                }

            }
        }).execute(new Void[0]);
    }

    /**
     * Acts on the fragment at the pager's current item; nothing happens once the activity is
     * finishing.
     */
    @Override
    public void onClick(View view) {
        try {
            if (this.isFinishing()) {
                return;
            }

            switch(view.getId()) {
                case R.id.postcardBtn2:
                    // Without a POI on the current page the postcard is not opened.
                    Poi postcardPoi = this.getCurrentPoiFragment().getPoi();
                    if (postcardPoi == null) {
                        return;
                    }

                    AppNavigator.openPostCard(postcardPoi.id, this, this.getIntent());
                    return;
                case R.id.shareBtn2:
                    final Poi sharedPoi = this.getCurrentPoiFragment().getPoi();
                    (new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected final Boolean doInBackground(Void... params) {
                            // Always false, so onPostExecute takes the email branch and the
                            // contact options dialog is not shown from this path.
                            return false;
                        }

                        @Override
                        protected final void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            // The POI was captured when the button was pressed; a null POI or a
                            // finishing activity means nothing is shared.
                            if (!BaseBrowsePoiActivity.this.isFinishing() && sharedPoi != null) {
                                if (result) {
                                    ContactOptionsDialog.showDialog(BaseBrowsePoiActivity.this.getSupportFragmentManager(), sharedPoi.id);
                                } else {
                                    BaseBrowsePoiActivity.this.getApplicationContext();
                                    // The email subject is the POI's city name, " | " and its
                                    // category. A null description is sent as a single space.
                                    EventTracker.logEvent("poi", "email", sharedPoi.mtripId);
                                    // EmailSharer then receives the mtripId, subject, description,
                                    // name and picture, in that order.
                                    AnalyticsTracker.trackEvent("poi", "share - email", sharedPoi.name, false, false, BaseBrowsePoiActivity.this.getApplicationContext());
                                    (new EmailSharer(BaseBrowsePoiActivity.this)).execute(new Object[]{sharedPoi.mtripId, CityQueries.getPoiCityName(SharePostDao.getInstance(BaseBrowsePoiActivity.this.getApplicationContext()), sharedPoi.id) + " | " + sharedPoi.categoryName, sharedPoi.description != null ? sharedPoi.description : " ", sharedPoi.name, sharedPoi.picture});
                                }
                            }

                        }
                    }).execute(new Void[0]);
                    return;
                case R.id.shareFacebookBtn:
                    this.getApplicationContext();
                    // Reads the current page's POI directly; any exception from that falls through
                    // to the handler below.
                    EventTracker.logEvent("poi", "facebook", this.getCurrentPoiFragment().getPoi().mtripId);
                    AnalyticsTracker.trackEvent("poi", "share - facebook", this.getCurrentPoiFragment().getPoi().name, false, false, this.getApplicationContext());
                    this.shareWithFacebook(302);
            }

        } catch (Exception e) {
            // Any exception in the click handlers is logged and the user is sent to GuideActivity.
            AppUtils.logError(e, false);
            AppNavigator.startActivity(this, GuideActivity.class, true);
        }
    }

    /**
     * Looks up the page at the pager's current index; like getPoiFragmentAt it synchronizes on the
     * activity instance.
     */
    private synchronized PoiPagerFragment.PoiPageCallback getCurrentPoiFragment() {
        return this.getPoiFragmentAt(this.pager.getCurrentItem());
    }

    /**
     * Casts the adapter's registered fragment for this position to the page callback; several
     * callers guard against a null result.
     */
    public final synchronized PoiPagerFragment.PoiPageCallback getPoiFragmentAt(int position) {
        return (PoiPagerFragment.PoiPageCallback)this.pagerAdapter.getRegisteredFragment(position);
    }

    /**
     * Cancelling the ask-to-open-in-Maps dialog opens the POI's map URL in the browser instead,
     * but only with a connection; other dialogs go to the superclass.
     */
    @Override
    public final void onDialogCancelled(int messageId, String tag, Object data) {
        if (messageId == R.string.Do_you_want_to_show_this_location_in_the_Maps_application__) {
            PoiPagerFragment.PoiPageCallback page = this.getCurrentPoiFragment();
            if (page == null) {
                return;
            }

            Poi poi = page.getPoi();
            if (this.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet) && poi != null) {
                AppNavigator.openUrlInBrowser(MapDao.buildMapUrl(poi), this);
            }
        } else {
            super.onDialogCancelled(messageId, tag, data);
        }

    }

    /**
     * Reopens the current guide after the superclass finishes its own handling.
     */
    @Override
    public final void onGuideFinished() {
        super.onGuideFinished();
        OfflineStorageUtils.openCurrentGuide(this);
    }

    /**
     * Forwards the share type to the current page's onPageSelected, only while isPageIdle is true
     * and the activity is not finishing.
     */
    @Override
    public final void shareByType(int type) {
        if (!this.isFinishing() && !this.isPageIdle) {
            PoiPagerFragment.PoiPageCallback page = this.getCurrentPoiFragment();
            if (page != null) {
                page.onPageSelected(type);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes start a route, to the end POI id stored in preferences.
        if (resultCode == RESULT_OK && (requestCode == 645 || requestCode == 923)) {
            MapDao.startRouteFromIntent(data, AppPreferences.getEndPoiId(this.getApplicationContext()), this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Releases the adapter and nulls the views and colorStates, so a late call to
     * updateHeaderAlpha finds nulls and does nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.pagerAdapter != null) {
            this.pagerAdapter.release();
            this.pagerAdapter = null;
        }

        if (this.pager != null) {
            // The adapter is also released through the pager's own reference.
            BaseBrowsePoiActivity.PoiPagerAdapter adapter = (BaseBrowsePoiActivity.PoiPagerAdapter)this.pager.getAdapter();
            if (adapter != null) {
                adapter.release();
            }
        }

        this.pager = null;
        this.pageChangeListener = null;
        this.currentLocation = null;
        this.waitingView = null;
        this.shareButton = null;
        this.backButton = null;
        this.shareFacebookButton = null;
        this.postcardButton = null;
        this.bannerView = null;
        this.colorStates = null;
    }

    /**
     * Each key method joins a fixed prefix, the class name from getActivityClass and
     * AppConfig.guideId, loaded first, so every subclass and guide keeps separate session state.
     */
    @Override
    public final String getSubjectKey() {
        String className = this.getActivityClass().getName();
        AppConfig.load(this.getApplicationContext());
        return "KY_CURRENT_SUBJECT_" + className + "_" + AppConfig.guideId;
    }

    public final String getMessageKey() {
        String className = this.getActivityClass().getName();
        AppConfig.load(this.getApplicationContext());
        return "mess_" + className + "_" + AppConfig.guideId;
    }

    /**
     * This key and the end date, option and municipality keys also include subjectId, so each
     * subject keeps its own sort and filter; subject 5 gives optComp_new_startdate_, the class
     * name, _5_ and then the guide id.
     */
    public final String getStartDateKey() {
        String className = this.getActivityClass().getName();
        int subject = this.subjectId;
        AppConfig.load(this.getApplicationContext());
        return "optComp_new_startdate_" + className + "_" + subject + "_" + AppConfig.guideId;
    }

    public final String getEndDateKey() {
        String className = this.getActivityClass().getName();
        int subject = this.subjectId;
        AppConfig.load(this.getApplicationContext());
        return "optComp_new_enddate_" + className + "_" + subject + "_" + AppConfig.guideId;
    }

    public final String getOptionKey() {
        String className = this.getActivityClass().getName();
        int subject = this.subjectId;
        AppConfig.load(this.getApplicationContext());
        return "optComp_new_" + className + "_" + subject + "_" + AppConfig.guideId;
    }

    public final String getCurrentSelectionKey() {
        String className = this.getActivityClass().getName();
        AppConfig.load(this.getApplicationContext());
        return "current_selection_" + className + "_" + AppConfig.guideId;
    }

    /**
     * Not final: the geofence subclass overrides it with its class name fixed.
     */
    public String getPoiKey() {
        String className = this.getActivityClass().getName();
        AppConfig.load(this.getApplicationContext());
        return "id_poi_key_of_br_" + className + "_" + AppConfig.guideId;
    }

    @Override
    public final String getDescription() {
        String className = this.getActivityClass().getName();
        AppConfig.load(this.getApplicationContext());
        return "CURRENT_POSITION_POI_" + className + "_" + AppConfig.guideId;
    }

    public final String getKeyTagKey() {
        String className = this.getActivityClass().getName();
        AppConfig.load(this.getApplicationContext());
        return "KY_KEY_TAG_" + className + "_" + AppConfig.guideId;
    }

    @Override
    public final String getName2() {
        String className = this.getActivityClass().getName();
        int subject = this.subjectId;
        AppConfig.load(this.getApplicationContext());
        return "current_municipality_key_" + className + "_" + subject + "_" + AppConfig.guideId;
    }

    /**
     * Forwards the scroll offset reported by the parallax scroll view.
     */
    @Override
    public final void onScrollChanged(int scrollY) {
        this.updateHeaderAlpha(scrollY);
    }

    // Fades the top bar in and the button backgrounds out as the content scrolls.
    private void updateHeaderAlpha(int scrollY) {
        // Returns early if any view or colorStates is null, as after onDestroy.
        if (!this.isFinishing() && this.shareButton != null && this.postcardButton != null && this.backButton != null && this.colorStates != null && this.bannerView != null && this.shareFacebookButton != null) {
            // The fade spans four times the postcard button's height. With a height of 50,
            // fadeDistance is 200; scrollY 100 gives bannerAlpha 127 and, since 100 reaches
            // halfDistance, fade 0, so the button backgrounds become clear.
            int fadeDistance = this.postcardButton.getHeight() * 4;
            int bannerAlpha = Math.max(0, Math.min(255, (int)((float)Math.min(scrollY, fadeDistance) / (float)fadeDistance * 255.0F)));
            // The scroll is floored at 60 before fade is computed, so even at scrollY 0 with
            // halfDistance 100, fade is 255 - 153 = 102 rather than 255.
            int clampedScroll = Math.max(scrollY, 60);
            int halfDistance = fadeDistance / 2;
            float limitedScroll = (float)Math.min(clampedScroll, halfDistance);
            float halfDistanceF = (float)halfDistance;
            int fade = 255 - (int)(limitedScroll / halfDistanceF * 255.0F);
            int shadowAlpha = Math.max(0, Math.min(127, fade));
            int textAlpha = Math.max(0, Math.min(255, fade));
            this.bannerView.setBackgroundColor(Color.argb(bannerAlpha, this.topBarRed, this.topBarGreen, this.topBarBlue));
            ColorStateList textColors;
            // While the banner is under half opacity, the text is white with alpha from fade,
            // never below 35. After that it takes the bottom bar color, whose alpha rises as the
            // remaining scroll shrinks, never below 30. In the example above, remaining is
            // min(max(100, 60), 100) = 100, so bottomAlpha is 0 and the floor of 30 applies.
            if (bannerAlpha < 127) {
                textColors = new ColorStateList(this.colorStates, new int[]{this.pressedColor, this.ultraLightGreyColor, Color.argb(Math.max(35, textAlpha), 255, 255, 255)});
            } else {
                int remaining = Math.min(Math.max(fadeDistance - scrollY, 60), halfDistance);
                int bottomAlpha = 255 - Math.max(0, Math.min(255, (int)((float)remaining / halfDistanceF * 255.0F)));
                textColors = new ColorStateList(this.colorStates, new int[]{this.pressedColor, this.ultraLightGreyColor, Color.argb(Math.max(30, bottomAlpha), this.bottomBarRed, this.bottomBarGreen, this.bottomBarBlue)});
            }

            this.shareFacebookButton.setTextColor(textColors);
            this.shareButton.setTextColor(textColors);
            this.postcardButton.setTextColor(textColors);
            this.backButton.setTextColor(textColors);
            int shadowColor = Color.argb(shadowAlpha, this.shadowRed, this.shadowGreen, this.shadowBlue);
            this.shareFacebookButton.setBackgroundColor(shadowColor);
            this.shareButton.setBackgroundColor(shadowColor);
            this.postcardButton.setBackgroundColor(shadowColor);
            this.backButton.setBackgroundColor(shadowColor);
        }

    }

    /**
     * Delegates to onBackNavigate, which is empty here and overridden by the geofence screen.
     */
    @Override
    public final void onPageRefresh() {
        this.onBackNavigate();
    }

    @Override
    public void onBackNavigate() {
    }

    @Override
    public final void onPageHidden() {
    }

    /**
     * Shares the current page's POI with the chosen option, and does nothing when no page or POI
     * is available.
     */
    @Override
    public final void onOptionSelected(int option) {
        PoiPagerFragment.PoiPageCallback page = this.getCurrentPoiFragment();
        Poi poi;
        if (page == null) {
            poi = null;
        } else {
            poi = page.getPoi();
        }

        if (poi != null) {
            PoiDetailUtils.sharePoi(this, null, poi, option);
        }
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    @Override
    public final boolean isFacebookAvailable() {
        return true;
    }

    /**
     * Called from the background load before the query is built; errors are only logged.
     */
    protected final void resetPoiState() {
        try {
            if (this.currentLocation == null) {
                this.currentLocation = LocationProvider.getInstance().getLastLocation();
            }

            if (this.subjectId == -1) {
                this.subjectId = this.session.readInt(this.getSubjectKey(), 0);
            }

            // Reached only when the session itself holds -1 for the subject, since the read above
            // defaults to 0; this screen's saved keys are then cleared and the user is sent to
            // GuideActivity.
            if (this.subjectId == -1) {
                AppPreferences preferences = this.session;
                String[] keys = new String[7];
                keys[0] = this.getSubjectKey();
                String className = this.getActivityClass().getName();
                AppConfig.load(this.getApplicationContext());
                // The search-open key is built inline with the same class-and-guide pattern as the
                // key methods.
                keys[1] = "is_search_open_" + className + "_" + AppConfig.guideId;
                keys[2] = this.getMessageKey();
                keys[3] = this.getSubjectKey();
                keys[4] = this.getDescription();
                keys[5] = this.getPoiKey();
                keys[6] = this.getCurrentSelectionKey();
                preferences.removeKeys(keys);
                AppNavigator.startActivity(this, GuideActivity.class, true);
            }

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Hides the waiting view when the screen stops, even if the load has not finished.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.waitingView != null) {
            this.waitingView.setVisibility(View.GONE);
        }

    }

    /**
     * Ignores its argument and opens the voyage screen.
     */
    @Override
    public final void onPageSelected(int requestCode) {
        AppNavigator.openVoyage(this, false);
    }

    /**
     * Builds one PlaceDetailFragment per cursor row through FragmentCursorAdapter.
     */
    static final class PoiPagerAdapter extends FragmentCursorAdapter {
        private final boolean takeFirstDayNumber;

        public PoiPagerAdapter(FragmentManager fragmentManager, Cursor cursor, boolean takeFirstDayNumber) {
            super(fragmentManager, cursor);
            this.takeFirstDayNumber = takeFirstDayNumber;
        }

        /**
         * Column 0 of the current row is taken as the POI id.
         */
        @Override
        public final Fragment createFragment(Cursor cursor) {
            int poiId = cursor.getInt(0);
            cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
            return PlaceDetailFragment.newInstance(poiId, -1, false);
        }
    }
}
