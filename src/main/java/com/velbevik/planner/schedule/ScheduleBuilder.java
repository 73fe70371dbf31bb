/*
 * Replans the visits stored for a trip, one day at a time, all inside the constructor. For each
 * day it reads the visits into a DayPlan whose budget comes from the intensity preference. It
 * deletes the visits whose Poi isCompatible with the user id, lets the plan arrange and optimize,
 * and writes those visits back in plan order. If an exception interrupts a day, visits that were
 * deleted but not yet rewritten are restored. The static stopped flag is cleared when a builder
 * starts; when set from elsewhere, it ends the work between days and between written visits.
 */
package com.velbevik.planner.schedule;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.model.DayPeriod;
import com.velbevik.poi.DayPlan;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public final class ScheduleBuilder {

    /**
     * Shared by every instance. Volatile, so a write from another thread is seen between steps.
     */
    public static volatile boolean stopped = false;

    public ScheduleBuilder(Context context, Trip trip, Database database, org.mapsforge.core.GeoPoint startLocation) {

        stopped = false;

        int userId = AppPreferences.getUserId(database.context);

        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        // The current instant in milliseconds. The GMT zone only affects Calendar fields, not this
        // value.
        long current = Calendar.getInstance(timeZone).getTime().getTime();

        int startPosition = 1;
        // When compareDays puts current after startDate but not after endDate, planning starts at
        // today's position. For example, daysBetween of 2 gives position 3, so earlier days are
        // left as they are.
        if (TimeUtils.compareDays(current, trip.startDate) > 0 && TimeUtils.compareDays(current, trip.endDate) <= 0) {
            startPosition = (int) (TimeUtils.daysBetween(trip.startDate, current) + 1);
        }

        double currentPosition = trip.getDays();

        // A stored value of 0 limits planning to trip.currentDay alone.
        if (AppPreferences.readIntPref(context, "U_ORDER_RE_ORDER", 1) == 0) {
            new StringBuilder().append(trip.currentDay).append("_");
            startPosition = trip.currentDay;
            currentPosition = trip.currentDay;
        }

        int lastDayPeriods = 0;
        int firstDayPeriods = 0;

        // the first and last day may only be partly planned, depending on the trip's start and end hour
        Calendar c = Calendar.getInstance(timeZone);

        c.setTimeInMillis(trip.startDate);
        // Hours are read in GMT. A start at hour 0 counts as a full first day and any later hour
        // as a partial one; the end date below follows the same rule.
        if(c.get(Calendar.HOUR_OF_DAY) > 0) {
            firstDayPeriods = 0;
        } else {
            firstDayPeriods = 1;
        }
        c.setTimeInMillis(trip.endDate);
        if(c.get(Calendar.HOUR_OF_DAY) > 0) {
            lastDayPeriods = 0;
        } else {
            lastDayPeriods = 1;
        }
        // Daily time budget is the preference times 1000 minus 700; for example, the default 1.0
        // gives 300 and 1.5 gives 800.
        float intensityF = AppPreferences.getFloatPref(context, "U_DO_INTENSITY",1.0f) * 1000 - 700;
        int morningPeriodType = DayPeriod.MORNING.value;
        int afternoonPeriodType = DayPeriod.AFTERNOON.value;

        Calendar dayDate = Calendar.getInstance(timeZone);

        for (int position = startPosition; !stopped && position <= currentPosition; position++) {

            Cursor cursor = null;
            // Records the poi id, day and period of each visit deleted this day, so the catch
            // block can restore them.
            ArrayList<int[]> removedVisits = new ArrayList<int[]>();

            try {

                cursor = TripVisits.getVisitsForDayRange(position, morningPeriodType, afternoonPeriodType, database);
                long date = trip.getStartMillis();
                // dayDate is reset to the trip start each day before the offset is added,
                // otherwise the offsets would accumulate.
                dayDate.setTimeInMillis(date);

                if(!stopped) {

                    double maxTotalTime = intensityF;
                    DayPeriod period = DayPeriod.ALL;
                    // A partial first or last day gets half the budget (150 with the default) and
                    // only its afternoon or morning. When position 1 is also the last day, the
                    // afternoon is chosen.
                    if((position == 1 && firstDayPeriods == 0) || (position == trip.getDays() && lastDayPeriods == 0)) {
                        maxTotalTime = intensityF / 2;
                        if(position == 1) {
                            period = DayPeriod.AFTERNOON;
                        } else {
                            period = DayPeriod.MORNING;
                        }
                    }

                    dayDate.add(Calendar.DAY_OF_MONTH, position - 1);

                    DayPlan dayPlan = new DayPlan(startLocation, position, maxTotalTime, dayDate.getTime(), period);

                    if (cursor != null) {

                        int columnPERIOD = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
                        int columnCATEGORY = cursor.getColumnIndex("ZCATEGORY_ZNAME");
                        int columnID = cursor.getColumnIndex("_id");
                        int columnLAT = cursor.getColumnIndex("ZA_ZLATITUDE");
                        int columnLON = cursor.getColumnIndex("ZA_ZLONGITUDE");
                        int columnTIME = cursor.getColumnIndex("ZA_ZDURATION");
                        int columnVISITDAY = cursor.getColumnIndex("ZVISIT_ZDAYNUMBER");
                        int columnVISITPERIOD = cursor.getColumnIndex("ZVISIT_ZPERIODTYPE");
                        int columnVISITCREATOR = cursor.getColumnIndex("ZVISIT_ZCREATORID");

                        while (cursor.moveToNext()) {
                            Poi poi = new Poi();
                            poi.id = cursor.getInt(columnID);
                            poi.setLatitude(cursor.getDouble(columnLAT));
                            poi.setLongitude(cursor.getDouble(columnLON));
                            poi.categoryName = cursor.getString(columnCATEGORY);
                            poi.duration = cursor.getDouble(columnTIME);
                            poi.periodType = cursor.getInt(columnPERIOD);
                            poi.creatorId = cursor.getInt(columnVISITCREATOR);
                            // Every row joins the plan, but only compatible visits are deleted
                            // here and written back later; the others keep their stored visit.
                            dayPlan.addPoi(poi);
                            if (poi.isCompatible(userId)) {
                                // The visit is deleted immediately under its stored day and
                                // period, and the array recorded next keeps those values for a
                                // restore.
                                TripVisits.removeVisit(poi.id, cursor.getInt(columnVISITDAY),
                                        cursor.getInt(columnVISITPERIOD),true, false,
                                    trip.primaryKey, false, null, database);
                                removedVisits.add(new int[]{poi.id, cursor.getInt(columnVISITDAY),
                                        cursor.getInt(columnVISITPERIOD)});
                            }
                        }

                        if(cursor != null && cursor.getCount() > 0) {
                            // Cached trip data is dropped only when the day had rows.
                            Trip.clearCache();
                        }

                        if(!stopped) {
                            // arrange runs twice before optimize. The plan's periods map then
                            // gives the order in which visits are written.
                            dayPlan.arrange();
                            dayPlan.arrange();
                            dayPlan.optimize();
                            Map<DayPeriod, ArrayList<Poi>> m = dayPlan.periods;
                            Iterator<Map.Entry<DayPeriod, ArrayList<Poi>>> periodIterator = m.entrySet().iterator();
                            while (periodIterator.hasNext() && !stopped) {
                                Map.Entry<DayPeriod, ArrayList<Poi>> entry = periodIterator.next();
                                Iterator<Poi> poiIterator = entry.getValue().iterator();
                                while (poiIterator.hasNext()) {
                                    if(stopped) break;
                                    Poi poi = poiIterator.next();
                                    if (poi.isCompatible(userId)) {
                                        // Each compatible Poi is appended under the plan's day and
                                        // period. Its first matching record is then dropped from
                                        // removedVisits, since it no longer needs restoring.
                                        TripVisits.addVisitAfterLast(poi.id, dayPlan.dayNumber,
                                                entry.getKey().value, trip.primaryKey, null, database);
                                        for (int i = 0; i < removedVisits.size(); i++) {
                                            if (removedVisits.get(i)[0] == poi.id) {
                                                removedVisits.remove(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Called once for each day that had a cursor, after that day's visits are
                        // written.
                        Trip.touchActiveTrips(database);
                    }
                }
            } catch (Exception ex) {
                // Only an exception triggers the restore. Each remaining record is re-added after
                // the last visit, and a failure is logged without stopping the others.
                AppUtils.logError(ex, false);
                // put back the visits taken out for this day that were not written again
                for (int[] visit : removedVisits) {
                    try {
                        TripVisits.addVisitAfterLast(visit[0], visit[1], visit[2], trip.primaryKey, null, database);
                    } catch (Exception restoreEx) {
                        AppUtils.logError(restoreEx, false);
                    }
                }
            } finally {
                // Each day's cursor is closed, whether the day finished, was stopped or failed.
                AppUtils.closeCursor(cursor);
            }
        }
    }
}
