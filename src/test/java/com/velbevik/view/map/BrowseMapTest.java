package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.database.Cursor;
import android.widget.CheckedTextView;
import android.widget.TextView;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKAnnotation;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.BrowseSubject;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.journal.JournalEntriesDialogFragment;
import com.velbevik.view.fragment.map.skobbler.SkobblerMapFragment;
import com.velbevik.view.journal.GuideTripJournalActivity;
import androidx.fragment.app.DialogFragment;
import org.robolectric.Shadows;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowseMapTest {
    private static final long DAY = 86400000L;

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static int visits(SharePostDao db, int poiMtripId) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM ZVISIT WHERE ZPOI=" + poiMtripId, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Opens the map screen with the intent its list's map button sends, and taps the POI's marker as the SDK reports a tap. */
    private static <T extends BaseGuideBrowserMapActivity> T openAndTap(Class<T> type, int poiId) throws InterruptedException {
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        T screen = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("startDate", -1L)).setup().get();
        SKMapSurfaceViewIMap map = screen.findViewById(R.id.glSurface);
        SKAnnotation marker = null;
        for (int i = 0; i < 100 && marker == null; i++) {
            settle(1);
            for (SKAnnotation a : map.getAllAnnotations()) if (a.getUniqueID() == poiId) marker = a;
        }
        ((SkobblerMapFragment) screen.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP")).onAnnotationSelected(marker);
        settle(10);
        return screen;
    }

    /** Adding places to the trip from the map of the museums: a tapped marker shows its POI in the panel; its button adds the visit, then removes it. */
    @Test
    public void browseMapAddsTheTappedPoiToTheTrip() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TestData.mainTripFromTomorrow(db, 3);
        // the museums' list in "add to my trip" mode, whose map button opens this map
        AppNavigator.openBrowserList(Robolectric.buildActivity(android.app.Activity.class).setup().get(), false, BrowseSubject.ADD_TO_MY_TRIP, 2, -1);
        GuideBrowserMapActivity screen = openAndTap(GuideBrowserMapActivity.class, 5);
        assertEquals("Fram Museum", ((TextView) screen.findViewById(R.id.poiTitleTV)).getText().toString());
        CheckedTextView button = screen.findViewById(R.id.addRemoveBtn);
        assertTrue(button.isChecked()); // checked shows "add"

        button.performClick();
        settle(10);
        assertEquals(1, visits(db, 105));
        assertFalse(button.isChecked());

        button.performClick(); // in the trip now: removed from the current day and period
        settle(10);
        assertEquals(0, visits(db, 105));
    }

    /** A place closed on the trip's day (the Munch Museum on a Monday) asks first: "Cancel" adds nothing, "Add to the trip" adds it anyway. */
    @Test
    public void closedPlaceIsAddedOnlyWhenConfirmed() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Trip trip = Trip.getMain(db);
        java.util.Calendar monday = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        monday.add(java.util.Calendar.DATE, 7);
        monday.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
        monday.set(java.util.Calendar.HOUR_OF_DAY, 12);
        trip.setStartDate(monday.getTimeInMillis());
        trip.setEndDate(monday.getTimeInMillis() + 2 * DAY);
        Trip.saveAndCache(trip, true, db);
        AppNavigator.openBrowserList(Robolectric.buildActivity(android.app.Activity.class).setup().get(), false, BrowseSubject.ADD_TO_MY_TRIP, 2, -1);
        GuideBrowserMapActivity screen = openAndTap(GuideBrowserMapActivity.class, 4);
        assertEquals("Munch Museum", ((TextView) screen.findViewById(R.id.poiTitleTV)).getText().toString());
        for (String answer : new String[] {screen.getString(R.string.Cancel), screen.getString(R.string.Add_to_the_trip)}) {
            screen.findViewById(R.id.addRemoveBtn).performClick();
            settle(10);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                if (answer.equals(dialog.getButton(button).getText().toString())) dialog.getButton(button).performClick();
            }
            settle(10);
            assertEquals(answer.equals(screen.getString(R.string.Cancel)) ? 0 : 1, visits(db, 104));
        }
    }

    /** Choosing an accommodation on the map asks for its nights; the chosen range becomes its visits and the trip opens. */
    @Test
    public void accommodationMapAsksForTheNights() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TestData.mainTripFromTomorrow(db, 3);
        AppNavigator.openBrowserList(Robolectric.buildActivity(android.app.Activity.class).setup().get(), false, BrowseSubject.ACCOMODATION, 3, -1);
        GuideBrowserMapActivity screen = openAndTap(GuideBrowserMapActivity.class, 6); // Mathallen as the hotel
        screen.findViewById(R.id.addRemoveBtn).performClick();
        settle(20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the whole trip, as offered
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            settle(1);
            next = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(com.velbevik.view.trip.TripActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, visits(db, 106)); // days 1 to 3: the nights of days 1 and 2
    }

    /** Checks in at the Opera House from the check-in map: the tapped place's button opens the editor, which saves a note; gives the screen the map opens next. */
    private static Intent checkIn() throws Exception {
        GuideBrowserMapCheckInActivity screen = openAndTap(GuideBrowserMapCheckInActivity.class, 1);
        assertEquals("Oslo Opera House", ((TextView) screen.findViewById(R.id.poiTitleTV)).getText().toString());
        screen.findViewById(R.id.addRemoveBtn).performClick();
        settle(10);
        DialogFragment editor = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(JournalEntriesDialogFragment.class.toString());
        ((TextView) editor.getView().findViewById(R.id.noteET)).setText("Walked on the roof");
        editor.getView().findViewById(R.id.saveBtn).performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            settle(1);
            next = Shadows.shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    /** The check-in map: saving the check-in writes the journal entry of the place and opens the journal. */
    @Test
    public void checkInMapSavesAJournalEntry() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Intent next = checkIn();
        assertEquals(GuideTripJournalActivity.class.getName(), next.getComponent().getClassName());
        try (Cursor c = db.rawQuery("SELECT ZTEXT FROM ZJOURNALENTRY WHERE ZPOIIDMTRIP=101", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Walked on the roof", c.getString(0));
        }
    }

    /** The journal reopened in map mode (offline map, without Google Maps) marks the day's located entries: the check-in, at the place. */
    @Test
    public void journalMapMarksTheDaysEntries() throws Exception {
        TestData.installDatabase();
        Intent journalIntent = checkIn();
        // the journal was left in map mode on today's page (its map button and pages store these)
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.writeBoolean("IS_MAP_MODE" + GuideTripJournalActivity.class.getName(), true);
        prefs.setLong("KY_T_J_D", System.currentTimeMillis());
        GuideTripJournalActivity journal = Robolectric.buildActivity(GuideTripJournalActivity.class, journalIntent).setup().get();
        SKMapSurfaceViewIMap map = null;
        for (int i = 0; i < 100 && (map == null || map.getAllAnnotations().isEmpty()); i++) {
            settle(1);
            map = journal.findViewById(R.id.glSurface);
        }
        settle(10);
        assertEquals(1, map.getAllAnnotations().size());
        assertEquals(59.9075, map.getAllAnnotations().get(0).getLocation().getLatitude(), 1e-6);
    }
}
