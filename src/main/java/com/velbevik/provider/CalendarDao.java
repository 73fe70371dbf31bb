/*
 * Lists the device's calendars through the Android calendar provider as a cursor of id, name, time
 * zone and color, sorted by name.
 */
package com.velbevik.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/**
 * The phone's calendars, read from the calendar provider.
 */
public final class CalendarDao {

    private static final String[] COLUMNS = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,
            CalendarContract.Calendars.CALENDAR_COLOR};

    public static Cursor queryCalendars(Context context) {
        // The caller owns and must close the returned cursor, which can be null.
        return context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, COLUMNS, null, null,
                CalendarContract.Calendars.NAME + " ASC");
    }
}
