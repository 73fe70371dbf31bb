package com.velbevik.planner.schedule;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.database.Database;
import com.velbevik.model.DayPeriod;
import com.velbevik.poi.CategoryStat;
import com.velbevik.poi.DayPlan;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.tools.AppPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * The trip genius: the constructor sets the main trip's dates and fills its days with places that
 * are not in the trip yet, each day up to the time budget of the intensity setting. With
 * includeFavorites 2 only favourites are used, with 1 favourites first and then popular places,
 * with 0 popular places only.
 */
public final class ScheduleGenerator {

    /** Set by the screen when the user cancels; checked between days. */
    public static boolean aborted = false;

    public ScheduleGenerator(Context context, Database database, long start, long end, int includeFavorites) {
        aborted = false;
        Trip trip = Trip.getMain(database);
        trip.setStartDate(start);
        trip.setEndDate(end);
        Trip.saveAndCache(trip, false, database);
        trip = Trip.getMain(database);

        ArrayList<Poi> candidates = new ArrayList<>();
        if (includeFavorites > 0) {
            candidates.addAll(Poi.listPois(database));
        }
        if (includeFavorites < 2) {
            SparseArray<CategoryStat> categories = Poi.loadCategories(database);
            ArrayList<Integer> categoryIds = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                categoryIds.add(categories.keyAt(i));
            }
            if (!categoryIds.isEmpty()) {
                candidates.addAll(Poi.loadPopularInRange(categoryIds, 0, Double.MAX_VALUE, database));
            }
        }

        double budget = AppPreferences.getFloatPref(context, "U_DO_INTENSITY", 1.0f) * 1000 - 700;
        int days = (int) Math.round(trip.getDays());
        Calendar date = Calendar.getInstance();
        int next = 0;
        for (int day = 1; day <= days && !aborted && next < candidates.size(); day++) {
            date.setTimeInMillis(start);
            date.add(Calendar.DAY_OF_MONTH, day - 1);
            DayPlan plan = new DayPlan(null, day, budget, date.getTime(), DayPeriod.ALL);
            double used = 0;
            while (next < candidates.size() && (used == 0 || used + candidates.get(next).duration <= budget)) {
                used += candidates.get(next).duration;
                plan.addPoi(candidates.get(next++));
            }
            plan.arrange();
            plan.optimize();
            for (Map.Entry<DayPeriod, ArrayList<Poi>> entry : plan.periods.entrySet()) {
                for (Poi poi : entry.getValue()) {
                    if (aborted) {
                        return;
                    }
                    TripVisits.addVisitAfterLast(poi.poiId, day, entry.getKey().value, trip.primaryKey, null, database);
                }
            }
        }
    }
}
