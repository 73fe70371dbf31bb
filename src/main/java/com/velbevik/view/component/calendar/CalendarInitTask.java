package com.velbevik.view.component.calendar;

import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.viewpager.widget.ViewPager;

/**
 * Once the days of a {@link TripDateFragment} are loaded, puts it and the day pager on the same
 * day (a zero-based page).
 */
public final class CalendarInitTask extends AsyncTask<Void, Void, Boolean> {

    /** How long the days may take to load. */
    private static final long TIMEOUT_MS = 10000;

    private final TripDateFragment calendar;
    private final ViewPager pager;
    private final int page;

    public CalendarInitTask(TripDateFragment calendar, ViewPager pager, int page) {
        this.calendar = calendar;
        this.pager = pager;
        this.page = page;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        long end = SystemClock.uptimeMillis() + TIMEOUT_MS;
        while (calendar != null && !calendar.isInflated() && SystemClock.uptimeMillis() < end && !isCancelled()) {
            SystemClock.sleep(50);
        }
        return calendar != null && calendar.isInflated();
    }

    @Override
    protected void onPostExecute(Boolean ready) {
        if (pager != null && pager.getAdapter() != null && page >= 0 && page < pager.getAdapter().getCount()) {
            pager.setCurrentItem(page, false);
        }
        if (ready && calendar.isAdded() && calendar.selector != null && calendar.selector.wheel != null) {
            calendar.selector.wheel.setCurrentIndex(page);
        }
    }
}
