/*
 * Lists the phone's calendars by walking the cursor from CalendarDao once and copying id, name,
 * time zone and color into one CalendarInfo per row.
 */
package com.velbevik.voyage.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.velbevik.provider.CalendarDao;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

public final class CalendarLoader
{
    /**
     * Charge les calendriers du téléphone.
     * 
     * @param context Contexte de l'application.
     * @return La liste des Calendriers trouvés.
     */
    public static ArrayList<CalendarInfo> loadCalendars(Context context)
    {
        final ArrayList<CalendarInfo> calendars = new ArrayList<>();

        Cursor c = null;
        try 
        {
            c = CalendarDao.queryCalendars(context);
            // A null cursor skips the loop and returns an empty list.
            while (null != c && c.moveToNext()) 
            {
                final int id = c.getInt(c.getColumnIndex(CalendarContract.Calendars._ID));
                CalendarInfo calendar = new CalendarInfo(id);
                calendar.name = c.getString(c.getColumnIndex(CalendarContract.Calendars.NAME));
                calendar.timeZone = c.getString(c.getColumnIndex(CalendarContract.Calendars.CALENDAR_TIME_ZONE));
                calendar.color = c.getInt(c.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));

                calendars.add(calendar);
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the calendars read before it are still returned; the
            // finally block closes the cursor either way.
            AppUtils.logError(e, false);
        }
        finally 
        {
            AppUtils.closeCursor(c);
        }
        return calendars;
    }
}
