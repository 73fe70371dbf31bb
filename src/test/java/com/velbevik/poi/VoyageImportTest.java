/*
 * Checks how a server voyage reaches the local tables. VoyageSync.saveVoyageData writes a voyage's
 * JSON into its existing ZVOYAGE row and turns each voyage item into a ZDESTINATIONS row.
 * VoyageQueries.deleteVoyage either removes a stored voyage or resets it. Each test starts from a
 * fresh test database holding one bare ZVOYAGE row with server id 77, which the import fills and
 * the delete test clears. Results are read back with raw SQL rather than through the app's models,
 * so the assertions pin the column names and the stored formats.
 */
package com.velbevik.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.database.SharePostDao;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoyageImportTest {

    /**
     * Progress callback handed to the sync: it drops every progress report and always answers that
     * the job is running, so nothing in these tests asks the import to stop partway.
     */
    private static final SyncProgressCallback RUNNING = new SyncProgressCallback() {
        @Override
        public void onResult(double[] percent, String name, ApiResult result) {
        }

        @Override
        public boolean isRunning() {
            return true;
        }
    };

    private SharePostDao db;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new copy of the test database, so rows written by one test never reach
        // the next.
        db = TestData.installDatabase();
        ContentValues row = new ContentValues(); // the voyage as the voyage list stored it
        // Only the server id is set, so every other column checked later comes from the import.
        row.put("ZIDMTRIP", 77);
        db.insert("ZVOYAGE", row);
    }

    /** The server's voyage JSON fills the ZVOYAGE row and its items become ZDESTINATIONS rows. */
    @Test
    public void voyageJsonIsImported() throws Exception {
        JSONObject json = new JSONObject("{\"voyage\": {\"id\": 77, \"name\": \"Oslo weekend\", \"voyage_type\": \"default\","
                + " \"start_date\": \"2030-01-04T00:00:00.000Z\", \"end_date\": \"2030-01-06T00:00:00.000Z\", \"timestamp\": 1700000100,"
                + " \"group_infos\": [{\"group_id\": 12}],"
                + " \"voyage_items\": [{\"id\": 9001, \"activities\": {\"id\": 5, \"start_date\": \"2030-01-05T10:00:00.000Z\"}},"
                + " {\"id\": 9002, \"destinations\": {\"id\": 31, \"name\": \"Oslo\", \"guide_sku\": \"oslo\", \"guide_id\": 2,"
                + " \"guide_translations\": [{\"name\": \"Oslo\", \"lang\": \"no\"}], \"accommodations\": [{\"id\": 41, \"name\": \"Hotel Bristol\"}]}}]}}");

        // -10 is the result this test expects from a full import; the malformed test below expects
        // -501, so the two codes tell success and an item failure apart.
        assertEquals(-10, VoyageSync.saveVoyageData(db, json, 77, true, RUNNING));

        try (Cursor c = db.rawQuery("SELECT ZNAME, ZSTARTDATE, ZGROUPID, ZTIMESTAMP, ZJSON FROM ZVOYAGE WHERE ZIDMTRIP=77", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Oslo weekend", c.getString(0));
            // ZSTARTDATE holds the voyage's start_date string, parsed as UTC, in epoch
            // milliseconds.
            assertEquals(1893715200000L, c.getLong(1));
            assertEquals(12, c.getInt(2));
            assertEquals(1700000100L, c.getLong(3));
            // The input JSON has no role key, so the stored ZJSON is not a plain copy: the import
            // adds role "traveler" to it.
            assertEquals("traveler", new JSONObject(c.getString(4)).getString("role"));
        }
        // Item 9001 carries an activity, not a destination, yet it still gets a ZDESTINATIONS row
        // keyed by the item id, linked to voyage 77 and holding the activity id 5.
        try (Cursor c = db.rawQuery("SELECT ZVOYAGEID, ZACTIVITYID, ZSTARTDATE FROM ZDESTINATIONS WHERE ZIDMTRIP=9001", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(77, c.getInt(0));
            assertEquals(5, c.getInt(1));
            // The activity's start_date is parsed the same way: it is 122400000 ms, or 34 hours,
            // after the voyage's start checked above.
            assertEquals(1893837600000L, c.getLong(2));
        }
        // the destination keeps its translated name after its accommodation is stored
        try (Cursor c = db.rawQuery("SELECT ZNAME FROM ZTRANSLATION WHERE ZMODELID=31 AND ZMODELTYPE='Destination'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Oslo", c.getString(0));
        }
    }

    /** A malformed item date fails the import (-501): the name is kept, the items are rolled back. */
    @Test
    public void malformedItemDateRollsTheItemsBack() throws Exception {
        JSONObject json = new JSONObject("{\"voyage\": {\"id\": 77, \"name\": \"Oslo weekend\", \"voyage_type\": \"default\","
                + " \"voyage_items\": [{\"id\": 9001, \"activities\": {\"id\": 5, \"start_date\": \"2030-01-05T10:00:00.000Z\"}},"
                + " {\"id\": 9002, \"activities\": {\"id\": 6, \"start_date\": \"soon\"}}]}}");

        // "soon" cannot be parsed as a date, so the second item fails the import with -501.
        assertEquals(-501, VoyageSync.saveVoyageData(db, json, 77, true, RUNNING));
        try (Cursor c = db.rawQuery("SELECT ZNAME FROM ZVOYAGE WHERE ZIDMTRIP=77", null)) {
            assertTrue(c.moveToFirst());
            // The name is written before the items and survives the failure, so only the item
            // writes are undone.
            assertEquals("Oslo weekend", c.getString(0));
        }
        try (Cursor c = db.rawQuery("SELECT 1 FROM ZDESTINATIONS", null)) {
            // Item 9001 came before the bad item and was valid, yet no row remains: the items are
            // stored or rolled back together.
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Deleting a voyage from the current list removes it, its destinations and the guide only it used; from the past
     * list the row stays, flagged for a fresh download.
     */
    @Test
    public void deletingAVoyageRemovesItsOwnGuide() {
        ContentValues destination = new ContentValues(); // a destination as the voyage sync stores it
        destination.put("ZIDMTRIP", 9003);
        destination.put("ZVOYAGEID", 77);
        destination.put("ZGUIDESKU", "oslo");
        db.insert("ZDESTINATIONS", destination);
        // A second voyage, 78, deleted below through the past list.
        ContentValues past = new ContentValues();
        past.put("ZIDMTRIP", 78);
        db.insert("ZVOYAGE", past);

        // true deletes from the current list: row 77, its destination 9003 and the guide with sku
        // oslo that only this destination names.
        assertTrue(VoyageQueries.deleteVoyage(77, true, db));
        assertTrue(VoyageQueries.deleteVoyage(78, false, db));

        try (Cursor c = db.rawQuery("SELECT ZIDMTRIP, ZSHOULDUPDATE, ZTIMESTAMP FROM ZVOYAGE", null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(78, c.getInt(0));
            // The kept row is reset, with ZSHOULDUPDATE set to 1 and ZTIMESTAMP to -1.
            assertEquals(1, c.getInt(1));
            assertEquals(-1, c.getInt(2));
        }
        // ZPOI is empty too, although the test database starts with six POIs: removing the guide
        // also removed its POIs.
        try (Cursor c = db.rawQuery("SELECT 1 FROM ZDESTINATIONS UNION ALL SELECT 1 FROM ZPOI", null)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = db.rawQuery("SELECT 1 FROM ZGUIDE WHERE ZSKU='oslo'", null)) {
            assertEquals(0, c.getCount());
        }
    }
}
