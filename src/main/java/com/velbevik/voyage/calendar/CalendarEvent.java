/*
 * Models one phone calendar event, or a day header row, for display; equality and hash depend only
 * on eventId and calendarId.
 */
package com.velbevik.voyage.calendar;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.Calendar;

public final class CalendarEvent
{
    public final int eventId;
    private final int calendarId;

    public boolean selected = false;
    /**
     * Set for day header rows, whose eventId is a negated cursor position.
     */
    public boolean header = false;

    public String eventType = "activity"; // $NON-NLS-1$

    public String title;
    public String timeZone;
    String endTimeZone;
    public String location;
    public String description;

    public long start;
    public long end;
    boolean allDay;
    int color;
    private String duration;

    /**
     * Constructeur.
     */
    public CalendarEvent(int eventId, int calendarId)
    {
        this.eventId = eventId;
        this.calendarId = calendarId;
    }

    /**
     * Only derives end when it is below 1: for start S and a duration parsed as 5400 seconds, end
     * becomes S + 5,400,000 ms, and a parse of zero or less falls back to one hour. The string is
     * stored either way, a parse failure is logged with end left as it was, and this is returned
     * for chaining.
     */
    public CalendarEvent setDuration(String dateDuration)
    {
        if (end < 1 && !StringUtils.isEmpty(dateDuration))
        {
            try
            {
                final Calendar endDate = Calendar.getInstance();
                endDate.setTimeInMillis(start);

                int seconds = (int) DurationParser.parseSeconds(dateDuration);
                if (seconds <= 0)
                    seconds = 3600; // 1 heure par défaut

                endDate.add(Calendar.SECOND, seconds);
                end = endDate.getTimeInMillis();
            }
            catch (Exception e)
            {
                AppUtils.logError(e, false);
            }
        }

        duration = dateDuration;
        return this;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CalendarEvent)
        {
            CalendarEvent event = (CalendarEvent) obj;
            return event.eventId == eventId && event.calendarId == calendarId;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return 31 * eventId + calendarId;
    }

    public boolean hasLocation()
    {
        return !StringUtils.isEmpty(location);
    }
}
