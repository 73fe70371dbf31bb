/*
 * Loads the labels for a date picker off the main thread, then builds the two linked columns that
 * show them. In the background it reads the main trip and produces a list of day names and a list
 * of day numbers. As it goes, it fills the selector's dates and start index. Back on the UI thread
 * it hides the picker when there are fewer than two entries. Otherwise it builds the number column
 * first, then the name wheel around it, and only then marks the selector loaded and notifies the
 * listener.
 */
package com.velbevik.view.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.Database;
import com.velbevik.time.TimeUtils;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.column.ScrollableColumn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class DateLoadTask extends AsyncTask<Void, Void, ArrayList<String>[]> {

    final DateSelector dateSelector;
    final Context context;
    final boolean useMain;
    final Database database;
    final View rootView;
    final View previousBtn;
    final View nextBtn;
    final TextView dayNumberTV;
    /**
     * Read by both columns to choose their text colors.
     */
    final boolean highlight;
    final TextView dateTV;
    /**
     * May be null; the wheel and onPostExecute check it before each call.
     */
    final DateSelector.DateSelectionListener listener;

    DateLoadTask(DateSelector dateSelector, Context context, boolean useMain, Database database, View rootView, View previousBtn, View nextBtn, TextView dayNumberTV, boolean highlight, TextView dateTV, DateSelector.DateSelectionListener listener) {
        this.dateSelector = dateSelector;
        this.context = context;
        this.useMain = useMain;
        this.database = database;
        this.rootView = rootView;
        this.previousBtn = previousBtn;
        this.nextBtn = nextBtn;
        this.dayNumberTV = dayNumberTV;
        this.highlight = highlight;
        this.dateTV = dateTV;
        this.listener = listener;
    }

    @Override
    protected ArrayList<String>[] doInBackground(Void[] params) {
        return loadDateLabels();
    }

    @Override
    protected void onPostExecute(ArrayList<String>[] arrayLists) {
        super.onPostExecute(arrayLists);
        // Runs on the UI thread after loading. When the root view is gone or its activity is
        // finishing, all view work is skipped, loaded stays false and wheel stays null.
        if (rootView == null || rootView.getContext() == null || (rootView.getContext() instanceof Activity && ((Activity) rootView.getContext()).isFinishing())) {
            // The view has no context or the activity is finishing.
            return;
        }
        // Empty lists from a failed format setup or a failed load also end here, as do trips of a
        // single day.
        if (arrayLists == null || arrayLists[0] == null || arrayLists[0].size() < 2) {
            // Hide the selector when there are fewer than two dates
            rootView.setVisibility(View.GONE);
            return;
        }
        // The number column must exist before the wheel, which keeps it on its own index. Both
        // columns start from the index set during loading.
        ScrollableColumn dayNumber = new DefaultDateStyle(this, arrayLists[1], previousBtn, nextBtn, dateSelector.selectedIndex, dayNumberTV);
        dateSelector.wheel = new DateWheel(this, arrayLists[0], previousBtn, nextBtn, dateSelector.selectedIndex, dateTV, dayNumber);
        // Set only after the wheel is built, so index changes made while it is being constructed
        // are not forwarded to the number column or the listener.
        dateSelector.loaded = true;
        if (listener != null) {
            listener.onLoaded();
        }
    }

    private ArrayList<String>[] loadDateLabels() {

        // Generate the day and number labels
        ArrayList<String> dayNames = new ArrayList<>();
        ArrayList<String> dayNumbers = new ArrayList<>();

        // Twist to ensure days are displayed in the locale language.
        SimpleDateFormat df = null;
        SimpleDateFormat shortDateFormat = null;
        try {
            // The formats use the app's chosen locale, not the device default.
            Locale locale = AppPreferences.getLocale(context);
            shortDateFormat = new SimpleDateFormat("dd", locale);
            df = new SimpleDateFormat("EEE", locale);
        } catch (Exception e) {
            // Date labels are skipped when the formats cannot be created
        }

        // Use a calendar to generate the date
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Trip mainTrip;
            if (useMain) {
                mainTrip = Trip.getMain(database);
            } else {
                mainTrip = Trip.getMainTripCached(database);
            }

            // Template trips have no real dates, so the labels are a repeated day word with a
            // 1-based number, and dates stays untouched.
            if (mainTrip.isTemplate) {

                // The date is displayed as Day + number
                double duration = StringUtils.toDouble(mainTrip.duration);

                // Process the labels
                for (int i = 0; i < duration; i++) {
                    // Duration is a double, so a fractional value rounds the count up: 2.5 runs i
                    // = 0, 1, 2 and gives three labels.
                    dayNames.add(context.getString(R.string.Day));
                    dayNumbers.add(" " + (i + 1));

                    // Process the current day
                    if (i == mainTrip.currentDay) {
                        // currentDay is treated as 1-based: currentDay 3 gives index 2.
                        dateSelector.selectedIndex = i - 1;
                    }
                }

                // Process the last index
                if (duration == mainTrip.currentDay) {
                    // The loop stops at duration - 1, so a currentDay equal to the duration never
                    // matches inside it. For example, duration 5 with currentDay 5 gives index 4.
                    dateSelector.selectedIndex = (int) (duration - 1);
                }

            } else {
                long startMillis = mainTrip.getStartMillis();
                double duration;
                // A start time below 1 means the trip has no start date.
                if (startMillis < 1) {
                    // Without a start date, show three days starting tomorrow
                    duration = 3.0;
                    Calendar dateCalendar = TimeUtils.startOfDay(Calendar.getInstance());
                    dateCalendar.add(Calendar.DATE, 1);
                    calendar.setTimeInMillis(dateCalendar.getTimeInMillis());
                } else {
                    duration = mainTrip.getDays();
                    calendar.setTimeInMillis(startMillis);
                }
                // Each step records the calendar's date and then moves it forward by one day.
                for (int i = 0; i < duration; i++) {

                    // Add a new date
                    dateSelector.dates.add(calendar.getTime());
                    calendar.add(Calendar.DATE, 1);

                    // Process the current day
                    if (i == mainTrip.currentDay) {
                        dateSelector.selectedIndex = i - 1;
                    }
                }

                // Process the last index
                if (duration == mainTrip.currentDay) {
                    dateSelector.selectedIndex = (int) (duration - 1);
                }

                // If the dates could be formatted, display the dates as labels
                if (df != null && shortDateFormat != null) {
                    for(Date d : dateSelector.dates) {
                        dayNames.add(df.format(d));
                        dayNumbers.add(shortDateFormat.format(d));
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged, and any labels added so far are still returned.
            AppUtils.logError(e, false);
        }
        // Index 0 holds the day names and index 1 the day numbers; onPostExecute relies on this
        // order.
        return new ArrayList[] {dayNames, dayNumbers};
    }
}
