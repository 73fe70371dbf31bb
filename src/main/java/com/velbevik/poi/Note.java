/*
 * Reads a POI's opening-hours rules from ZOPERATIONHOURS into Note objects and answers two yes/no
 * lookups: whether the POI has any rule, and whether it has a visit on a given day of the main
 * trip. loadForPeriod builds its WHERE clause from optional day bounds, then maps each row's range
 * type and state onto ruleType and status. compareTo orders the loaded notes by rule type and then
 * by first date. Each database method catches any Throwable, logs it, closes its cursor in finally
 * and returns false or the notes read so far.
 */
package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.model.RuleType;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppUtils;
import java.util.ArrayList;
import java.util.Date;

/**
 * One opening-hours rule of a POI, read from a ZOPERATIONHOURS row. Hours are -1 when the row has
 * none; status is 1 for an open rule and 0 for a closed one.
 */
public class Note implements Comparable<Note> {

    /**
     * Null when the range type is none of all_year, on_date or for_period (for example "custom" or
     * "text"); compareTo puts such notes before all others.
     */
    public RuleType ruleType;
    public String rangeType;
    public int status;
    /**
     * date holds ZONDATE; startDate and endDate hold ZSTARTDATE and ZENDDATE; all three are built
     * from epoch milliseconds.
     */
    public Date date;
    public Date startDate;
    public Date endDate;
    public int startHour = -1;
    public int startMinute;
    public int endHour = -1;
    public int endMinute;
    public int monday;
    public int tuesday;
    public int wednesday;
    public int thursday;
    public int friday;
    public int saturday;
    public int sunday;
    public String text;

    /**
     * Column order is fixed, because loadForPeriod reads every value by index 0 to 16; adding or
     * moving a column means shifting those indexes.
     */
    private static final String COLUMNS = "ZRANGETYPE, ZSTATE, ZONDATE, ZSTARTDATE, ZENDDATE, ZSTARTHOUR, ZSTARTMINUTE,"
            + " ZENDHOUR, ZENDMINUTE, ZMONDAY, ZTUESDAY, ZWEDNESDAY, ZTHURSDAY, ZFRIDAY, ZSATURDAY, ZSUNDAY, ZTEXT";

    public boolean isCustomRule() {
        return "custom".equalsIgnoreCase(rangeType);
    }

    public boolean isTextRule() {
        return "text".equalsIgnoreCase(rangeType);
    }

    @Override
    public int compareTo(Note other) {
        // Rule types are compared by enum ordinal, and a null type counts as -1, so it sorts
        // first; ties are broken by the on-date date, or by the start date when there is none.
        int byType = Integer.compare(ruleType == null ? -1 : ruleType.ordinal(), other.ruleType == null ? -1 : other.ruleType.ordinal());
        if (byType != 0) {
            return byType;
        }
        Date mine = date != null ? date : startDate;
        Date theirs = other.date != null ? other.date : other.startDate;
        // An undated note sorts first: null against null gives 0, null against a date gives -1, a
        // date against null gives 1.
        if (mine == null || theirs == null) {
            return mine == null ? (theirs == null ? 0 : -1) : 1;
        }
        return mine.compareTo(theirs);
    }

    /**
     * Whether the POI (ZPOI.Z_PK) has a visit in the main trip, in any period, on the trip day that
     * holds the date. No date, no main trip or a date outside the trip gives false. The caller is
     * the list asking for its check marks.
     */
    public static boolean hasNoteOn(Date date, Database db, int poiId, Object caller) {
        if (date == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            Trip trip = Trip.getMain(db);
            if (trip == null || trip.getStartMillis() < 1) {
                return false;
            }
            // Day numbers are 1-based: the whole days between the two midnights, rounded, plus 1;
            // a trip starting on 3 March and a date of 5 March give round(2) + 1 = 3.
            int dayNumber = (int) Math.round(TimeUtils.daysBetween(TimeUtils.startOfDay(trip.getStartMillis()),
                    TimeUtils.startOfDay(date.getTime()))) + 1;
            // A date before the trip start gives 0 or less, and one after the last day gives more
            // than getDays(); both fall outside the trip.
            if (dayNumber < 1 || dayNumber > trip.getDays()) {
                return false;
            }
            String id = String.valueOf(poiId);
            // A visit may refer to the POI by its mtrip id, share id or local id, each looked up
            // from the POI's Z_PK row, so the same id is bound to all three placeholders; zero or
            // empty ids are skipped so that unset ids never match each other.
            cursor = db.rawQuery("SELECT 1 FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=? AND ("
                            + " (ZPOI>0 AND ZPOI=(SELECT ZIDMTRIP FROM ZPOI WHERE Z_PK=?))"
                            + " OR (ZPOIIDSHARE>0 AND ZPOIIDSHARE=(SELECT ZIDSHARE FROM ZPOI WHERE Z_PK=?))"
                            + " OR (ifnull(ZPOIIDLOCAL,'')!='' AND ZPOIIDLOCAL=(SELECT ZIDLOCAL FROM ZPOI WHERE Z_PK=?))) LIMIT 1",
                    new String[]{String.valueOf(trip.primaryKey), String.valueOf(dayNumber), id, id, id});
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /** True when any opening-hours rule is stored for the POI with this mtrip id. */
    public static boolean hasRules(Database db, int poiId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT 1 FROM ZOPERATIONHOURS WHERE ZPOI=? LIMIT 1", new String[]{String.valueOf(poiId)});
            return cursor != null && cursor.moveToFirst();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return false;
    }

    /**
     * The rules of a POI that touch the given days: all-year rules, periods overlapping the range and
     * dated rules inside it, by whole days. A null start or end leaves that side open.
     */
    public static ArrayList<Note> loadForPeriod(Database db, int poiId, Date start, Date end) {
        ArrayList<Note> notes = new ArrayList<>();
        String where = " WHERE ZPOI=?";
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(poiId));
        // The end bound is the last millisecond of the end day, so a rule starting at any time
        // that day still matches; an end of 10 May 15:30 becomes 10 May 23:59:59.999.
        if (end != null) {
            where += " AND (ZSTARTDATE IS NULL OR ZSTARTDATE<=?) AND (ZONDATE IS NULL OR ZONDATE<=?)";
            long endOfDay = TimeUtils.startOfDay(end).getTime() + 24L * 3600 * 1000 - 1;
            args.add(String.valueOf(endOfDay));
            args.add(String.valueOf(endOfDay));
        }
        // The start bound is midnight of the start day, so a period ending earlier that day still
        // counts; with both bounds, an on-date rule must fall between them, and null columns pass
        // each test, which keeps all-year rules.
        if (start != null) {
            where += " AND (ZENDDATE IS NULL OR ZENDDATE>=?) AND (ZONDATE IS NULL OR ZONDATE>=?)";
            args.add(String.valueOf(TimeUtils.startOfDay(start).getTime()));
            args.add(String.valueOf(TimeUtils.startOfDay(start).getTime()));
        }
        Cursor c = null;
        try {
            // Arguments were appended in placeholder order (poiId, the two end values, then the
            // two start values), so the clauses must keep being added in that order.
            c = db.rawQuery("SELECT " + COLUMNS + " FROM ZOPERATIONHOURS" + where + " ORDER BY Z_PK", args.toArray(new String[0]));
            while (c != null && c.moveToNext()) {
                Note note = new Note();
                note.rangeType = c.getString(0);
                note.ruleType = "all_year".equalsIgnoreCase(note.rangeType) ? RuleType.ALL_YEAR
                        : "on_date".equalsIgnoreCase(note.rangeType) ? RuleType.ON_DATE
                        : "for_period".equalsIgnoreCase(note.rangeType) ? RuleType.FOR_PERIOD : null;
                // Any state other than "close", including null, counts as open (1).
                note.status = "close".equalsIgnoreCase(c.getString(1)) ? 0 : 1;
                note.date = c.isNull(2) ? null : new Date(c.getLong(2));
                note.startDate = c.isNull(3) ? null : new Date(c.getLong(3));
                note.endDate = c.isNull(4) ? null : new Date(c.getLong(4));
                note.startHour = c.isNull(5) ? -1 : c.getInt(5);
                note.startMinute = c.getInt(6);
                note.endHour = c.isNull(7) ? -1 : c.getInt(7);
                note.endMinute = c.getInt(8);
                note.monday = c.getInt(9);
                note.tuesday = c.getInt(10);
                note.wednesday = c.getInt(11);
                note.thursday = c.getInt(12);
                note.friday = c.getInt(13);
                note.saturday = c.getInt(14);
                note.sunday = c.getInt(15);
                note.text = c.getString(16);
                notes.add(note);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return notes;
    }
}
