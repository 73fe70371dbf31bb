package com.velbevik.time;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Day arithmetic in the device's time zone.
 */
public final class TimeUtils {

    private static final double DAY_MILLIS = 86400000.0;

    private TimeUtils() {
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /** Now as a date whose local reading is the current GMT wall-clock time. */
    public static Date getGmtDate() {
        final long now = System.currentTimeMillis();
        return new Date(now - TimeZone.getDefault().getOffset(now));
    }

    /** A local time moved to the UTC wall-clock form the server and the stored dates use. */
    public static Date toUtc(long millis) {
        return new Date(millis + TimeZone.getDefault().getOffset(millis));
    }

    public static Date toUtc(Date date) {
        return toUtc(date.getTime());
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    /** Epoch seconds to milliseconds. */
    public static long toMillis(int seconds) {
        return seconds * 1000L;
    }

    /** Sets the calendar to midnight of its day and returns it. */
    public static Calendar startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Date startOfDay(Date date) {
        return new Date(startOfDay(date.getTime()));
    }

    public static long startOfDay(long millis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return startOfDay(calendar).getTimeInMillis();
    }

    /** Last millisecond of the date's day (23:59:59.999). */
    public static Date endOfDay(Date date) {
        return new Date(endOfDay(date.getTime()));
    }

    public static long endOfDay(long millis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /** Days from start to end, with fractions: 36 hours give 1.5; negative when end comes first. */
    public static double daysBetween(long start, long end) {
        return (end - start) / DAY_MILLIS;
    }

    public static double daysBetween(Date start, Date end) {
        return daysBetween(start.getTime(), end.getTime());
    }

    /** Negative, 0 or positive as the day of a falls before, on or after the day of b. */
    public static int compareDays(long a, long b) {
        return Long.compare(startOfDay(a), startOfDay(b));
    }

    public static long hoursBetween(long start, long end) {
        return (end - start) / 3600000L;
    }

    public static long secondsBetween(long start, long end) {
        return (end - start) / 1000L;
    }

    /** True when date lies between start and end, both included. */
    public static boolean isBetween(Date start, Date end, Date date) {
        return !date.before(start) && !date.after(end);
    }

    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && startOfDay(a.getTime()) == startOfDay(b.getTime());
    }

    public static boolean areOnTheSameYear(Calendar a, Calendar b) {
        return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }
}
