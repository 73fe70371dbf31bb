/*
 * Checks Poi queries against the installed test guide: opening hours by weekday rule, dated
 * closures and closed periods, favourites, lookup by name, and saving places the user creates. The
 * hours tests insert ZOPERATIONHOURS rows directly and then call isOpenOn or getOpeningHoursText.
 * Those rows name POIs 4 and 5 as 104 and 105 because, in this data, POI n carries server id
 * 100+n; the favourites test shows the same pairing with 3 and 103. All dates come from day(),
 * which builds a local time in January 2030.
 */
package com.velbevik.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiTest {

    private SharePostDao db;

    @Before
    public void setUp() throws Exception {
        db = TestData.installDatabase();
    }

    /**
     * clear() zeroes every field first, so minutes, seconds and milliseconds are 0 and the time is
     * in the default time zone; for example, day(9, 0) is midnight on Wednesday 9 January.
     */
    private static Date day(int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.JANUARY, dayOfMonth, hour, 0); // 2030-01-07 is a Monday
        return c.getTime();
    }

    /** The Munch Museum's rule: open every day but Monday; a POI without rules counts as open. */
    @Test
    public void openingHoursFollowTheWeekdayRule() {
        // The 7th is a Monday, so the museum is closed; the 8th is a Tuesday and it is open. POI 1
        // has no rules and counts as open on any day.
        assertFalse(Poi.findById(4, db).isOpenOn(day(7, 12), db));
        assertTrue(Poi.findById(4, db).isOpenOn(day(8, 12), db));
        assertTrue(Poi.findById(1, db).isOpenOn(day(7, 12), db));
    }

    /** A dated closed rule shuts the museum on that day only, whatever the hour asked. */
    @Test
    public void aClosedDateOverridesTheWeekdayRule() {
        ContentValues closed = new ContentValues();
        closed.put("ZIDMTRIP", 303);
        closed.put("ZPOI", 104);
        closed.put("ZRANGETYPE", "on_date");
        closed.put("ZSTATE", "close");
        // The date is stored as epoch milliseconds of that day's midnight, and the hour columns
        // are zeroed.
        closed.put("ZONDATE", day(9, 0).getTime());
        for (String column : new String[]{"ZSTARTHOUR", "ZSTARTMINUTE", "ZENDHOUR", "ZENDMINUTE"}) {
            closed.put(column, 0);
        }
        db.insert("ZOPERATIONHOURS", closed);

        // Noon on the 9th reads as closed. The 16th is the next Wednesday and reads as open, so
        // only the exact date matches, not the weekday.
        assertFalse(Poi.findById(4, db).isOpenOn(day(9, 12), db));
        assertTrue(Poi.findById(4, db).isOpenOn(day(16, 12), db));
    }

    /** A period closed for works, stored with the usual hours, reads "Closed" in the opening hours, not the hours. */
    @Test
    public void aClosedPeriodReadsClosedInTheOpeningHours() {
        ContentValues closed = new ContentValues();
        closed.put("ZIDMTRIP", 304);
        closed.put("ZPOI", 105);
        closed.put("ZRANGETYPE", "for_period");
        closed.put("ZSTATE", "close");
        // The closed period runs from the 7th to the 20th, with all seven weekday flags set and
        // hours of 10:00 to 17:00.
        closed.put("ZSTARTDATE", day(7, 0).getTime());
        closed.put("ZENDDATE", day(20, 0).getTime());
        closed.put("ZSTARTHOUR", 10);
        closed.put("ZSTARTMINUTE", 0);
        closed.put("ZENDHOUR", 17);
        closed.put("ZENDMINUTE", 0);
        for (String column : new String[]{"ZMONDAY", "ZTUESDAY", "ZWEDNESDAY", "ZTHURSDAY", "ZFRIDAY", "ZSATURDAY", "ZSUNDAY"}) {
            closed.put(column, 1);
        }
        db.insert("ZOPERATIONHOURS", closed);

        String hours = Poi.findById(5, db).getOpeningHoursText(db, db.context);
        assertTrue(hours, hours.contains("<b>" + db.context.getString(com.velbevik.guides.R.string.Closed) + "</b>"));
    }

    @Test
    public void favouritesAreSetListedAndUnset() {
        assertTrue(Poi.setFavorite(db, true, 3));
        // markFavoriteByMtripId takes the server id, so 105 marks POI 5; id 0 matches no POI and
        // returns false.
        assertTrue(Poi.markFavoriteByMtripId(db, 105)); // as the trip sync marks the server's favourites
        assertFalse(Poi.markFavoriteByMtripId(db, 0));
        List<Integer> favourites = new ArrayList<>();
        try (Cursor c = Poi.queryFavorites(db)) {
            while (c.moveToNext()) {
                favourites.add(c.getInt(c.getColumnIndex("ZA_ZIDMTRIP")));
            }
        }
        // POI 3 appears as 103 and POI 5 as 105, in ascending order.
        assertEquals(List.of(103, 105), favourites);
        assertTrue(Poi.hasFavoritePoi(db));

        assertTrue(Poi.setFavorite(db, false, 3));
        // Key 0 and key 99 match no POI, so setFavorite returns false for them.
        assertFalse(Poi.setFavorite(db, true, 0));
        assertFalse(Poi.setFavorite(db, true, 99));
        try (Cursor c = Poi.queryFavorites(db)) {
            // After POI 3 is unset, only 105 is left.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void poiIdIsFoundByName() {
        assertEquals(5, Poi.findPoiIdByName(db, "Fram Museum"));
        assertEquals(-1, Poi.findPoiIdByName(db, "Nobody's Museum"));
        // A missing name and a null name both give -1.
        assertEquals(-1, Poi.findPoiIdByName(db, null));
    }

    /**
     * A place the user creates is placed by the selected guide's bounding box that holds it (this guide has no city
     * filter, so its own box); outside every box it gets none.
     */
    @Test
    public void userPlaceIsSavedInTheCityHoldingIt() {
        Poi place = new Poi();
        place.name = "Holmenkollen";
        place.isPrivate = true;
        place.setLatitude(59.9637);
        place.setLongitude(10.6677);
        assertTrue(Poi.savePoi(place, false, null, false, db));
        Poi far = new Poi();
        far.name = "Bergen harbour";
        far.setLatitude(60.3971);
        far.setLongitude(5.3230);
        assertTrue(Poi.savePoi(far, false, null, false, db));

        // Only places the user created have ZIDLOCAL set, and ordering by Z_PK follows the order
        // they were saved in.
        try (Cursor c = db.rawQuery("SELECT ZNAME, ZCITY, ZISPRIVATE, ZIDLOCAL FROM ZPOI WHERE ZIDLOCAL IS NOT NULL ORDER BY Z_PK", null)) {
            assertTrue(c.moveToNext());
            assertEquals("Holmenkollen", c.getString(0));
            // Holmenkollen lies inside the guide's box and gets a city; Bergen lies outside every
            // box and gets 0.
            assertTrue(c.getInt(1) > 0);
            assertEquals(1, c.getInt(2));
            assertFalse(c.getString(3).isEmpty());
            assertTrue(c.moveToNext());
            assertEquals("Bergen harbour", c.getString(0));
            assertEquals(0, c.getInt(1));
        }
        // The new place's key comes after those of the guide's own POIs, so it is above 6.
        assertTrue(Poi.findPoiIdByName(db, "Holmenkollen") > 6);
    }
}
