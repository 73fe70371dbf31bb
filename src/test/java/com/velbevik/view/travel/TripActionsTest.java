/*
 * Robolectric tests that drive the trip screens against a local test server, covering flight-alert
 * sharing, trip deletion when the server answers and when it fails, and opening an approver's
 * voyage. Each test installs a fresh test database and builds GuideLoadVoyageActivity. Most also
 * start the server and sign up a user first. Each test then clicks real views, lets pending work
 * run with TravelTest.settle, and asserts on dialogs, toasts and ZVOYAGE rows. The static helpers
 * layout, find and toast are shared by the tests, and confirmDelete leaves both delete tests at
 * the same confirmation button.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.api.GuideApi;
import com.velbevik.api.TransportApi;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.view.fragment.travel.DeleteTripDialog;
import com.velbevik.view.fragment.travel.TripListFragment;
import com.velbevik.view.fragment.travel.TravelApprovalFragment;
import com.velbevik.view.fragment.travel.invitation.FlightInvitationDialog;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the traveller does with a whole trip: share its flights' alerts, delete it. */
@RunWith(RobolectricTestRunner.class)
public class TripActionsTest {
    /**
     * The application context from Robolectric is used for API calls, sign-up and string lookups.
     * It outlives the activities that each test builds.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * JUnit runs this after every test, including failed ones, so a server started by a test is
     * stopped before the next test installs its data.
     */
    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    static void layout(RecyclerView list) {
        // The list gets a fixed 480 by 2000 pixel size, because RecyclerView binds and attaches
        // rows only during layout; without this, getChildCount stays 0 and the row searches find
        // nothing. Only rows that fit in the 2000 pixels are attached.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** A fragment of the type anywhere under the manager (the trip list sits in a pager inside the screen's fragment). */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // The search is depth-first: each fragment is tested itself before its children, and the
        // first match in list order wins. It returns null when nothing under the manager matches.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            // Only fragments that are added are descended into.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /** The app's toasts carry their text in their own view. */
    static String toast() {
        // The result is null until a toast has been shown. The polling loops below use that null
        // as "still waiting".
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString();
    }

    /**
     * Flight alerts: the voyage's coming flight is listed; a person typed in for it is sent to the server, and once the
     * voyage is fetched again (the main voyage's rows refreshed) the dialog lists that person under the flight.
     */
    @Test
    public void flightInvitationSharesTheAlertsWithThePersonAdded() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        // The user is signed up before the activity is built, so the screen opens with that
        // account.
        TravelTest.signUp(context, "alerts@example.org");
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // createVoyage returns the server's id of the new voyage, which the fetch below uses.
        int voyageId = TravelTest.createVoyage(host, "Tromso");
        TransportApi.createTransport(context, new JSONObject().put("transport_type", "Plane").put("airline_code", "NA")
                .put("flight_number", "330").put("departure_city", "Oslo").put("arrival_city", "Tromso")
                .put("departure", "2030-06-01T08:00:00.000Z").put("arrival", "2030-06-01T10:00:00.000Z")
                .put("transport_departure_airport", new JSONObject().put("iata", "OSL"))
                .put("transport_arrival_airport", new JSONObject().put("iata", "TOS")));
        // The voyage is fetched again so the local rows include the newly created flight before
        // the dialog reads them.
        VoyageSync.fetchVoyage(voyageId, host);

        FlightInvitationDialog.show(host.getSupportFragmentManager());
        // Settling gives the dialog time to build its list before its view is read.
        TravelTest.settle(20);
        DialogFragment dialog = find(host.getSupportFragmentManager(), FlightInvitationDialog.class);
        RecyclerView flights = dialog.getView().findViewById(R.id.recyclerViewList);
        layout(flights);
        View row = null;
        // Rows are taken in order, and the first one carrying addPersonLL is kept; rows without
        // that view are skipped.
        for (int i = 0; i < flights.getChildCount() && row == null; i++) {
            if (flights.getChildAt(i).findViewById(R.id.addPersonLL) != null) row = flights.getChildAt(i);
        }
        assertNotNull(row);
        // The test expects the title to come from departure_city and arrival_city joined by " - ".
        assertEquals("Oslo - Tromso", ((TextView) row.findViewById(R.id.departureTV)).getText().toString());

        row.findViewById(R.id.addPersonLL).performClick(); // "Add a person": typed in
        TravelTest.settle(10);
        // The add-person click opens a chooser list. performItemClick at position 0 picks its
        // first entry, and the name and email form then becomes the latest dialog.
        AlertDialog how = (AlertDialog) ShadowDialog.getLatestDialog();
        how.getListView().performItemClick(null, 0, 0);
        TravelTest.settle(10);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.firstNameET)).setText("Ola");
        ((EditText) form.findViewById(R.id.emailET)).setText("ola@example.org");
        // The positive button submits the typed person to the dialog. Nothing is sent yet; sending
        // happens on waitingValidationBtn.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TravelTest.settle(10);

        // The send finishes by removing the dialog. The loop settles up to 100 times until isAdded
        // turns false, then the Done toast is checked.
        dialog.getView().findViewById(R.id.waitingValidationBtn).performClick();
        for (int i = 0; i < 100 && dialog.isAdded(); i++) TravelTest.settle(1);
        assertFalse(dialog.isAdded());
        assertEquals(context.getString(R.string.Done), toast());

        FlightInvitationDialog.show(host.getSupportFragmentManager()); // reopened on the fetched voyage
        TravelTest.settle(20);
        // The reopened dialog is a new fragment, so both the fragment and its list are looked up
        // again; the old reference is no longer added.
        dialog = find(host.getSupportFragmentManager(), FlightInvitationDialog.class);
        flights = dialog.getView().findViewById(R.id.recyclerViewList);
        layout(flights);
        TextView email = null;
        // The loop stops at the first row that has an emailTV, which is the person shown under the
        // flight.
        for (int i = 0; i < flights.getChildCount() && email == null; i++) {
            email = flights.getChildAt(i).findViewById(R.id.emailTV);
        }
        assertNotNull(email);
        assertEquals("ola@example.org", email.getText().toString());
    }

    private static int voyages(SharePostDao db) {
        // The rows are counted with plain SQL rather than through app code, so the assertions see
        // what is actually stored. COUNT(*) always returns one row, so moveToFirst succeeds even
        // on an empty table. try-with-resources closes the cursor.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM ZVOYAGE", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Opens the trip list on one owned trip, its menu, Delete: returns the confirmation's Delete button. */
    private View confirmDelete(SharePostDao db) throws Exception {
        // This helper starts the server itself, so its callers only install the database first.
        server.GuideServer.start();
        TravelTest.signUp(context, "delete@example.org");
        long now = System.currentTimeMillis();
        // The trip runs from one day ahead to five days ahead (86400000 ms is one day). Creating
        // it through this user's API session is what makes it owned.
        GuideApi.createGuideTraveler(context, "Svalbard", now + 86400000L, now + 5 * 86400000L);
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // The loading screen is given time to sync the trip down. Exactly one stored voyage is the
        // baseline that the delete tests expect to become 0 or to stay 1.
        TravelTest.settle(60);
        assertEquals(1, voyages(db));
        Fragment trips = find(host.getSupportFragmentManager(), TripListFragment.class);
        RecyclerView list = trips.getView().findViewById(R.id.recyclerViewList);
        layout(list);
        View menu = null;
        for (int i = 0; i < list.getChildCount() && menu == null; i++) {
            View button = list.getChildAt(i).findViewById(R.id.moreSettingBtn);
            // A row's menu button may be present but hidden, so only a visible one is accepted.
            if (button != null && button.getVisibility() == View.VISIBLE) menu = button;
        }
        assertNotNull(menu);
        menu.performClick();
        TravelTest.settle(20);

        DeleteTripDialog actions = find(host.getSupportFragmentManager(), DeleteTripDialog.class);
        layout(actions.recyclerView);
        // The first item of the actions list is expected to be Delete; the text assertion fails
        // the test if the order changes.
        View delete = actions.recyclerView.getChildAt(0);
        assertEquals(context.getString(R.string.Delete), ((TextView) delete.findViewById(R.id.itemBtn1)).getText().toString());
        delete.performClick();
        TravelTest.settle(10);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete sits on the confirmation's negative slot. Checking its text guards against
        // clicking the wrong button.
        View button = confirm.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(context.getString(R.string.Delete), ((TextView) button).getText().toString());
        // The button is returned unclicked so a caller can change the server's state before
        // confirming.
        return button;
    }

    /** The trip list's menu of an owned trip: Delete, confirmed, removes the trip on the server and on the device. */
    @Test
    public void deleteTripDialogDeletesTheTrip() throws Exception {
        SharePostDao db = TestData.installDatabase();
        confirmDelete(db).performClick();
        // Up to 100 settles are allowed; the first toast marks the end of the delete.
        for (int i = 0; i < 100 && toast() == null; i++) TravelTest.settle(1);

        // The test expects the server to answer 204 to listing this user's voyages once the only
        // trip is gone.
        assertEquals(204, GuideApi.getUserVoyages(context).statusCode);
        assertEquals(0, voyages(db));
        assertEquals(context.getString(R.string.Done), toast());
    }

    /** When the server can't be reached the trip stays, on the device too, and the screen says so. */
    @Test
    public void deleteTripKeepsTheTripWhenTheServerFails() throws Exception {
        SharePostDao db = TestData.installDatabase();
        View delete = confirmDelete(db);
        // The server is stopped and the guides.server property is pointed at port 1 on the local
        // host, where nothing listens. The finally block clears the property so later tests are
        // not affected.
        server.GuideServer.stop();
        System.setProperty("guides.server", "http://localhost:1");
        try {
            delete.performClick();
            android.app.Dialog message = null;
            // The latest dialog may be the confirmation or another dialog, so only one whose
            // message view holds the cannot-delete text ends the wait.
            for (int i = 0; i < 100 && message == null; i++) {
                TravelTest.settle(1);
                android.app.Dialog latest = ShadowDialog.getLatestDialog();
                if (latest != null && latest.findViewById(android.R.id.message) != null
                        && context.getString(R.string.Cannot_delete_your_trip___Please_try_again)
                        .equals(((TextView) latest.findViewById(android.R.id.message)).getText().toString())) message = latest;
            }
            assertNotNull(message);
            // The voyage row is still stored after the failure.
            assertEquals(1, voyages(db));
        } finally {
            System.clearProperty("guides.server");
        }
    }

    /** Travel approval: an approver's voyage is listed under Approvals; a tap makes it the main voyage and opens it. */
    @Test
    public void travelApprovalOpensTheApproversVoyage() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // The approver's voyage is written straight into the database, without any server. Its id
        // 900 and ZISMAIN 0 are what the final query checks.
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZNAME, ZROLE, ZISMAIN) VALUES (900, 'Team offsite', 'approver', 0)");
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        TravelApprovalFragment approvals = null;
        // The test polls for the approvals fragment. If it never appears, approvals stays null and
        // the next line fails the test with an exception.
        for (int i = 0; i < 60 && approvals == null; i++) {
            TravelTest.settle(1);
            approvals = find(host.getSupportFragmentManager(), TravelApprovalFragment.class);
        }
        RecyclerView list = approvals.getView().findViewById(R.id.recyclerViewList);
        // The test waits until the list's adapter exists and holds at least one row before laying
        // it out.
        for (int i = 0; i < 60 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) TravelTest.settle(1);
        layout(list);
        View row = list.getChildAt(0);
        assertEquals("Team offsite", ((TextView) row.findViewById(R.id.titleNameTV)).getText().toString());
        // Activities started before the tap are cleared, so the loop below sees only the one the
        // tap starts.
        org.robolectric.Shadows.shadowOf(host).clearNextStartedActivities();
        row.performClick();
        android.content.Intent next = null;
        for (int i = 0; i < 60 && next == null; i++) {
            TravelTest.settle(1);
            next = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        }
        assertEquals(GuideVoyageActivity.class.getName(), next.getComponent().getClassName());
        // The tap must have marked voyage 900 as the main voyage, so its ZISMAIN is now 1.
        try (Cursor c = db.rawQuery("SELECT ZISMAIN FROM ZVOYAGE WHERE ZIDMTRIP=900", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
