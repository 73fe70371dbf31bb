/*
 * Shows the main trip one day per page in a swipeable pager, with a weekday and day-of-month
 * header, a map icon, and controls to reorder the trip or jump to a day. initBilling loads the
 * trip from SharePostDao and builds the pager; DayPagerAdapter reads the shared itinerary field
 * for its page count. When a swipe settles, the chosen day is saved and the trip is reloaded in
 * the background, which then refreshes the header. Reordering either runs right away from a known
 * location or first requests a fix that arrives in onLocationResult. Static helpers take the
 * activity as an argument and act on it.
 */
package com.velbevik.view.trip;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.planner.schedule.ScheduleBuilder;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.trip.DayFragment;
import com.velbevik.view.fragment.trip.TripController;
import com.velbevik.view.map.TripMapSwitchActivity;
import com.velbevik.view.trip.dialog.SwitchDayDialog;
import com.velbevik.view.trip.dialog.SwitchOrderDialog;
import com.velbevik.view.trip.dialog.TripSwitchContract;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TripActivitySwitchActivity extends BaseLocationActivity implements TripSwitchContract.Listener, TripController {

    /**
     * Shared by the adapter, getTrip and the header; replaced only by a successful reload or
     * reloadTrip, and cleared in onDestroy.
     */
    public Trip itinerary;
    /**
     * Set by startReorder from the provider's last fix or by onLocationResult, then read on the
     * background thread of submitOrder.
     */
    public Location lastLocation;
    /**
     * Posted to the UI thread in every branch of onLocationResult where the reorder does not go
     * ahead.
     */
    private final Runnable refreshTask = new SwitchActivityRunnable(this);
    private ViewPager viewPager;
    private TextView dateView;
    private TextView dayNumberView;
    /**
     * Both formatters stay null until initBilling; if creating them throws, they stay null and
     * updateDateLabels does nothing.
     */
    private SimpleDateFormat dayNameFormat = null;
    private SimpleDateFormat dayNumberFormat = null;
    private View mapIconView;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        int lastScrolledPage = -1;
        // Zero-based page index, turned into a one-based day only once scrolling stops.
        int selectedPage = 0;

        @Override
        public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            if (lastScrolledPage == position || lastScrolledPage == -1) {
                lastScrolledPage = -1;
            } else {
                lastScrolledPage = position;
            }
        }

        @Override
        public final void onPageSelected(final int position) {
            selectedPage = position;
        }

        @Override
        public final void onPageScrollStateChanged(final int state) {
            // persist the selected day once scrolling has settled
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Pages are zero-based and days one-based, so settling on page 2 stores day 3.
                itinerary.currentDay = this.selectedPage + 1;
                // The chosen day is written to storage under the trip's primary key and share id,
                // so it outlives this screen.
                Trip.setCurrentDay(SharePostDao.getInstance(getApplicationContext()), itinerary.currentDay, itinerary.primaryKey, itinerary.shareId);
                // The reload runs in the background and refreshes the header only after the stored
                // trip is read back.
                reloadItinerary(true);
            }
        }
    };

    @Override
    public final void onDialogConfirmed(final int requestCode, final String answer, final Object data) {
        super.onDialogConfirmed(requestCode, answer, data);
        // Answer of the day-picker dialog; a blank answer becomes -1, which onDaySelected clamps
        // to the first page (-1 - 1 = -2, max with 0 gives 0).
        if (requestCode == 1048) {
            onDaySelected(StringUtils.isBlank(answer) ? -1 : Integer.valueOf(answer));

        } else if (requestCode == 1049) {
            // Rebuilds the pager and reloads the trip in the background without touching the
            // header.
            this.refreshPager(false, false);
        }
    }

    @Override
    public final void initBilling(final Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);

        Analytics.trackScreen("Switch itinerary");
        AnalyticsTracker.trackPage("Itinerary/List", true, false, this.getApplicationContext());

        itinerary = Trip.getMain(SharePostDao.getInstance(getApplicationContext()));

        setContentView(R.layout.trip_activity_switch_activity);

        // Clears the shared map database cache before the layout is built.
        org.mapsforge.map.reader.MapDatabaseCache.getInstance().clear(true);

        mapIconView = findViewById(R.id.mapIcon1);

        // Also handles a trip that failed to load: the icon stays hidden when there is no trip.
        mapIconView.setVisibility(itinerary != null && itinerary.hasVisitInCd ? View.VISIBLE : View.GONE);

        mapIconView.setOnClickListener(new MapIconClickListener(this));

        try {
            // Two-digit day of month and short weekday name, both in the app's chosen locale.
            this.dayNumberFormat = new SimpleDateFormat("dd", AppPreferences.getLocale(this.getApplicationContext()));
            this.dayNameFormat = new SimpleDateFormat("EEE", AppPreferences.getLocale(this.getApplicationContext()));
        } catch (final Exception e) {
            // Could not initialize formatters
        }

        dateView = (TextView) findViewById(R.id.dateTV);
        dayNumberView = (TextView) findViewById(R.id.dayNumberTV);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setPageMargin(10);
        viewPager.setPageMarginDrawable(R.drawable.bkg_row_items);

        // On first build the trip is already in memory, so the header is set at once with no
        // background reload.
        this.refreshPager(true, true);

        // Removing first makes sure the listener is never registered twice.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);

        findViewById(R.id.orderReorderLL).setOnClickListener(new SwitchActivityClickListener(this));
        findViewById(R.id.switchDayLL).setOnClickListener(new SwitchDayClickListener(this));

        // currentDay is one-based, so day 1 opens page 0.
        viewPager.setCurrentItem(itinerary.currentDay - 1);
    }

    /**
     * Replacing the adapter drops every day fragment, since getItemPosition reports each page as
     * gone. With keepPage the header is refreshed only on start; without it the trip is reloaded
     * in the background and isStartCase decides whether the header is refreshed too.
     */
    private void refreshPager(final boolean keepPage, final boolean isStartCase) {
        final int current = viewPager.getCurrentItem();
        viewPager.setAdapter(new DayPagerAdapter(getSupportFragmentManager()));
        // setAdapter resets the pager, so the page index read before it is restored here.
        viewPager.setCurrentItem(current);

        if (keepPage) {
            if (isStartCase) {
                updateDateLabels();
            }

        } else {
            this.reloadItinerary(isStartCase);
        }
    }

    final void showReorderProgress() {
        // The wait dialog stays up until submitOrder finishes or dismissProgress closes it.
        AppNavigator.showListDialog(this.getSupportFragmentManager(), this.getString(R.string.Cancel), this.getString(R.string.Please_wait_while_we_re_order_your_trip_itinerary), R.string.Please_wait_while_we_re_order_your_trip_itinerary);
    }

    final void submitOrder() {
        // The background step rebuilds the trip's schedule from lastLocation. With no location it
        // skips the rebuild but still returns true, so the dialog is always dismissed.
        new AsyncTask() {

            @Override
            protected final Object doInBackground(final Object... arg0) {
                if (lastLocation != null) {
                    // Building the ScheduleBuilder is the whole reorder; the object is not kept.
                    new ScheduleBuilder(getApplicationContext(), Trip.getMain(SharePostDao.getInstance(getApplicationContext())), SharePostDao.getInstance(getApplicationContext()), new org.mapsforge.core.GeoPoint(lastLocation));
                }

                return true;
            }

            @Override
            protected final void onPostExecute(final Object result) {
                super.onPostExecute((Boolean) result);

                // Skips UI work when the activity is closing, since its fragment manager must not
                // be used then.
                if (!isFinishing()) {
                    getApplicationContext();
                    new EventBuilder().put("item_category", "itinerary").put("action", "order");
                    AnalyticsTracker.trackEvent("Itinerary", "Order", "", true, false, TripActivitySwitchActivity.this.getApplicationContext());
                    MessageDialog.dismissLoading(getSupportFragmentManager());
                    // refreshPager(false, false) rebuilds the pages and reloads the trip.
                    onRefreshRequested(); // the day pages show the new order
                }
            }

        }.execute();
    }

    /**
     * Reads the main trip on a background thread. On success it swaps in the new trip and updates
     * the map icon, and it refreshes the header only when justDate is set. A failed load yields
     * null and leaves the current trip in place.
     */
    public final void reloadItinerary(final boolean justDate) {
        new AsyncTask() {

            @Override
            protected final Object doInBackground(final Object... arg0) {
                return loadItinerary();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                final Trip baseItinerary = (Trip) result;
                super.onPostExecute(baseItinerary);

                if (baseItinerary != null && !isFinishing()) {
                    itinerary = baseItinerary;

                    if (mapIconView != null) {
                        mapIconView.setVisibility(itinerary.hasVisitInCd ? View.VISIBLE : View.GONE);
                    }

                    if (justDate) {
                        updateDateLabels();
                    }
                }
            }

            // Load errors are logged and turned into null instead of crashing the task.
            private Trip loadItinerary() {
                Trip baseItinerary = null;
                try {
                    baseItinerary = Trip.loadMain(SharePostDao.getInstance(getApplicationContext()), false);
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                }
                return baseItinerary;
            }

        }.execute();
    }

    private void updateDateLabels() {
        // All four are needed; if any is missing, or the trip has no current date, the header
        // keeps its old text.
        if (dayNumberFormat != null && dayNameFormat != null && dateView != null && dayNumberView != null) {

            if (itinerary != null) {
                final Date tripDate = itinerary.getCurrentDate();

                if (tripDate == null) {
                    return;
                }

                dateView.setText(dayNameFormat.format(tripDate));
                dayNumberView.setText(dayNumberFormat.format(tripDate));
            }
        }
    }

    @Override
    public final void onLocationResult(final int requestCode, final int buttonId, final Location location) {
        // Only results requested by the reorder control are handled. An accepted location is
        // stored and the reorder runs. A null location shows a GPS error. Every other outcome,
        // thrown exceptions included, runs refreshTask.
        if (R.id.orderReorderLL == buttonId) {
            try {
                if (checkArrival(location, SharePostDao.getInstance(getApplicationContext()), true)) {
                    lastLocation = location;
                    submitOrder();

                } else if (location == null) {
                    showGpsError(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
                    runOnUiThread(refreshTask);

                } else {
                    runOnUiThread(refreshTask);
                }

            } catch (final Exception e) {
                runOnUiThread(refreshTask);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops views and data after teardown; the async callbacks check isFinishing before
        // touching them.
        lastLocation = null;
        itinerary = null;
        viewPager = null;
        dateView = null;
        dayNumberView = null;
        dayNumberFormat = null;
        dayNameFormat = null;
        mapIconView = null;
    }

    @Override
    public final void onRefreshRequested() {
        this.refreshPager(false, false);
    }

    @Override
    public final void onItineraryReload() {
        this.reloadItinerary(false);
    }

    @Override
    public final void onItemRemoved() {
        this.reloadItinerary(true);
        GuideUtils.showShortToastRes(this, R.string.Removed_from_your_itinerary);
    }

    @Override
    public final void onDaySelected(final int day) {
        // A fresh adapter makes the page count match the current trip before the page is chosen.
        viewPager.setAdapter(new DayPagerAdapter(getSupportFragmentManager()));

        if (viewPager.getAdapter() != null) {
            // Day 5 opens index 4, and day 0 or -1 opens index 0; ViewPager itself caps an index
            // past the last page.
            viewPager.setCurrentItem(Math.max(0, Math.min(day - 1, viewPager.getAdapter().getCount())));
        }

        this.reloadItinerary(true);
    }

    // The day pages' trip host (TripController): this screen has no edit mode and saves nothing.
    @Override
    public final void setEditMode(final boolean isEditMode) {
    }

    @Override
    public final void refresh() {
        this.refreshPager(false, false);
    }

    @Override
    public final void onSaved() {
    }

    @Override
    public final void reloadTrip() {
        // Unlike reloadItinerary, this reads the trip on the calling thread and keeps even a null
        // result.
        itinerary = Trip.loadMain(SharePostDao.getInstance(getApplicationContext()), false);
    }

    @Override
    public final Trip getTrip() {
        return itinerary;
    }

    @Override
    public final boolean isAdmin() {
        // This screen never grants admin rights to the day pages.
        return false;
    }

    @Override
    public final void onBackNavigate() {
        // Back goes to the regular trip screen instead of the previous one.
        AppNavigator.startActivity(TripActivitySwitchActivity.this, TripActivity.class, true);
    }

    static void dismissProgress(final TripActivitySwitchActivity activity) {
        if (!activity.isFinishing()) {
            MessageDialog.dismissLoading(activity.getSupportFragmentManager());
        }
    }

    static void openMapSwitch(final TripActivitySwitchActivity activity) {
        AppNavigator.startActivity(activity, TripMapSwitchActivity.class, true);
    }

    // Reorders right away with a known location, otherwise asks for one first
    static void startReorder(final TripActivitySwitchActivity activity) {
        // In restricted mode no location is used, and the order dialog is shown instead.
        if (!AppSettings.getInstance(activity.getApplicationContext()).restrictedMode) {
            if (activity.lastLocation == null) {
                activity.lastLocation = LocationProvider.getInstance().getLastLocation();
            }
            final Location location = activity.lastLocation;
            // With a usable fix the progress dialog is shown and the reorder starts at once.
            if (location != null && activity.checkArrival(location, SharePostDao.getInstance(activity.getApplicationContext()), false)) {
                activity.showReorderProgress();
                activity.submitOrder();
                return;
            }
            // Otherwise a fix is requested under the reorder control's id, so onLocationResult can
            // tell it apart, with the progress dialog already up.
            activity.showReorderProgress();
            activity.startLocationService(R.id.orderReorderLL, true);
            return;
        }
        SwitchOrderDialog.showDialog(activity.getSupportFragmentManager());
    }

    static void showDayPicker(final TripActivitySwitchActivity activity) {
        SwitchDayDialog.showDialog(activity.getSupportFragmentManager());
    }

    @Override
    public final String getScreenName() {
        return "Trip order";
    }

    /**
     * One DayFragment per trip day; getDays is narrowed to int, and a missing trip gives no pages.
     */
    public final class DayPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public DayPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            if (itinerary != null) {
                return (int) itinerary.getDays();
            }
            return 0;
        }

        @Override
        public final Fragment getItem(final int position) {

            final DayFragment f = new DayFragment();
            final Bundle args = new Bundle();
            // The fragment receives its zero-based page index under "num".
            args.putInt("num", position);
            f.setArguments(args);

            return f;
        }

        // POSITION_NONE: pages are always recreated
        @Override
        public final int getItemPosition(final Object object) {
            return -2;
        }

    }

}
