/*
 * Reads a calendar's events between two dates from a cursor and turns them into a flat list in
 * which a header row comes before each new day's first event. The cursor comes from
 * CalendarEventDao, is walked once and is closed in every case. Errors are logged and the list
 * built so far is returned, so a null cursor yields an empty list.
 */
package com.velbevik.voyage.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.velbevik.guides.R;
import com.velbevik.provider.CalendarEventDao;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;

public final class CalendarEventLoader
{
    /**
     * Charge les événements d'un calendrier du téléphone, précédés d'un en-tête par jour.
     * 
     * @param calendarId Identifiant du calendrier source.
     * @param startDateMs Borne minimale de date.
     * @param endDateMs Borne maximale de date.
     * @param context Contexte de l'application.
     * @return La liste des événements chargés.
     */
    public static ArrayList<CalendarEvent> loadEvents(int calendarId, long startDateMs, long endDateMs, Context context)
    {
        final ArrayList<CalendarEvent> events = new ArrayList<>();

        Cursor c = null;
        try 
        {
            c = CalendarEventDao.queryEvents(calendarId, startDateMs, endDateMs, context);
            // Holds the start-of-day millis that already have a header; grouping follows the
            // cursor's row order, so a day whose rows reappear after another day's rows gets no
            // second header.
            ArrayList<Long> headers = new ArrayList<>(); // Jours déjà traités
            DateFormat format = AppUtils.getDateFormat(context);

            while (null != c && c.moveToNext()) 
            {
                final long startTime = c.getLong(c.getColumnIndex(CalendarContract.Events.DTSTART));
                final long dayStart = TimeUtils.startOfDay(startTime);

                // Ajoute un en-tête de jour si nécessaire.
                if (!headers.contains(dayStart))
                {
                    headers.add(dayStart);
                    // The negated row position gives each header its own id within one load, for
                    // example rows 0 and 3 opening two days give ids 0 and -3.
                    CalendarEvent header = new CalendarEvent(-c.getPosition(), calendarId);
                    header.title = format.format(Long.valueOf(dayStart));
                    header.header = true;
                    events.add(header);
                }

                CalendarEvent event = new CalendarEvent (
                        c.getInt(c.getColumnIndex(CalendarContract.Events._ID)),
                        c.getInt(c.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));

                // An empty or missing title is replaced by the localized New_event text.
                event.title = StringUtils.defaultIfEmpty(
                    c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)), 
                    context.getString(R.string.New_event));

                event.timeZone = c.getString(c.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE));
                event.endTimeZone = c.getString(c.getColumnIndex(CalendarContract.Events.EVENT_END_TIMEZONE));
                event.color = c.getInt(c.getColumnIndex(CalendarContract.Events.EVENT_COLOR));
                event.location = c.getString(c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
                event.description = c.getString(c.getColumnIndex(CalendarContract.Events.DESCRIPTION));

                event.start = startTime;
                event.end = c.getLong(c.getColumnIndex(CalendarContract.Events.DTEND));
                // Only the value 1 counts as all-day.
                event.allDay = c.getInt(c.getColumnIndex(CalendarContract.Events.ALL_DAY)) == 1;
                // Must come after start and end are set, since setDuration reads both to decide
                // whether to compute end from the DURATION column.
                event.setDuration(c.getString(c.getColumnIndex(CalendarContract.Events.DURATION)));

                events.add(event);
            }
        }
        catch (Exception e)
        {
            AppUtils.logError(e, false);
        }
        finally 
        {
            AppUtils.closeCursor(c);
        }
        return events;
    }
}
