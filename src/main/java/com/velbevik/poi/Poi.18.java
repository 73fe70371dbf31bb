package com.velbevik.poi;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.mapsforge.a.a.a_2;

import com.velbevik.constants.CompareResult;
import com.velbevik.constants.RuleType;
import com.velbevik.database.Database;
import com.velbevik.tools.ErrorReporter;
import com.velbevik.tools.GeoUtils;
import com.velbevik.utils.DateUtils;

public class Poi extends a_2 {
    /**
     * Keyed by the exact Date instant, so two times on the same day are cached separately. Entries
     * are never removed.
     */
    private final HashMap<Date, DateFlag> resultCache = new HashMap<Date, DateFlag>();
    /**
     * Caches isOpenOn results per exact Date instant, and entries are never removed.
     */
    public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();
    public int mtripId;
    private ArrayList<Note> items;
    public int poiId;
    public String name;
    public int subjectId;
    public String phone;
    public String zip;
    public String email;
    public String description;
    public String street;
    public String houseNumber;
    public int categoryId;
    public String address;
    public boolean active;

    private DateFlag findOpening(final Date day, final Date end, final Database db) {
        try {
            // With no start day, the result is open and has no date.
            if (day == null) return new DateFlag(true, null);

            if (this.resultCache.containsKey(day))
                return this.resultCache.get(day);

            // When no rules load, the day counts as open only if no opening hours are recorded for
            // mtripId.
            if (this.loadRules(db, day, end).isEmpty()) {
                boolean flag = !Note.hasOpeningHours(db, this.mtripId);
                DateFlag result = new DateFlag(flag, day);
                this.resultCache.put(day, result);
                return result;
            }

            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.setTime(day);
            int dayOfWeek = dayCalendar.get(Calendar.DAY_OF_WEEK);

            // one slot per day between day and end
            boolean[] dayFlags = new boolean[(int) Math.ceil(DateUtils.daysBetween(day.getTime(), end.getTime()))];
            for (final Note model : this.items) {
                if (model.type == RuleType.ALL_YEAR) {
                    for (int i = 0; i < dayFlags.length; i++) {
                        switch (dayOfWeek) {
                            case Calendar.SUNDAY:
                                dayFlags[i] = dayFlags[i] || model.sunday == 1;
                                break;
                            case Calendar.MONDAY:
                                dayFlags[i] = dayFlags[i] || model.monday == 1;
                                break;
                            case Calendar.TUESDAY:
                                dayFlags[i] = dayFlags[i] || model.tuesday == 1;
                                break;
                            case Calendar.WEDNESDAY:
                                dayFlags[i] = dayFlags[i] || model.wednesday == 1;
                                break;
                            case Calendar.THURSDAY:
                                dayFlags[i] = dayFlags[i] || model.thursday == 1;
                                break;
                            case Calendar.FRIDAY:
                                dayFlags[i] = dayFlags[i] || model.friday == 1;
                                break;
                            case Calendar.SATURDAY:
                                dayFlags[i] = dayFlags[i] || model.saturday == 1;
                                break;
                        }
                    }
                } else if (model.type == RuleType.FOR_PERIOD) {
                    // clip the requested range to the rule's period
                    Date start = (day.compareTo(model.periodStart) == CompareResult.NSOrderedAscending.value
                           ? DateUtils.startOfDay(model.periodStart)
                           : day);
                    Date finish = end.compareTo(model.periodEnd) == CompareResult.NSOrderedDescending.value
                           ? DateUtils.endOfDay(model.periodEnd)
                           : end;

                    // startIndex is the number of days from day to the clipped start. endIndex is
                    // the number of days trimmed off the end of the range.
                    int startIndex = (int) Math.ceil(DateUtils.daysBetween(day.getTime(), start.getTime()));
                    int endIndex = (int) Math.ceil(DateUtils.daysBetween(finish.getTime(), end.getTime()));

                    // Fills the slots from startIndex up to, but not including, dayFlags.length -
                    // endIndex. For example, with ten slots, startIndex 3 and endIndex 2, slots 3
                    // through 7 are filled. A rule whose open flag is not 1 never sets a slot.
                    while (startIndex >= 0 && endIndex >= 0 && startIndex < dayFlags.length - endIndex && dayFlags.length - endIndex > 0) {
                        boolean f = model.open == 1;
                        switch (dayOfWeek) {
                            case Calendar.SUNDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.sunday == 1 && f;
                                break;
                            case Calendar.MONDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.monday == 1 && f;
                                break;
                            case Calendar.TUESDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.tuesday == 1 && f;
                                break;
                            case Calendar.WEDNESDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.wednesday == 1 && f;
                                break;
                            case Calendar.THURSDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.thursday == 1 && f;
                                break;
                            case Calendar.FRIDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.friday == 1 && f;
                                break;
                            case Calendar.SATURDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.saturday == 1 && f;
                                break;
                        }
                        startIndex++;
                    }
                } else if (model.type == RuleType.ON_DATE) {
                    int i = (int) DateUtils.daysBetween(day.getTime(), model.date.getTime());
                    if (i >= 0 && i < dayFlags.length)
                        dayFlags[i] = model.open == 1;
                }
            }
            int m = 0;
            for (final boolean flag : dayFlags) {
                if (flag) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(day);
                    if (m > 0)
                        c.add(Calendar.DATE, m);
                    // Returns the first open slot as a date offset from day. For example, if slot
                    // 2 is the first true slot, the result is day plus 2 days.
                    return new DateFlag(true, c.getTime());
                }
                m++;
            }
        } catch (Exception e) {
             ErrorReporter.logError(e, false);
             // Any failure is reported as open, with no date.
             return new DateFlag(true, null);
        }
        // No day in the range was found open.
        return new DateFlag(false, null);
    }

    private ArrayList<Note> loadRules(final Database db, final Date start, final Date end) {
        // Rules are fetched only while the list is empty. Once filled, the same list is returned
        // whatever start and end are passed.
        if (this.items.isEmpty())
            this.items = Note.loadForPeriod(db, this.mtripId, start, end);
        return this.items;
    }

    public final String toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("iphone_poi_id", this.address);
            json.put("subject_id", this.subjectId);
            json.put("category_id", this.categoryId);
            json.put("latitude", this.getLatitude());
            json.put("longitude", this.getLongitude());
            json.put("name", this.name);
            json.put("description", this.description);
            json.put("phone", this.phone);
            json.put("zip", this.zip);
            json.put("street", this.street);
            json.put("email", this.email);
            json.put("house_no", this.houseNumber);

            return json.toString();
        } catch (Exception e) {
             ErrorReporter.logError(e, false);
        }
        // Returns null when building the JSON fails.
        return null;
    }

    public final double distanceTo(final Poi dest) {
        return GeoUtils.distance(this.getLatitude(), this.getLongitude(), dest.getLatitude(), dest.getLongitude());
    }

    public final double distanceTo(a_2 dest) {
        // A null destination gives a distance of 0.
        return dest == null ? 0 : GeoUtils.distance(this.getLatitude(), this.getLongitude(), dest.getLatitude(), dest.getLongitude());
    }

    public final boolean isOpenOn(final Date date, final Database db) {
        if (this.dateFlags.containsKey(date))
            return this.dateFlags.get(date);
        if (this.loadRules(db, date, date).isEmpty()) {
            boolean flag = !Note.hasOpeningHours(db, this.mtripId);
            this.dateFlags.put(date, flag);
            return flag;
        }
        boolean result = false;
        // stays true while no rule marks the place as open
        boolean noRules = true;
        // The calendar is reused below for rule dates, so the day, weekday and month of the
        // requested date are read before the loop.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int month = calendar.get(Calendar.MONTH);

        for (Note model : this.items) {
            if (model.type == RuleType.ON_DATE) {
                if (model.date == null) continue;
                calendar.setTime(model.date);
                int d = calendar.get(Calendar.DAY_OF_MONTH);
                int m = calendar.get(Calendar.MONTH);
                // Dated rules match on day and month only, so the year of model.date has no
                // effect.
                if (day == d && month == m) {
                    if (model.open == 0) {
                        // A closed rule only counts as closed all day when all four hour and
                        // minute fields are zero. A closed rule with any hours set is ignored
                        // here.
                        if (model.openMinute == 0 && model.openHour == 0 && model.closeMinute == 0 && model.closeHour == 0) {
                            this.dateFlags.put(date, false);
                            return false;
                        }
                    } else if (model.open == 1) {
                        this.dateFlags.put(date, true);
                        return true;
                    }
                }
                if (model.open == 1)
                    noRules = false;
            } else if (model.type == RuleType.ALL_YEAR) {
                boolean flag2 = false;
                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        flag2 = model.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        flag2 = model.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        flag2 = model.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        flag2 = model.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        flag2 = model.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        flag2 = model.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        flag2 = model.saturday == 1;
                        break;
                }

                // An open match only sets result and the loop goes on, so a later all-day closed
                // rule still wins. A dated open match returns at once instead.
                if (flag2) {
                    if (model.open == 1) {
                        result = true;
                    } else if (model.open == 0 && model.openMinute == 0 && model.openHour == 0 && model.closeMinute == 0 && model.closeHour == 0) {
                        this.dateFlags.put(date, false);
                        return false;
                    }
                }
                if (model.open == 1)
                    noRules = false;
            } else if (model.type == RuleType.FOR_PERIOD) {
                boolean flag2 = false;
                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        flag2 = model.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        flag2 = model.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        flag2 = model.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        flag2 = model.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        flag2 = model.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        flag2 = model.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        flag2 = model.saturday == 1;
                        break;
                }

                // whether the date falls within the rule's period, compared by month and day
                boolean flag3 = false;
                if (model.periodStart != null && model.periodEnd != null) {
                    calendar.setTime(model.periodStart);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                    calendar.setTime(model.periodEnd);
                    int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int endMonth = calendar.get(Calendar.MONTH);
                    boolean flag4 = model.periodEnd.compareTo(model.periodStart) != CompareResult.NSOrderedAscending.value;
                    flag3 = flag4
                            ? !(month <= startMonth && (month != startMonth || day < startDay)
                                    || month >= endMonth && (month != endMonth || day > endDay))
                            : !(month >= startMonth && (month != startMonth || day > startDay)
                                    && month <= endMonth && (month != endMonth || day < endDay));
                    // For a period whose end does not compare before its start, a miss on the
                    // month-and-day bounds is retried on the full dates, which include the year
                    // and exclude both ends. For example, with a period of 10 Mar to 20 Apr, 20
                    // Apr matches on month and day but 21 Apr does not.
                    if (flag4 && !flag3) flag3 = date.after(model.periodStart) && date.before(model.periodEnd);
                } else if (model.periodStart == null) {
                    if (model.periodEnd != null) {
                        calendar.setTime(model.periodEnd);
                        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int endMonth = calendar.get(Calendar.MONTH);
                         flag3 = month < endMonth || (month == endMonth && day <= endDay);
                    } else {
                         flag3 = true;
                    }
                } else {
                    calendar.setTime(model.periodStart);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                     flag3 = month > startMonth || (month == startMonth && day >= startDay);
                }

                if (flag2 && flag3) {
                    if (model.open == 1) {
                        result = true;
                    } else if (model.open == 0 && model.openMinute == 0 && model.openHour == 0 && model.closeMinute == 0 && model.closeHour == 0) {
                        this.dateFlags.put(date, false);
                        return false;
                    }
                }
                if (model.open == 1)
                    noRules = false;
            }
        }

        // If no rule anywhere is marked open, the date counts as open whatever else matched.
        if (noRules) {
            this.dateFlags.put(date, true);
            return true;
        }

        this.dateFlags.put(date, result);
        return result;
    }

    /**
     * Pairs an open flag with the day it applies to. The date is null when there is no start day
     * or an error occurred.
     */
    public static final class DateFlag {
        final boolean flag;
        final Date date;

        public DateFlag(final boolean flag, final Date date) {
            this.flag = flag;
            this.date = date;
        }
    }
}
