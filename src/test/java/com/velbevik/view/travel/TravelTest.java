/*
 * Robolectric tests for the trip screens: trip list, voyage screen, activity, transport and flight
 * dialogs, expenses, chat and the agency screen. Most tests install a test database, start the
 * local server, sign an account up with signUp and make a main voyage with createVoyage, then
 * drive views with clicks and synthetic touches. Background work is let through with settle, and
 * sync service actions are run directly with runSync. Results are checked on screen and by reading
 * the voyage or expenses back from the server through the app's API classes.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.velbevik.TestData;
import com.velbevik.api.ExpenseApi;
import com.velbevik.api.GuideApi;
import com.velbevik.api.TransportApi;
import com.velbevik.api.UserApi;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.UserProfile;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.chat.ChatConversationFragment;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.expenses.EmailDialog;
import com.velbevik.view.fragment.expenses.ExpensesListDialog;
import com.velbevik.view.fragment.flight.SearchFlightResultDialog;
import com.velbevik.view.fragment.transport.AlertDialogFragment;
import com.velbevik.view.fragment.travel.ActivityDetailDialog;
import com.velbevik.view.fragment.travel.FlightInfoDialog;
import com.velbevik.view.fragment.travel.activityedit.AddTravelItemDialog;
import com.velbevik.view.fragment.travel.create.AddTravelDialog;
import com.velbevik.view.guide.GuideScreensTest;
import com.velbevik.view.travel.adapter.GuideVoyageAdapter;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The package-private static helpers here are also called from other tests of this package, such
 * as ReceiptUploadTest.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelTest {

    @After
    public void stopServer() {
        // Runs after every test, failed ones included; tests that never start the server still
        // pass through it.
        server.GuideServer.stop();
    }

    /** Signs a new account up on the stand-in through the app's own call and keeps its token as the app does. */
    static void signUp(Context context, String email) throws Exception {
        // The JSON answer carries the token under auth_data.user_auth_token and the account id
        // under user.id.
        ApiResponse<String> answer = UserApi.registerUser("Ann", "Berg", "secret123", "NO", "Oslo", email, false, context);
        JSONObject body = new JSONObject(answer.body);
        // Token and id are set on the loaded profile before it is saved, so later API calls go out
        // as this account.
        UserProfile profile = AppPreferences.getInstance(context).loadUserInfo(context);
        profile.setAuthenticationToken(body.getJSONObject("auth_data").getString("user_auth_token"), context);
        profile.userId = body.getJSONObject("user").getInt("id");
        AppPreferences.getInstance(context).saveUserInfo(profile, context);
        // the traveller's agency, as a voyage sync leaves it
        SharePostDao.getInstance(context).execSQL("INSERT INTO ZGROUPINFO (ZGROUPID, ZUSER, ZNAME) VALUES (7, ?, 'Agency')",
                new String[] {String.valueOf(profile.userId)});
    }

    /**
     * Each round runs what is queued on the main looper, then sleeps 30 ms so worker threads can
     * finish and post their results for the next round; settle(20) waits about 0.6 s.
     */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
    }

    /** Creating a travel from the trip list's add button: an empty name is refused, a named one reaches the server. */
    @Test
    public void createTravelChecksTheNameThenSavesIt() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "ann@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // Lets the screen's first loads finish before the dialog is shown over it.
        settle(20);
        AddTravelDialog.showDialog(activity.getSupportFragmentManager(), true);
        settle(10);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AddTravelDialog.class.toString());
        assertNotNull(dialog);
        // The same button view is clicked twice, first with the name empty, then with a name.
        android.view.View save = dialog.getView().findViewById(R.id.waitingValidationBtn);

        save.performClick(); // empty name
        settle(20);
        // The test expects status 204 while the account has no voyage on the server, so any
        // request sent by the empty form would change it.
        assertEquals(204, GuideApi.getUserVoyages(context).statusCode); // nothing was sent

        ((EditText) dialog.getView().findViewById(R.id.travelNameET)).setText("Oslo weekend");
        save.performClick();
        // About 1.8 s for the create request and its answer.
        settle(60);
        String voyages = GuideApi.getUserVoyages(context).body;
        // The whole body is passed as the failure message, so a failed run shows what the server
        // listed.
        assertTrue(voyages, voyages.contains("Oslo weekend"));
    }

    /** The trip list screen turned (recreated) before its first loads end: their results reach the destroyed screen, and nothing crashes. */
    @Test
    public void turnedWhileLoadingDoesNotCrash() throws Exception {
        // No server is started: this test checks only that nothing throws, not what the loads
        // return.
        TestData.installDatabase();
        // AsyncTask work goes to a paused executor and is held there until runAll, so loads begun
        // by the first screen are still pending when it is recreated.
        org.robolectric.android.util.concurrent.PausedExecutorService loads = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(loads);
        // setup() starts the loads; recreate() destroys that instance and builds a new one before
        // any load has finished.
        Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().recreate();
        // Runs the held loads now, so their results are delivered after the first screen is gone.
        loads.runAll();
        settle(5);
    }

    /** A voyage of the signed-up account, saved locally as the create form does, made the main one. */
    static int createVoyage(GuideLoadVoyageActivity activity, String name) throws Exception {
        // The voyage spans seven days: 7 * 86,400,000 ms = 604,800,000 ms after now.
        long now = System.currentTimeMillis();
        ApiResponse<String> created = GuideApi.createGuideTraveler(activity, name, now, now + 7 * 86400000L);
        // Saves the server's answer into the local database, as the create form does.
        VoyageQueries.fetchVoyageStatus(created, activity);
        int voyageId = new JSONObject(created.body).getInt("voyage_id");
        // Making it main is what the voyage screen and the expenses list pick up in the tests that
        // call this helper.
        VoyageQueries.setTripAsMain(SharePostDao.getInstance(activity), voyageId);
        return voyageId;
    }

    /** Runs a sync action of the app's sync service, as the job queued for it does. */
    static void runSync(int action) {
        // onHandleWork is called directly on a service built by Robolectric, so the sync runs on
        // the test thread and is done when this returns; actions 8 and 16 are used below.
        Robolectric.buildService(AutoSyncManadgerIntentService.class).get().onHandleWork(new Intent().putExtra("action", action));
    }

    /** The voyage screen, once the voyage fetch its start queued (sync action 16) has run. */
    static GuideVoyageActivity openVoyage() throws Exception {
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
        // Gives the screen's start time to post its work before the voyage fetch is run by hand.
        settle(10);
        runSync(16);
        settle(40);
        return voyage;
    }

    /** The voyage screen's row showing the text, once the list is laid out. */
    static View row(GuideVoyageActivity voyage, String text) {
        RecyclerView rows = voyage.findViewById(R.id.recyclerViewList);
        // The list must be laid out before its rows exist as child views to search.
        TripActionsTest.layout(rows);
        // find may return a view nested inside a row; the loop that follows climbs to the row
        // itself, so clicks reach the row's listener. Null is returned when no row shows the text.
        View found = GuideScreensTest.find(rows, text);
        while (found != null && found.getParent() != rows) found = (View) found.getParent();
        return found;
    }

    /** Taps the voyage screen's menu button, then the menu's button with the word ("Add", "Edit"). */
    static void tapMenu(GuideVoyageActivity voyage, String word) throws InterruptedException {
        // The latest dialog after this click is taken to be the menu; the button is found by its
        // visible word in its decor view.
        voyage.findViewById(R.id.bmb).performClick();
        settle(2);
        GuideScreensTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), word).performClick();
        settle(10);
    }

    /** An activity made on the server (another device), opened from its row on the voyage screen. */
    static ActivityDetailDialog openActivity(Context context, String name) throws Exception {
        // Created through the API, not the screen, so the voyage screen learns of it only from its
        // own fetch in openVoyage.
        GuideApi.createActivities(context, new JSONObject().put("activities", new JSONObject().put("name", name).put("activity_type", "activity")
                .put("venue", "Grieghallen").put("start_date", "2030-05-03T19:00:00.000Z").put("end_date", "2030-05-03T21:00:00.000Z")));
        GuideVoyageActivity voyage = openVoyage();
        row(voyage, name).performClick();
        settle(20);
        // The detail dialog is looked up in the voyage screen's fragment manager after the row's
        // tap has had time to open it.
        return TripActionsTest.find(voyage.getSupportFragmentManager(), ActivityDetailDialog.class);
    }

    /** From its row, the activity's detail: Delete removes the activity on the server and closes the detail. */
    @Test
    public void activityDeleteButtonDeletesTheActivity() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "bo@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // The voyage id is kept to read the voyage back from the server at the end.
        int voyageId = createVoyage(activity, "Bergen");
        ActivityDetailDialog dialog = openActivity(context, "Concert");
        // Checks the detail opened for the right activity before its buttons are used.
        assertEquals("Concert", ((TextView) dialog.getView().findViewById(R.id.titleTV)).getText().toString());

        // The current address is saved so it can be put back after the failing attempt.
        String server = System.getProperty("guides.server");
        System.setProperty("guides.server", "http://localhost:1"); // server unreachable: the detail stays for another try
        dialog.getView().findViewById(R.id.waitingDeleteBtn).performClick();
        settle(60);
        // Restored before the second click, so the retry goes to the running server.
        System.setProperty("guides.server", server);
        // After the failed delete the detail must still be attached, ready for another try.
        assertTrue(dialog.isAdded());

        // Same button, now reaching the server; 60 rounds leave about 1.8 s for the delete.
        dialog.getView().findViewById(R.id.waitingDeleteBtn).performClick();
        settle(60);
        // Version 0 is passed to getVoyage; the test expects the activity's name to be gone from
        // the voyage's body.
        assertFalse(GuideApi.getVoyage(context, voyageId, 0).body.contains("Concert"));
        // A successful delete closes the detail.
        assertFalse(dialog.isAdded());
    }

    /** The activity detail's Edit opens the form with the activity's fields; a new name is saved on the server. */
    @Test
    public void activityEditFormSavesTheActivity() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "bu@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = createVoyage(activity, "Bergen");
        ActivityDetailDialog detail = openActivity(context, "Concert");
        detail.getView().findViewById(R.id.editBtn).performClick();
        settle(20);
        // The edit form is a child fragment of the detail, not of the screen.
        DialogFragment form = TripActionsTest.find(detail.getChildFragmentManager(), AddTravelItemDialog.class);
        View fields = form.getView();
        // The venue field must already hold the value the activity was created with, which shows
        // the form was filled from it.
        assertEquals("Grieghallen", ((EditTextAutoCompleteTVMtrip) fields.findViewById(R.id.venueET)).getText().toString());
        EditTextMtrip title = fields.findViewById(R.id.titleET);
        title.setText("Concert at Grieghallen");
        fields.findViewById(R.id.waitingValidationBtn).performClick();
        // Polls for at most 100 rounds and stops as soon as the form closes, which is taken as the
        // save having finished.
        for (int i = 0; i < 100 && form.isAdded(); i++) settle(1);
        // Read back from the server, not from the screen, to prove the new title was sent.
        assertTrue(GuideApi.getVoyage(context, voyageId, 0).body.contains("Concert at Grieghallen"));
    }

    /**
     * The voyage menu's Add offers the agency's Activity; its form's Add lists the activity at once. Its detail's Edit, a new
     * title and Save show the title in the reopened detail and on the row.
     */
    @Test
    public void activityAddedAndEditedShowsOnTheVoyage() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "ka@example.org");
        // The list screen is only needed as a context for creating the main voyage.
        createVoyage(Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get(), "Molde");
        GuideVoyageActivity voyage = openVoyage();
        tapMenu(voyage, "Add");
        // The menu's Add opens a dialog listing item kinds; its list is laid out so its rows can
        // be searched.
        RecyclerView choices = TripActionsTest.find(voyage.getSupportFragmentManager(), AddItemDialog.class).getView().findViewById(R.id.listView);
        TripActionsTest.layout(choices);
        ((View) GuideScreensTest.find(choices, voyage.getString(R.string.Activity)).getParent()).performClick();
        settle(10);
        DialogFragment form = TripActionsTest.find(voyage.getSupportFragmentManager(), AddTravelItemDialog.class);
        ((EditText) form.getView().findViewById(R.id.titleET)).setText("Jazz night");
        form.getView().findViewById(R.id.waitingValidationBtn).performClick();
        for (int i = 0; i < 100 && form.isAdded(); i++) settle(1);
        // The toast is checked right after the form closes, before other messages can replace it.
        assertEquals(voyage.getString(R.string.The_activity_has_been_created), TripActionsTest.toast());
        settle(10);
        // The new row must be on the list without any sync being run.
        row(voyage, "Jazz night").performClick();
        settle(20);
        ActivityDetailDialog detail = TripActionsTest.find(voyage.getSupportFragmentManager(), ActivityDetailDialog.class);
        detail.getView().findViewById(R.id.editBtn).performClick();
        settle(20);
        // The edit form again hangs off the detail's child fragment manager.
        form = TripActionsTest.find(detail.getChildFragmentManager(), AddTravelItemDialog.class);
        ((EditText) form.getView().findViewById(R.id.titleET)).setText("Jazz at the harbour");
        form.getView().findViewById(R.id.waitingValidationBtn).performClick();
        for (int i = 0; i < 100 && form.isAdded(); i++) settle(1);
        settle(20);
        // Looked up again after the save, so the assertion reads whichever detail instance is
        // shown now.
        detail = TripActionsTest.find(voyage.getSupportFragmentManager(), ActivityDetailDialog.class);
        assertEquals("Jazz at the harbour", ((TextView) detail.getView().findViewById(R.id.titleTV)).getText().toString());
        // The voyage list's row must show the new title as well.
        assertNotNull(row(voyage, "Jazz at the harbour"));
    }

    /**
     * An organized trip with notes shows its map row before the items: whatever row was bound before it, the map row is
     * the first item's (the earlier activity), and its tap opens that item.
     */
    @Test
    public void organizedTripMapRowOpensTheFirstItem() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "ma@example.org");
        createVoyage(Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get(), "Fjords");
        // Concert (3 May) is made before Fjord tour (5 May), so Concert is the earlier item.
        GuideApi.createActivities(context, new JSONObject().put("activities", new JSONObject().put("name", "Concert").put("activity_type", "activity")
                .put("venue", "Grieghallen").put("start_date", "2030-05-03T19:00:00.000Z").put("end_date", "2030-05-03T21:00:00.000Z")));
        GuideApi.createActivities(context, new JSONObject().put("activities", new JSONObject().put("name", "Fjord tour").put("activity_type", "activity")
                .put("venue", "Pier 3").put("start_date", "2030-05-05T09:00:00.000Z").put("end_date", "2030-05-05T15:00:00.000Z")));
        GuideVoyageActivity voyage = openVoyage();
        RecyclerView rows = voyage.findViewById(R.id.recyclerViewList);
        TripActionsTest.layout(rows);
        GuideVoyageAdapter adapter = (GuideVoyageAdapter) rows.getAdapter();
        // Set on the adapter's voyage object directly, since the voyage made by createVoyage is
        // not an organized trip.
        adapter.voyage.travelType = "organized_trip"; // an agency's organized trip
        adapter.voyage.hasNotes = true; // with notes: nothing in the voyage load sets it yet
        // Rebinds every row so the map row appears; the second layout then builds it.
        adapter.notifyDataSetChanged();
        TripActionsTest.layout(rows);
        View map = null;
        // Stops at the first row that holds the map button, whatever its position.
        for (int i = 0; i < rows.getChildCount() && map == null; i++) {
            map = rows.getChildAt(i).findViewById(R.id.show_map_btn);
        }
        assertNotNull(map);
        map.performClick();
        settle(20);
        ActivityDetailDialog detail = TripActionsTest.find(voyage.getSupportFragmentManager(), ActivityDetailDialog.class);
        assertNotNull(detail);
        // The tap must open the earlier activity, Concert, not the row bound before the map row.
        assertEquals("Concert", ((TextView) detail.getView().findViewById(R.id.titleTV)).getText().toString());
    }

    /**
     * The main voyage's Oslo day, whose first visit (Vigeland park) has a guide picture stored without a URL, as a guide
     * sync stores it: the voyage screen shows the day under the visit's name.
     */
    @Test
    public void mainTripDayWithAPictureWithoutUrlShows() throws Exception {
        // No server is started: everything the screen shows comes from the rows inserted here.
        SharePostDao db = TestData.installDatabase();
        // the voyage, its main trip's day and the visit's picture a sync leaves
        long start = System.currentTimeMillis() + 86400000L;
        // start is one day from now (+86,400,000 ms) and the voyage ends two days after that. Ids
        // match across rows: ZMAINTRIP 55 is the ZTRIP row's ZIDSHARE and the destination's
        // ZMAINTRIP, the visit's ZTRIP 40 is that trip's Z_PK, and POI id 900 links the visit, the
        // POI and its picture.
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN, ZMAINTRIP, ZTRAVELTYPE, ZNAME, ZSTARTDATE, ZENDDATE) VALUES (7, 1, 55, 'default', 'Oslo weekend', "
                + start + ", " + (start + 2 * 86400000L) + ")");
        db.execSQL("INSERT INTO ZTRIP (Z_PK, ZIDSHARE, ZNAME, ZISMAIN) VALUES (40, 55, 'Oslo', 1)");
        db.execSQL("INSERT INTO ZDESTINATIONS (ZIDMTRIP, ZVOYAGEID, ZSHOWINDESTINATION, ZGUIDESKU, ZGUIDENAME, ZMAINTRIP, ZDAY, ZDAYDESTINATION, ZDAYINTRIP,"
                + " ZSTARTDATE, ZENDDATE) VALUES (300, 7, 1, 'oslo', 'Oslo', 55, 1, 1, 1, " + start + ", " + start + ")");
        db.execSQL("INSERT INTO ZPOI (Z_PK, ZIDSHARE, ZNAME) VALUES (90, 900, 'Vigeland park')");
        db.execSQL("INSERT INTO ZVISIT (ZTRIP, ZDAYNUMBER, ZPOIIDSHARE, ZPERIODTYPE) VALUES (40, 1, 900, 7)");
        db.execSQL("INSERT INTO ZPICTURE (ZPOIIDSHARE, ZIMAGEFILENAME, ZIDMTRIP, ZURI) VALUES (900, 'vigeland.jpg', 5001, '')");

        // Opened without runSync, so no fetch replaces the inserted rows; 40 rounds let the local
        // load finish.
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
        settle(40);
        // The day row is found by the visit's name, which is only shown if the picture row did not
        // stop the day from loading.
        assertNotNull(row(voyage, "Vigeland park"));
    }

    /** Expenses: the add form creates one on the server, which its sync lists; a listed row swiped left goes, and so does the server's. */
    @Test
    public void expensesAddListAndSwipeToDelete() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "cy@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = createVoyage(activity, "Tromso");
        ExpensesListDialog.show(activity.getSupportFragmentManager());
        settle(20);
        DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ExpensesListDialog.class.toString());
        RecyclerView rows = list.getView().findViewById(R.id.recyclerViewList);
        // A new voyage starts with no expenses listed.
        assertEquals(0, rows.getAdapter().getItemCount());

        list.getView().findViewById(R.id.addBtn).performClick();
        settle(10);
        // The add form is a child of the list dialog, found by its class name as tag.
        DialogFragment form = (DialogFragment) list.getChildFragmentManager().findFragmentByTag(EmailDialog.class.toString());
        // Clicked with no field filled, so the form must refuse and warn.
        form.getView().findViewById(R.id.validateBtn).performClick(); // no amount
        assertNotNull(ShadowToast.getLatestToast()); // "Please fill every fields"; the one expense below is the valid one
        ((EditText) form.getView().findViewById(R.id.amountET)).setText("12.5");
        ((EditText) form.getView().findViewById(R.id.vendorET)).setText("Kiosk");
        form.getView().findViewById(R.id.validateBtn).performClick();
        settle(40);
        // The server's list for this voyage must hold exactly the one valid expense.
        JSONArray expenses = new JSONObject(ExpenseApi.listExpenses(voyageId, context).body).getJSONArray("expenses");
        assertEquals(1, expenses.length());
        assertEquals("Kiosk", expenses.getJSONObject(0).getString("vendor"));

        // The list shows nothing new until action 8 has pulled the server's expense into the local
        // database.
        runSync(8); // the expense sync the form queued: the list shows the server's expense
        settle(20);
        int before = rows.getAdapter().getItemCount();
        assertTrue(before > 0);
        // The count must stay at 3 after several reloads, so a reload must not add decorations
        // again.
        assertEquals(3, rows.getItemDecorationCount()); // row spacing, swipe helper and the current headers, however often the list reloaded
        // Sized exactly 480 by 800 px so the rows get real bounds for the touch coordinates below.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        View row = rows.getChildAt(rows.getChildCount() - 1);
        // y is one pixel below the middle of the last row, so the swipe stays inside that row.
        float y = row.getTop() + row.getHeight() / 2f + 1;
        // Drags from 5 px inside the right edge to x 0: a left swipe across almost the full width.
        swipe(rows, rows.getWidth() - 5f, y, 0, y);
        settle(20);
        // Moves the looper clock 2.1 s ahead so delayed work posted by the swipe, due within that
        // time, runs now.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        settle(40);
        // Fewer rows than before the swipe, and the server's list for the voyage must be empty
        // too.
        assertTrue(rows.getAdapter().getItemCount() < before);
        assertEquals(0, new JSONObject(ExpenseApi.listExpenses(voyageId, context).body).getJSONArray("expenses").length());
    }

    /** My Trips fetches the account's voyages, keeps them in the database and lists them under the agency's name; a tap opens one. */
    @Test
    public void tripListLoadsTheAccountsVoyages() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "di@example.org");
        long now = System.currentTimeMillis();
        // Made through the API before the screen opens, so the screen must fetch it from the
        // server.
        GuideApi.createGuideTraveler(context, "Lofoten", now, now + 86400000L); // made on another device
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // About 1.8 s for the fetch and the database save.
        settle(60);
        // The fetched voyage must be in ZVOYAGE; the first row is read, and this test creates no
        // other voyage.
        try (android.database.Cursor names = db.rawQuery("SELECT ZNAME FROM ZVOYAGE", null)) {
            assertTrue(names.moveToFirst());
            assertEquals("Lofoten", names.getString(0));
        }
        assertTrue(GuideScreensTest.find(activity.getWindow().getDecorView(), "Agency").getHeight() > 0); // laid out, not squeezed
        // isShown with a non-zero height means the row is really visible, not only present in the
        // view tree.
        View row = GuideScreensTest.find(activity.getWindow().getDecorView(), "Lofoten");
        assertTrue(row.isShown() && row.getHeight() > 0);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // Clears earlier start requests, so the next one read is the tap's.
        org.robolectric.Shadows.shadowOf(activity).clearNextStartedActivities();
        row.performClick();
        settle(20);
        // The tap must start the voyage screen.
        assertEquals(GuideVoyageActivity.class.getName(), org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The voyage screen fetches the voyage as it opens and lists its items; pulling the list down fetches it again (an
     * item added elsewhere shows) and the spinner stops.
     */
    @Test
    public void voyageScreenShowsTheItinerary() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "ed@example.org");
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        createVoyage(host, "Stavanger");
        GuideApi.createActivities(context, new JSONObject().put("activities",
                new JSONObject().put("name", "Fjord cruise").put("activity_type", "tour").put("start_date", "2030-05-03T10:00:00.000Z")));
        GuideVoyageActivity voyage = openVoyage();
        assertNotNull(row(voyage, "Fjord cruise"));

        // Added after the screen has loaded; it may show only after the pull's sync.
        GuideApi.createActivities(context, new JSONObject().put("activities",
                new JSONObject().put("name", "Glacier walk").put("activity_type", "tour").put("start_date", "2030-05-04T10:00:00.000Z")));
        SwipeRefreshLayout pull = voyage.findViewById(R.id.swiperefresh);
        float density = voyage.getResources().getDisplayMetrics().density;
        // Starts 10 px from the top and drags 400 dp at the screen's density; at half rate that
        // counts as 200 dp.
        swipe(pull, pull.getWidth() / 2f, 10, pull.getWidth() / 2f, 10 + 400 * density); // past the 150 dp the pull needs (at half rate)
        settle(20);
        // The spinner must turn on from the gesture alone and stay on until the sync has run.
        assertTrue(pull.isRefreshing());
        // After this sync the spinner must stop and the new activity must be listed.
        runSync(16); // the forced sync the pull queued
        settle(20);
        assertFalse(pull.isRefreshing());
        assertNotNull(row(voyage, "Glacier walk"));
    }

    /** The agency screen's phone dials the agency's number (brackets and spaces dropped). */
    @Test
    public void agencyPhoneDialsTheAgency() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        signUp(RuntimeEnvironment.getApplication(), "ag@example.org");
        // Updates every ZGROUPINFO row; only the one signUp inserted exists.
        db.execSQL("UPDATE ZGROUPINFO SET ZPHONE = ?", new String[] {"+47 (0)22 33 44 55"}); // the agency's phone (the stand-in's agencies have none)
        GuideYourAgencyActivity agency = Robolectric.buildActivity(GuideYourAgencyActivity.class).setup().get();
        settle(20);
        // The dial intent is read at once, with no settle: the click is expected to start it
        // directly.
        agency.findViewById(R.id.phoneITV).performClick();
        Intent dial = org.robolectric.Shadows.shadowOf(agency).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // "+47 (0)22 33 44 55" must become "+4722334455": spaces are dropped, and the bracketed 0
        // goes with its brackets.
        assertEquals("tel:+4722334455", dial.getDataString());
    }

    /** Transport form: without a name nothing is sent; a named car rental is created on the server. */
    @Test
    public void transportFormChecksTheNameThenCreatesTheTransport() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "fi@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = createVoyage(activity, "Narvik");
        // Opened straight from the list screen with the arguments -1, "Car" and null.
        AlertDialogFragment.show(activity.getSupportFragmentManager(), -1, "Car", null);
        settle(10);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.toString());
        View save = dialog.getView().findViewById(R.id.waitingValidationBtn);
        save.performClick();
        settle(20);
        // With no name saved, the voyage body must not hold a "transports" key at all.
        assertFalse(GuideApi.getVoyage(context, voyageId, 0).body.contains("\"transports\""));

        ((EditText) dialog.getView().findViewById(R.id.nameETM)).setText("Hertz Narvik");
        save.performClick();
        settle(60);
        // The typed name must reach the server's voyage.
        assertTrue(GuideApi.getVoyage(context, voyageId, 0).body.contains("Hertz Narvik"));
    }

    /** Flight detail: the flight's company, number and gate are shown; a missing gate shows "-". */
    @Test
    public void flightDetailShowsTheFlight() throws Exception {
        // No server is started: the dialog gets the flight as a JSON string and shows it without a
        // request.
        TestData.installDatabase();
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        JSONObject flight = new JSONObject().put("id", 5).put("transport_type", "Flight").put("airline_company", "Nordic Air")
                .put("airline_code", "NA").put("flight_number", "123").put("departure_city", "Oslo").put("arrival_city", "Bergen")
                .put("departure", "2030-05-03T10:00:00.000Z").put("arrival", "2030-05-03T11:00:00.000Z");
        FlightInfoDialog.showFlightInfo(activity.getSupportFragmentManager(), flight.toString(), 0);
        settle(10);
        // The tag is the class name plus the index passed as showFlightInfo's last argument, here
        // 0.
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FlightInfoDialog.class.toString() + 0)).getView();
        assertEquals("Nordic Air", ((TextView) view.findViewById(R.id.companyValueTV)).getText().toString());
        // Airline code and flight number are shown joined by one space.
        assertEquals("NA 123", ((TextView) view.findViewById(R.id.transporNumberValueTV)).getText().toString());
        assertEquals("Oslo", ((TextView) view.findViewById(R.id.departureTitleTV)).getText().toString());
        // The flight JSON has no gate field, and the dash is expected in its place.
        assertEquals("-", ((TextView) view.findViewById(R.id.gateDepartureNumberTV)).getText().toString());
    }

    /** Flight detail with the arrival time but no departure: the arrival time shows without a day offset. */
    @Test
    public void flightWithoutDepartureShowsNoDayOffset() throws Exception {
        TestData.installDatabase();
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // No departure time is given, only an arrival marked as having a time.
        JSONObject flight = new JSONObject().put("id", 8).put("transport_type", "Flight").put("airline_company", "Nordic Air")
                .put("departure_city", "Oslo").put("arrival_city", "Bergen").put("arrival", "2030-05-03T11:00:00.000Z").put("arrival_has_time", true);
        FlightInfoDialog.showFlightInfo(activity.getSupportFragmentManager(), flight.toString(), 0);
        settle(10);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FlightInfoDialog.class.toString() + 0)).getView();
        assertFalse(((TextView) view.findViewById(R.id.arrivalEstimatedTV)).getText().toString().isEmpty());
        // With no departure to count days from, the day number text must be blank.
        assertEquals("", ((TextView) view.findViewById(R.id.arrivalEstimatedDayNumberTV)).getText().toString());
    }

    /** Chat: with no Firestore server the conversation stays empty, and a sent text leaves the input. */
    @Test
    public void chatConversationStartsEmpty() throws Exception {
        TestData.installDatabase();
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // No server is started; "t1" and "12" are passed straight to the dialog.
        ChatConversationFragment.showConversation(activity.getSupportFragmentManager(), "t1", "12");
        settle(10);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatConversationFragment.class.toString())).getView();
        RecyclerView messages = view.findViewById(R.id.recyclerViewList);
        assertEquals(0, messages.getAdapter().getItemCount());
        View send = view.findViewById(R.id.sendBtn);
        // Send stays disabled while the input is empty and turns on once it holds text.
        assertFalse(send.isEnabled());
        EditText input = view.findViewById(R.id.userMessage);
        input.setText("Hello");
        assertTrue(send.isEnabled());
        send.performClick();
        settle(10);
        // The input is cleared after sending while the list stays empty, since nothing comes back.
        assertEquals("", input.getText().toString());
        assertEquals(0, messages.getAdapter().getItemCount());
    }

    /** A failed save (server unreachable) opens the support e-mail instead of closing the form. */
    @Test
    public void createTravelWithTheServerDownOffersSupportMail() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "gu@example.org");
        // Stopped after signUp, so the account and its token exist but every later request fails.
        server.GuideServer.stop();
        // Port 1 makes every request fail to connect.
        System.setProperty("guides.server", "http://localhost:1");
        try {
            GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
            settle(20);
            AddTravelDialog.showDialog(activity.getSupportFragmentManager(), true);
            settle(10);
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AddTravelDialog.class.toString());
            ((EditText) dialog.getView().findViewById(R.id.travelNameET)).setText("Oslo weekend");
            // Drops start requests made so far, so only one started after the save click is taken
            // as the mail.
            org.robolectric.Shadows.shadowOf(activity).clearNextStartedActivities();
            dialog.getView().findViewById(R.id.waitingValidationBtn).performClick();
            android.content.Intent mail = null;
            // Polls up to 100 rounds for the first started intent after the failed save.
            for (int i = 0; i < 100 && mail == null; i++) {
                settle(1);
                mail = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(mail);
            // The form must stay open after the failed save.
            assertTrue(dialog.isAdded());
        } finally {
            // Removed in finally, so later tests do not keep the unreachable address even when an
            // assertion fails.
            System.clearProperty("guides.server");
        }
    }

    /** The voyage menu's Edit (its creator's menu: Add and Edit) loads the voyage's name in the form; a new name is saved on the server. */
    @Test
    public void editTravelRenamesTheVoyage() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "ha@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = createVoyage(activity, "Alta");
        GuideVoyageActivity voyage = openVoyage();
        // The menu button must be visible to the voyage's creator.
        assertEquals(View.VISIBLE, voyage.findViewById(R.id.bmb).getVisibility());
        tapMenu(voyage, "Edit");
        DialogFragment dialog = TripActionsTest.find(voyage.getSupportFragmentManager(), AddTravelDialog.class);
        EditText name = dialog.getView().findViewById(R.id.travelNameET);
        // The form must come filled with the voyage's current name.
        assertEquals("Alta", name.getText().toString());
        name.setText("Alta in winter");
        dialog.getView().findViewById(R.id.waitingValidationBtn).performClick();
        // Polls until the form closes, at most 100 rounds.
        for (int i = 0; i < 100 && dialog.isAdded(); i++) settle(1);
        assertFalse(dialog.isAdded());
        assertTrue(GuideApi.getVoyage(context, voyageId, 0).body.contains("Alta in winter"));
    }

    /**
     * Flight search result, opened on a voyage's flight (the flight detail's edit): the flight is shown, and the seat typed
     * in is saved on the server.
     */
    @Test
    public void flightResultSavesTheSeat() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "jo@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = createVoyage(activity, "Bodo");
        // Created on the server through the API; the body returned is the created transport as
        // JSON.
        JSONObject flight = new JSONObject(TransportApi.createTransport(context, new JSONObject().put("transport_type", "Plane")
                .put("airline_code", "NA").put("flight_number", "812").put("departure_city", "Oslo").put("arrival_city", "Bodo")).body);
        // voyage_id is added to the server's JSON before it is handed to the result dialog, with
        // true as its last argument.
        SearchFlightResultDialog.showFlightResult(activity.getSupportFragmentManager(), flight.put("voyage_id", voyageId).toString(), true);
        settle(10);
        DialogFragment result = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchFlightResultDialog.class.toString());
        // The departure city from the created transport must be shown.
        assertEquals("Oslo", ((TextView) result.getView().findViewById(R.id.departureTitleTV)).getText().toString());
        ((EditText) result.getView().findViewById(R.id.seatRefTV)).setText("12A");
        result.getView().findViewById(R.id.waitingValidationBtn).performClick();
        // The form closing is taken as the save having ended; the seat is then checked in the
        // server's voyage.
        for (int i = 0; i < 100 && result.isAdded(); i++) settle(1);
        assertFalse(result.isAdded());
        assertTrue(GuideApi.getVoyage(context, voyageId, 0).body.contains("12A"));
    }

    /** Flight share: from the flight detail, "Message" hands the flight's summary (no markup) to the chooser. */
    @Test
    public void flightShareSendsTheSummary() throws Exception {
        // No server is started; sharing works from the flight JSON alone.
        TestData.installDatabase();
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        JSONObject flight = new JSONObject().put("id", 6).put("transport_type", "Plane").put("airline_company", "Nordic Air")
                .put("transport_number", "NA 124").put("departure_city", "Oslo").put("arrival_city", "Bergen")
                .put("departure", "2030-05-03T10:00:00.000Z").put("arrival", "2030-05-03T11:00:00.000Z");
        FlightInfoDialog.showFlightInfo(activity.getSupportFragmentManager(), flight.toString(), 0);
        settle(10);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FlightInfoDialog.class.toString() + 0)).getView();
        view.findViewById(R.id.shareBtn).performClick();
        settle(10);
        // The share button opens a list dialog of ways to share.
        AlertDialog share = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Picks the entry at position 1, the Message choice, without a clicked view.
        share.getListView().performItemClick(null, 1, 1);
        settle(10);
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT; the text is read from that inner
        // intent.
        String text = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT);
        // The summary must start with the company and transport number on their own line.
        assertTrue(text, text.startsWith("Nordic Air NA 124\n"));
        // The arrival city must appear upper-cased, and no '<' may be left from markup.
        assertTrue(text, text.contains("BERGEN") && !text.contains("<"));
    }

    /**
     * Sends one down, ten moves and one up, all sharing the same down time. Move i sits at the
     * fraction i/10 of the way, 10 ms apart, and the up comes at 120 ms. From x 475 to 0, move 5
     * falls at 237.5, half way.
     */
    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
