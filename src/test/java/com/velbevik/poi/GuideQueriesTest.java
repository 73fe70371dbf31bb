package com.velbevik.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideQueriesTest {

    private SharePostDao db;

    @Before
    public void setUp() throws Exception {
        db = TestData.installDatabase();
        Trip.clearCache(); // the app's static cache outlives the test's database
    }

    private int count(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /** Selecting a guide makes its newest trip the main one; "ghost_city" leaves no guide selected. */
    @Test
    public void selectingAGuideMakesItsTripMain() {
        int tripId = Trip.getMain(db).primaryKey;

        GuideQueries.setSelectedGuide("ghost_city", db);
        assertEquals(0, count("SELECT 1 FROM ZGUIDE WHERE ZISSELECTED=1"));
        assertEquals(0, count("SELECT 1 FROM ZTRIP WHERE ZISMAIN=1"));

        GuideQueries.setSelectedGuide("oslo", db);
        assertEquals("oslo", GuideQueries.getSelectedSku(db));
        assertEquals(1, count("SELECT 1 FROM ZTRIP WHERE ZISMAIN=1 AND Z_PK=" + tripId));
    }

    /** Deleting a guide removes its city, POIs and their descriptions and hours; the app's own guide stays. */
    @Test
    public void deletingAGuideRemovesItsRows() {
        assertTrue(GuideQueries.deleteGuide(db, "oslo"));
        assertEquals(0, count("SELECT 1 FROM ZPOI"));
        assertEquals(0, count("SELECT 1 FROM ZDESCRIPTION WHERE ZPOI>0"));
        assertEquals(0, count("SELECT 1 FROM ZOPERATIONHOURS"));
        assertEquals(0, count("SELECT 1 FROM ZCITY"));
        assertEquals(0, count("SELECT 1 FROM ZDATADOWNLOAD WHERE ZSKU='oslo'"));
        assertEquals(1, count("SELECT 1 FROM ZGUIDE WHERE ZSKU='mtrip_guides'"));
        assertEquals(0, count("SELECT 1 FROM ZGUIDE WHERE ZSKU='oslo'"));
    }
}
