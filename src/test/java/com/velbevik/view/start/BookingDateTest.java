/*
 * Checks the booking-date screen under Robolectric. Each test starts the activity with a partner
 * link and a place name, drives the date controls and the next button, then looks for the
 * WebViewDialog that the screen adds to its fragment manager. setUp installs the test database
 * before the activity is built. webDialog polls the main looper for the dialog, while webDialogNow
 * checks once. Expected URLs are rebuilt from the device clock: the link followed by checkin and
 * checkout parameters in yyyy-MM-dd.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.view.BookingDateActivity;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.web.WebViewDialog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookingDateTest {

    /**
     * Rebuilt by setUp before every test, so no test sees another test's dates.
     */
    private BookingDateActivity booking;

    @Before
    public void setUp() throws Exception {
        // The database goes in first, so it is in place when setup() runs the activity's
        // lifecycle.
        TestData.installDatabase();
        // The place name travels under "facebook-session"; the first test reads it back from
        // poiNameTv.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDateActivity.class)
                .putExtra("LINK_KEY", "https://hotels.example/book?hotel=7").putExtra("facebook-session", "Hotel Bristol");
        booking = Robolectric.buildActivity(BookingDateActivity.class, intent).setup().get();
    }

    private WebViewDialog webDialog() throws InterruptedException {
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, about 5 s of wall time,
        // because the dialog can be added after work that posts back later. Returns null if it
        // never appears, and the callers either assert on that or dereference it.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (androidx.fragment.app.Fragment f : booking.getSupportFragmentManager().getFragments()) {
                if (f instanceof WebViewDialog) return (WebViewDialog) f;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The default stay (from tomorrow, two nights) is appended to the partner link, opened in the web dialog. */
    @Test
    public void nextOpensTheBookingPageWithTheStayDates() throws Exception {
        assertEquals("Hotel Bristol", ((android.widget.TextView) booking.findViewById(R.id.poiNameTv)).getText().toString());
        booking.findViewById(R.id.nextBtn).performClick();

        WebViewDialog dialog = webDialog();
        assertNotNull(dialog);
        // Check-in is today plus one day and checkout is check-in plus two. A run on the 10th
        // expects 11 and 13, and Calendar.add carries across month ends.
        Calendar day = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        day.add(Calendar.DAY_OF_MONTH, 1);
        String checkin = format.format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals("https://hotels.example/book?hotel=7&checkin=" + checkin + "&checkout=" + format.format(day.getTime()),
                dialog.getArguments().getString("url_web_view_key"));
    }

    /** A departure before the arrival is refused with a message and opens nothing. */
    @Test
    public void departureBeforeArrivalIsRefused() throws Exception {
        TowDateFragment dates = (TowDateFragment) booking.getSupportFragmentManager().findFragmentById(R.id.dateFragment);
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        // Arrival is five days ahead and departure two days ahead, so departure falls three days
        // before arrival.
        dates.setDates(System.currentTimeMillis() + 5 * day, System.currentTimeMillis() + 2 * day, true, booking);
        booking.findViewById(R.id.nextBtn).performClick();

        // Waits up to 100 rounds for a toast. If none comes, getLatestToast stays null and the
        // next line fails on it.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(Screens.texts(ShadowToast.getLatestToast().getView()).contains(booking.getString(R.string.Your_departure_date_must_be_after_your_arrival_date)));
        // A single check is enough here, because the toast already shows that the click was
        // handled.
        assertEquals(null, webDialogNow());
    }

    /** The arrival date picker (DateRangeFragment) sets the stay's check-in, shown on the screen and sent with the link. */
    @Test
    public void arrivalPickerSetsTheCheckinDate() throws Exception {
        // Tapping the arrival row opens a DatePickerDialog. The test sets it two days ahead and
        // confirms with the positive button.
        booking.findViewById(R.id.dateTripArrivalLL).performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The day number is shown zero-padded to two digits, so the 5th reads "05".
        assertEquals(String.format("%02d", day.get(Calendar.DAY_OF_MONTH)),
                ((android.widget.TextView) booking.findViewById(R.id.dayNumberArrivalTV)).getText().toString());

        booking.findViewById(R.id.nextBtn).performClick();
        WebViewDialog dialog = webDialog();
        // Only the check-in parameter is asserted here; the checkout value is left unchecked.
        assertTrue(dialog.getArguments().getString("url_web_view_key").contains("&checkin=" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())));
    }

    /**
     * Unlike webDialog, this neither idles nor waits, so it reports only what is already attached.
     */
    private WebViewDialog webDialogNow() {
        for (androidx.fragment.app.Fragment f : booking.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewDialog) return (WebViewDialog) f;
        }
        return null;
    }
}
