/*
 * Holds a phone calendar's id, name, time zone and color as read by CalendarLoader.
 */
package com.velbevik.voyage.calendar;

public final class CalendarInfo
{
    public final int calendarId;
    public String name;
    String timeZone;
    public int color;

    public CalendarInfo(int calendarId)
    {
        this.calendarId = calendarId;
    }
}
