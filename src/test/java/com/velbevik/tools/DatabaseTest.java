/*
 * Exercises the database layer and the stored settings on the installed test database. It covers
 * SharePostDao's insert, update, query, delete, transaction and close calls on the POI table, and
 * IndexImporter writing server records under their server id. It also covers BoundingBox and
 * GeoUtils checks on coordinates, and preferences and settings that outlive a reinstall of the
 * database. Each test installs its own copy, and row counts go through the shared count helper.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.dao.model.LanguageRecord;
import com.velbevik.database.Database;
import com.velbevik.geo.GeoUtils;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.poi.UserProfile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's SQLite file and the settings as the jobs use them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void queryInsertUpdateDeleteAndTransactionsOnTheGuideFile() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // The installed test database starts with six POIs; the test ends by checking the count is
        // back at six.
        assertEquals(6, count(db, "ZPOI", null));

        ContentValues values = new ContentValues();
        values.put("ZIDMTRIP", 999);
        values.put("ZNAME", "Test Cafe");
        // insert returns the new row id, so any successful insert gives a value above zero.
        assertTrue(db.insert("ZPOI", values) > 0);
        values.put("ZNAME", "Renamed Cafe");
        // update returns the number of rows changed: one, as only the new row has ZIDMTRIP 999.
        assertEquals(1, db.update("ZPOI", "ZIDMTRIP=?", values, new String[]{"999"}));
        try (Cursor c = db.query("ZPOI", new String[]{"ZNAME"}, "ZIDMTRIP=?", new String[]{"999"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Renamed Cafe", Database.getString(c, "ZNAME"));
        }

        db.beginTransaction(); // not marked successful: rolled back
        db.delete("ZPOI", "ZIDMTRIP=?", new String[]{"999"});
        db.endTransaction();
        assertTrue(db.exists("ZPOI", "ZIDMTRIP=?", new String[]{"999"}));

        // delete returns whether a row was removed: true the first time, false once the row is
        // gone.
        assertTrue(db.delete("ZPOI", "ZIDMTRIP=?", new String[]{"999"}));
        assertFalse(db.delete("ZPOI", "ZIDMTRIP=?", new String[]{"999"}));
        db.close(); // the next call reopens the file
        assertEquals(6, count(db, "ZPOI", null));
    }

    @Test
    public void importedRecordsKeepTheirServerIdAndOneRowEach() throws Exception {
        SharePostDao db = TestData.installDatabase();
        IndexImporter importer = IndexImporter.getInstance(context);
        // The Language array holds JSON strings, each an encoded object, so a record is decoded
        // twice: once for the array and once for its item.
        LanguageRecord.importLanguages("{\"Language\":[\"{\\\"code\\\":\\\"xx\\\",\\\"id\\\":77}\"]}", importer);
        // flush() comes before the count so the imported language can be read back from the table.
        importer.flush();
        assertEquals(1, count(db, "ZLANGUAGE", "ZIDMTRIP=77 AND ZCODE='xx'")); // the JSON id, not the parent id

        AccommodationInfo info = new AccommodationInfo();
        info.id = 4711;
        info.name = "Hotel booking";
        importer.save(info, true);
        info.name = "Hotel booking (new)";
        // Saving the same id a second time with true replaces the first row rather than adding
        // one, as the single row with the new name below shows.
        importer.save(info, true);

        assertEquals(1, count(db, "ZANCILLARY", "ZIDMTRIP=4711"));
        try (Cursor c = db.rawQuery("SELECT ZNAME FROM ZANCILLARY WHERE ZIDMTRIP=4711", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Hotel booking (new)", c.getString(0));
        }
    }

    @Test
    public void theGuideAreaFromTheDatabaseHoldsItsPoisOnly() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // reset comes before load so the box is computed from the POIs now in this database.
        BoundingBox.reset(db);
        BoundingBox box = BoundingBox.load(db);
        assertNotNull(box);
        assertTrue(box.contains(59.90750, 10.75310)); // the Opera House
        assertFalse(box.contains(60.39, 5.32)); // Bergen
        assertEquals(10.75, box.getCenter().getLongitude(), 1e-9);
        assertTrue(GeoUtils.isValidCoordinate(59.9075, 10.7531));
        assertFalse(GeoUtils.isValidCoordinate(0, 0)); // an unset pair
        assertFalse(GeoUtils.isValidCoordinate(-500, -500)); // the app's "no location"
    }

    @Test
    public void settingsAndProfileSurviveAReload() throws Exception {
        TestData.installDatabase();
        UserProfile profile = AppPreferences.getInstance(context).loadUserInfo(context);
        profile.userId = 42;
        profile.setAuthenticationToken("token-abc", context);
        profile.setUsername("traveller", context);
        profile.setFirstName("Ann", context);
        profile.setLastName("Lee", context);
        AppPreferences.getInstance(context).saveUserInfo(profile, context);
        AppPreferences.getInstance(context).writeBoolean("distance_unit_key", false);
        // AppSettings is loaded once before nextId is called, as at the app's start.
        AppSettings.getInstance(context); // as the app does at its start
        int firstId = AppSettings.nextId();

        TestData.installDatabase(); // clears the singletons; the stored values stay
        assertEquals(42, AppPreferences.getUserId(context));
        assertTrue(AppPreferences.hasAccount(context));
        assertEquals("token-abc", AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context));
        assertFalse(AppSettings.getInstance(context).metricDistance);
        // The id counter carries on across the reinstall: the next id is one more than the one
        // taken before it.
        assertEquals(firstId + 1, AppSettings.nextId());
    }

    /**
     * Counts the rows of table that match the optional where clause; null counts the whole table.
     * The clause is pasted into the SQL as text, so it must be a complete condition with literal
     * values.
     */
    private static int count(Database db, String table, String where) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
