/*
 * Reads one calendar's events through the Android calendar provider, keeping those whose start
 * falls within an inclusive millisecond range and that are not marked deleted, and returns them as
 * a cursor sorted by start time.
 */
package com.velbevik.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/**
 * The events of one phone calendar that start within a time range, in start order.
 */
public final class CalendarEventDao {

    /**
     * DURATION is fetched alongside DTEND because recurring events in the calendar provider store
     * a duration rather than an end time.
     */
    private static final String[] COLUMNS = {
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.EVENT_END_TIMEZONE,
            CalendarContract.Events.EVENT_COLOR,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.DURATION};

    public static Cursor queryEvents(int calendarId, long startMillis, long endMillis, Context context) {
        // Only DTSTART is bounded, with both ends inclusive, so an event that began before
        // startMillis and is still running is not returned; the caller must close the cursor.
        return context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, COLUMNS,
                CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.DTSTART + ">=? AND "
                        + CalendarContract.Events.DTSTART + "<=? AND " + CalendarContract.Events.DELETED + "=0",
                new String[]{String.valueOf(calendarId), String.valueOf(startMillis), String.valueOf(endMillis)},
                CalendarContract.Events.DTSTART + " ASC");
    }
}
