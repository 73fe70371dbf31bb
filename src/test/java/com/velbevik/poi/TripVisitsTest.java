package com.velbevik.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.planner.schedule.ScheduleBuilder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripVisitsTest {

    private SharePostDao db;
    private Trip trip;

    @Before
    public void setUp() throws Exception {
        db = TestData.installDatabase();
        Trip.clearCache(); // the app's static cache outlives the test's database
        trip = Trip.getMain(db); // no trip yet: the app creates the main trip
    }

    /** Visits (day, period, order, poi mtrip id) of the main trip, in day and order. */
    private List<String> visits() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT ZDAYNUMBER, ZPERIODTYPE, ZORDERINPERIOD, ZPOI FROM ZVISIT WHERE ZTRIP=?"
                + " ORDER BY ZDAYNUMBER, ZPERIODTYPE, ZORDERINPERIOD", new String[]{String.valueOf(trip.primaryKey)})) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2) + "/" + c.getInt(3));
            }
        }
        return rows;
    }

    private int visitId(int poiMtripId) {
        try (Cursor c = db.rawQuery("SELECT Z_PK FROM ZVISIT WHERE ZPOI=?", new String[]{String.valueOf(poiMtripId)})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void visitsAreAddedMovedBetweenDaysAndRemoved() {
        assertTrue(trip.primaryKey > 0);
        assertTrue(TripVisits.addVisitAfterLast(4, 1, 1, trip.primaryKey, null, db));
        assertTrue(TripVisits.addVisitAfterLast(1, 1, 1, trip.primaryKey, null, db));
        assertTrue(TripVisits.addPoiVisit(102, -1, 1, 2, 1, trip.primaryKey, db)); // by the POI's server id
        assertEquals(List.of("1/1/1/104", "1/1/2/101", "1/2/1/102"), visits());

        assertTrue(TripVisits.updateVisitDay(visitId(104), 2, db));
        assertEquals(List.of("1/1/2/101", "1/2/1/102", "2/1/1/104"), visits());

        assertTrue(TripVisits.removeVisit(4, 2, 1, true, true, trip.primaryKey, true, null, db));
        assertEquals(List.of("1/1/2/101", "1/2/1/102"), visits());
    }

    /** A POI added "nearest" goes where it makes the smallest detour: the Munch Museum between Vigeland and the Opera. */
    @Test
    public void nearestVisitTakesTheCheapestSlot() {
        TripVisits.addVisitAfterLast(3, 1, 1, trip.primaryKey, null, db);
        TripVisits.addVisitAfterLast(1, 1, 1, trip.primaryKey, null, db);

        assertTrue(TripVisits.addNearestVisit(4, 1, 1, trip.primaryKey, null, db));
        assertEquals(List.of("1/1/1/103", "1/1/2/104", "1/1/3/101"), visits());
    }

    @Test
    public void visitsRefuseMissingPoisAndOthersVisitsStay() {
        assertFalse(TripVisits.addVisitAfterLast(0, 1, 1, trip.primaryKey, null, db));
        assertFalse(TripVisits.addVisitAfterLast(4, 1, 0, trip.primaryKey, null, db));
        assertFalse(TripVisits.addPoiVisit(-1, -1, 1, 1, 1, trip.primaryKey, db));
        assertTrue(visits().isEmpty());

        // createEmptyVisits(dayCount 3) gives days 1 and 2; a visit another user created is not removed
        assertTrue(TripVisits.createEmptyVisits(5, 3, 2, trip.primaryKey, db));
        assertEquals(List.of("1/2/0/105", "2/2/0/105"), visits());
        ContentValues other = new ContentValues();
        other.put("ZCREATORID", 999);
        db.update("ZVISIT", "ZDAYNUMBER=2", other);
        TripVisits.removeVisit(5, 2, 2, false, false, trip.primaryKey, false, null, db);
        TripVisits.removeVisit(5, 1, 2, false, false, trip.primaryKey, false, null, db);
        assertEquals(List.of("2/2/0/105"), visits());
    }

    /** Two days of the main trip change places; days without visits are refused. */
    @Test
    public void tripDaysAreSwapped() {
        TripVisits.addVisitAfterLast(4, 1, 1, trip.primaryKey, null, db);
        TripVisits.addVisitAfterLast(1, 1, 2, trip.primaryKey, null, db);
        TripVisits.addVisitAfterLast(5, 3, 1, trip.primaryKey, null, db);

        assertTrue(Trip.swapVisitDays(1, 3, db));
        assertEquals(List.of("1/1/1/105", "3/1/1/104", "3/2/1/101"), visits());
        assertFalse(Trip.swapVisitDays(5, 6, db));
    }

    /** Auto-schedule: the day's visits are shared out over morning and afternoon, in walking order. */
    @Test
    public void scheduleBuilderPlansEachDay() {
        long day = 24L * 3600 * 1000;
        trip.setStartDate(1893456000000L); // 2030-01-01 00:00 GMT, three days
        trip.setEndDate(1893456000000L + 2 * day);
        Trip.saveAndCache(trip, true, db);
        trip = Trip.getMain(db);
        for (int poi : new int[]{3, 1, 4}) { // Vigeland, Opera, Munch: all on day 2, morning
            assertTrue(TripVisits.addVisitAfterLast(poi, 2, 1, trip.primaryKey, null, db));
        }
        assertTrue(TripVisits.addVisitAfterLast(6, 3, 2, trip.primaryKey, null, db));

        new ScheduleBuilder(db.context, trip, db, null);

        // budget 300 min a day, 150 a period: Vigeland (90) first, the Opera (60) next to it; Munch to the afternoon
        assertEquals(List.of("2/1/1/103", "2/1/2/101", "2/2/1/104", "3/1/1/106"), visits());
    }

    /** A trip starting in the afternoon plans its first day into the afternoon only. */
    @Test
    public void scheduleBuilderUsesTheAfternoonOfALateFirstDay() {
        trip.setStartDate(1893456000000L + 14L * 3600 * 1000); // 2030-01-01 14:00 GMT
        trip.setEndDate(1893456000000L + 24L * 3600 * 1000);
        Trip.saveAndCache(trip, true, db);
        trip = Trip.getMain(db);
        for (int poi : new int[]{4, 1}) {
            assertTrue(TripVisits.addVisitAfterLast(poi, 1, 1, trip.primaryKey, null, db));
        }

        new ScheduleBuilder(db.context, trip, db, null);

        assertEquals(List.of("1/2/1/104", "1/2/2/101"), visits());
    }

    /** A trip leaving in the morning plans its last day into the morning only. */
    @Test
    public void scheduleBuilderUsesTheMorningOfAnEarlyLastDay() {
        trip.setStartDate(1893456000000L); // 2030-01-01 00:00 GMT
        trip.setEndDate(1893456000000L + 34L * 3600 * 1000); // 2030-01-02 10:00 GMT
        Trip.saveAndCache(trip, true, db);
        trip = Trip.getMain(db);
        for (int poi : new int[]{3, 1, 4}) {
            assertTrue(TripVisits.addVisitAfterLast(poi, 2, 2, trip.primaryKey, null, db));
        }

        new ScheduleBuilder(db.context, trip, db, null);

        assertEquals(List.of("2/1/1/103", "2/1/2/101", "2/1/3/104"), visits());
    }

    /** Visits (day, period, order, poi mtrip id, start time) of the trip with this share id. */
    private List<String> importedVisits(int tripShareId) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT ZDAYNUMBER, ZPERIODTYPE, ZORDERINPERIOD, ZPOI, ZSTART_TIME FROM ZVISIT"
                + " WHERE ZTRIP=(SELECT Z_PK FROM ZTRIP WHERE ZIDSHARE=?) ORDER BY ZDAYNUMBER", new String[]{String.valueOf(tripShareId)})) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2) + "/" + c.getInt(3) + " " + c.getString(4));
            }
        }
        return rows;
    }

    /** A destination's trip (created as the voyage sync does) gets its visits from the server JSON; a new import replaces them. */
    @Test
    public void tripIsImportedFromJson() throws Exception {
        Trip.createForShare(500, db);
        JSONArray visits = new JSONArray("[{\"day_number\": 1, \"poi_id\": 104, \"period_type_id\": 1, \"order_in_period\": 1,"
                + " \"start_t\": \"14:30\"}, {\"day_number\": 2, \"poi_id\": 101, \"period_type_id\": 2, \"order_in_period\": 1}]");
        JSONObject voyage = new JSONObject("{\"voyage_type\": \"default\"}");

        assertTrue(TripVisits.importTrip(500, null, db, voyage, 0, 0, null, visits, 0, 0, 1, 3));
        assertEquals(List.of("1/1/1/104 2:30 PM", "2/2/1/101 "), importedVisits(500));

        visits.remove(0);
        assertTrue(TripVisits.importTrip(500, null, db, voyage, 0, 0, null, visits, 0, 0, 1, 3));
        assertEquals(List.of("2/2/1/101 "), importedVisits(500));
    }

    /** An organized trip takes its visits from main_trip, shifts the days and keeps only the days in range. */
    @Test
    public void organizedTripKeepsItsDaysInRange() throws Exception {
        JSONObject voyage = new JSONObject("{\"voyage_type\": \"organized_trip\", \"main_trip\": {\"trip_id\": 600,"
                + " \"timestamp\": 1700000000, \"destinations\": {\"visits\": [{\"day_number\": 1, \"poi_id\": 105,"
                + " \"period_type_id\": 1, \"order_in_period\": 1}, {\"day_number\": 2, \"poi_id\": 106,"
                + " \"period_type_id\": 1, \"order_in_period\": 1}, {\"day_number\": 4, \"poi_id\": 103,"
                + " \"period_type_id\": 1, \"order_in_period\": 1}]}}}");

        assertTrue(TripVisits.importTrip(600, null, db, voyage, 0, 0, null, null, 0, 1, 1, 2));
        assertEquals(List.of("1/1/1/106 "), importedVisits(600));
    }
}
