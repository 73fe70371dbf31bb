package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.more.HelpListActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TripDayWheelTest {


    /** A screen that adds an item to the trip, as the POI detail does. */
    public static class Host extends HelpListActivity implements AddToTripDialog.OnAddedListener {
        int addedToDay;

        @Override
        public void onItemAdded(int position, int addressId) {
            addedToDay = position;
        }
    }

    private Host host;

    /** Makes the main trip `days` long from tomorrow, its current day `currentDay`; returns the saved trip. */
    private static Trip trip(SharePostDao db, int days, int currentDay) {
        Trip.clearCache();
        TestData.mainTripFromTomorrow(db, days);
        db.execSQL("UPDATE ZTRIP SET ZCURRENTDAYNUMBER=" + currentDay + " WHERE ZISMAIN=1");
        Trip.clearCache();
        return Trip.getMain(db);
    }

    private AlertDialog openAddToTrip() throws InterruptedException {
        host = Robolectric.buildActivity(Host.class).setup().get();
        AddToTripDialog.showAddToTrip(host.getSupportFragmentManager());
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The add-to-trip dialog's day wheel shows the trip's days (weekday and day of month), starting on the
     * trip's current day; its arrows move it within the trip and the chosen day goes to the screen.
     */
    @Test
    public void wheelStepsThroughTheTripDays() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Trip trip = trip(db, 3, 2);
        AlertDialog add = openAddToTrip();
        TextView weekday = add.findViewById(R.id.dateTV);
        TextView number = add.findViewById(R.id.dayNumberTV);
        View previous = add.findViewById(R.id.previousDateBtn);
        View next = add.findViewById(R.id.nextDateBtn);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(trip.getStartMillis());
        day.add(Calendar.DATE, 1);
        SimpleDateFormat dd = new SimpleDateFormat("dd", AppPreferences.getLocale(add.getContext()));
        SimpleDateFormat eee = new SimpleDateFormat("EEE", AppPreferences.getLocale(add.getContext()));
        assertEquals(dd.format(day.getTime()), number.getText().toString());
        assertEquals(eee.format(day.getTime()), weekday.getText().toString());
        assertTrue(weekday.isShown());

        next.performClick();
        day.add(Calendar.DATE, 1);
        assertEquals(dd.format(day.getTime()), number.getText().toString());
        assertFalse(next.isEnabled());
        previous.performClick();
        previous.performClick();
        assertFalse(previous.isEnabled());
        next.performClick();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, host.addedToDay);
    }

    /** A one-day trip has no day to choose: the dialog shows without the wheel. */
    @Test
    public void oneDayTripHidesTheWheel() throws Exception {
        SharePostDao db = TestData.installDatabase();
        trip(db, 1, 1);
        AlertDialog add = openAddToTrip();
        assertTrue(add.isShowing());
        assertFalse(add.findViewById(R.id.dateTV).isShown());
    }
}
