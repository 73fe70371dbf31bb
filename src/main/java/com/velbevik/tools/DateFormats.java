package com.velbevik.tools;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the server data and of the journal.
 */
public final class DateFormats {

    /** Dates and times in the server's JSON, e.g. 2019-05-03T14:30:00.000Z. */
    private static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** Shared parser of the server dates used by the JSON deserializers. */
    public static final SimpleDateFormat serverDateFormat = createUtcFormat();

    private static final SimpleDateFormat sharedServerFormat = new SimpleDateFormat(SERVER_PATTERN, Locale.US);

    private DateFormats() {
    }

    /** The one shared server format: a time zone set on it holds for every later caller. */
    public static SimpleDateFormat getServerDateFormat() {
        return sharedServerFormat;
    }

    /** A new server format in the device's time zone. */
    public static SimpleDateFormat createFormat() {
        return new SimpleDateFormat(SERVER_PATTERN, Locale.US);
    }

    /** A new server format reading and writing GMT. */
    public static SimpleDateFormat createUtcFormat() {
        final SimpleDateFormat format = createFormat();
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /** A new day format, e.g. 2019-05-03: the journal's day column and date-only server values. */
    public static SimpleDateFormat getDayFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /** A new date and time format, e.g. 2019-05-03 14:30:00, of journal entry times. */
    public static SimpleDateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }
}
