package com.velbevik.voyage.calendar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the RFC 2445 durations of the calendar provider ("P3600S", "PT1H30M", "P1D", "P2W").
 */
final class DurationParser {

    private static final Pattern DURATION = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?(?:(\\d+)S)?");

    /** The duration in seconds, or 0 when the text is not a duration. */
    static long parseSeconds(String duration) {
        Matcher m = DURATION.matcher(duration.trim().toUpperCase());
        if (!m.matches()) {
            return 0;
        }
        long seconds = part(m, 2) * 7 * 86400 + part(m, 3) * 86400 + part(m, 4) * 3600 + part(m, 5) * 60 + part(m, 6) + part(m, 7);
        return "-".equals(m.group(1)) ? -seconds : seconds;
    }

    private static long part(Matcher m, int group) {
        return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
    }
}
