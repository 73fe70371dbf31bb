/*
 * Robolectric test that opens the date-selection and add-to-trip dialogs on a host activity that
 * stands in for the screen receiving their answers. The host records each callback's arguments in
 * an array that stays null until a dialog's positive button is pressed. With a three-day main trip
 * starting tomorrow, the dates dialog must answer the item id with days 1 to 3, and the add dialog
 * must answer day 1.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Trip;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.trip.MyTripActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** A screen that takes the dialogs' answers, as the POI detail does. */
    public static class Host extends MyTripActivity implements DateSelectionDialog.DatesSelectedListener, AddToTripDialog.OnAddedListener {
        /**
         * Item id, first day and last day, as handed to onDatesSelected; null until the dates
         * dialog saves.
         */
        int[] dates;
        /**
         * Day and address id from onItemAdded; null until the add dialog saves.
         */
        int[] added;

        @Override
        public void onDatesSelected(int itemId, int fromIndex, int toIndex) {
            dates = new int[] {itemId, fromIndex, toIndex};
        }

        @Override
        public void onItemAdded(int position, int addressId) {
            added = new int[] {position, addressId};
        }
    }

    /** Date selection and add-to-trip, on a three-day trip: saving hands the chosen days back to the screen. */
    @Test
    public void dateAndAddToTripDialogsAnswerTheScreen() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // Cleared before the trip is written so Trip reads the new main trip rather than one
        // cached by an earlier test.
        Trip.clearCache();
        TestData.mainTripFromTomorrow(db, 3);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TravelTest.settle(10);

        DateSelectionDialog.showForPoi(host.getSupportFragmentManager(), 101);
        TravelTest.settle(20);
        // Opening the dialog alone must not report dates; they come only when the user saves.
        assertNull(host.dates);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TravelTest.settle(10);
        assertArrayEquals(new int[] {101, 1, 3}, host.dates); // the whole trip by default

        AddToTripDialog.showAddToTrip(host.getSupportFragmentManager());
        TravelTest.settle(20);
        Dialog add = ShadowDialog.getLatestDialog();
        ((AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TravelTest.settle(10);
        // With no day changed, the add dialog answers day 1. The address id is not checked.
        assertEquals(1, host.added[0]);
    }
}
