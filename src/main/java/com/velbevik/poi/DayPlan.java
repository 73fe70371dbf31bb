package com.velbevik.poi;

import android.location.Location;
import com.velbevik.model.DayPeriod;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import org.mapsforge.core.GeoPoint;

/**
 * The visits of one trip day, shared out over the periods of that day. arrange fills the periods
 * in walking order from the start location, each up to its share of the time budget; what does not
 * fit goes to the last period, so no visit is dropped. optimize puts each period in walking order.
 */
public class DayPlan {

    public final int dayNumber;
    public final Map<DayPeriod, ArrayList<Poi>> periods = new LinkedHashMap<>();
    private final GeoPoint startLocation;
    private final double maxTotalTime;
    private final Date date;
    private final DayPeriod period;
    private final ArrayList<Poi> pois = new ArrayList<>();

    public DayPlan(GeoPoint startLocation, int dayNumber, double maxTotalTime, Date date, DayPeriod period) {
        this.startLocation = startLocation;
        this.dayNumber = dayNumber;
        this.maxTotalTime = maxTotalTime;
        this.date = date;
        this.period = period;
    }

    public void addPoi(Poi poi) {
        pois.add(poi);
    }

    public void arrange() {
        periods.clear();
        DayPeriod[] dayPeriods = period == DayPeriod.ALL
                ? new DayPeriod[]{DayPeriod.MORNING, DayPeriod.AFTERNOON}
                : new DayPeriod[]{period};
        double budget = maxTotalTime / dayPeriods.length;
        ArrayList<Poi> ordered = walkingOrder(new ArrayList<>(pois), startLocation);
        int index = 0;
        for (int p = 0; p < dayPeriods.length; p++) {
            ArrayList<Poi> list = new ArrayList<>();
            double used = 0;
            boolean last = p == dayPeriods.length - 1;
            while (index < ordered.size() && (last || list.isEmpty() || used + ordered.get(index).duration <= budget)) {
                used += ordered.get(index).duration;
                list.add(ordered.get(index++));
            }
            periods.put(dayPeriods[p], list);
        }
    }

    public void optimize() {
        GeoPoint from = startLocation;
        for (Map.Entry<DayPeriod, ArrayList<Poi>> entry : periods.entrySet()) {
            ArrayList<Poi> list = walkingOrder(entry.getValue(), from);
            entry.setValue(list);
            if (!list.isEmpty()) {
                from = list.get(list.size() - 1);
            }
        }
    }

    /** Nearest neighbour first, starting at from (or at the first visit when from is null). */
    private static ArrayList<Poi> walkingOrder(ArrayList<Poi> remaining, GeoPoint from) {
        ArrayList<Poi> result = new ArrayList<>();
        remaining = new ArrayList<>(remaining);
        GeoPoint current = from;
        while (!remaining.isEmpty()) {
            int best = 0;
            if (current != null) {
                float bestDistance = Float.MAX_VALUE;
                for (int i = 0; i < remaining.size(); i++) {
                    float[] distance = new float[1];
                    Location.distanceBetween(current.getLatitude(), current.getLongitude(),
                            remaining.get(i).getLatitude(), remaining.get(i).getLongitude(), distance);
                    if (distance[0] < bestDistance) {
                        bestDistance = distance[0];
                        best = i;
                    }
                }
            }
            current = remaining.remove(best);
            result.add((Poi) current);
        }
        return result;
    }
}
