/*
 * Checks that the museums list, opened in add-to-trip mode, edits the main trip: a row's
 * add/remove button inserts and deletes the place's ZVISIT row, and a place closed on the trip's
 * day asks for confirmation first. The test dates the trip, launches the list the way the trip's
 * chooser does, and counts visits straight in the database through visits() after each tap.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.velbevik.TestData;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.model.BrowseSubject;
import com.velbevik.poi.Trip;
import com.velbevik.view.browse.GuideBrowserListActivity;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class BrowseTripTest {

    /**
     * Counts the ZVISIT rows whose ZPOI equals the given place id; COUNT(*) always yields one row,
     * so moveToFirst() is enough.
     */
    private static int visits(SharePostDao db, int poiMtripId) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM ZVISIT WHERE ZPOI=" + poiMtripId, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The row's add/remove button of the named POI. */
    private static View button(Activity list, String name) {
        // Climbs up from the view that shows the name to the first ancestor holding an
        // addRemoveBtn, so the button returned is the one in that place's own row.
        View row = GuideScreensTest.find(list.getWindow().getDecorView(), name);
        while (row.findViewById(R.id.addRemoveBtn) == null) row = (View) row.getParent();
        return row.findViewById(R.id.addRemoveBtn);
    }

    /**
     * The museums' list opened as the trip's "add" chooser opens it: a row's button adds the visit, a second tap removes it;
     * a place closed on the trip's day (the Munch Museum on a Monday) asks first and is added only when confirmed.
     */
    @Test
    public void listButtonAddsAndRemovesTheVisit() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Trip trip = Trip.getMain(db);
        // Seven days on from today in GMT, then set to Monday, gives a Monday in the coming weeks;
        // the trip runs from that Monday noon to Wednesday noon, 2 × 86,400,000 = 172,800,000 ms
        // later.
        Calendar monday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        monday.add(Calendar.DATE, 7);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.set(Calendar.HOUR_OF_DAY, 12);
        trip.setStartDate(monday.getTimeInMillis());
        trip.setEndDate(monday.getTimeInMillis() + 2 * 86400000L);
        Trip.saveAndCache(trip, true, db);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GuideLauncher.openWithType(2, caller, true, BrowseSubject.ADD_TO_MY_TRIP); // as TripListFragment does for the chosen subject
        Activity list = Robolectric.buildActivity(GuideBrowserListActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        GuideScreensTest.settleTexts(list, "Fram Museum");

        button(list, "Fram Museum").performClick();
        GuideScreensTest.settleTexts(list, null);
        // 105 is the Fram Museum's id as stored in ZVISIT.ZPOI.
        assertEquals(1, visits(db, 105));
        button(list, "Fram Museum").performClick();
        GuideScreensTest.settleTexts(list, null);
        assertEquals(0, visits(db, 105));

        // Cancel is tried first, so the count is still 0 after it, and the confirmed add then
        // raises it to 1; each round taps the dialog button whose label equals the answer.
        for (String answer : new String[] {list.getString(R.string.Cancel), list.getString(R.string.Add_to_the_trip)}) {
            button(list, "Munch Museum").performClick();
            GuideScreensTest.settleTexts(list, null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(list.getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                if (answer.equals(dialog.getButton(which).getText().toString())) dialog.getButton(which).performClick();
            }
            GuideScreensTest.settleTexts(list, null);
            assertEquals(answer.equals(list.getString(R.string.Cancel)) ? 0 : 1, visits(db, 104));
        }
    }
}
