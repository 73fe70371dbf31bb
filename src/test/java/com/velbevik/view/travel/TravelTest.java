package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.api.ExpenseApi;
import com.velbevik.api.GuideApi;
import com.velbevik.api.TransportApi;
import com.velbevik.api.UserApi;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.UserProfile;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.chat.ChatConversationFragment;
import com.velbevik.view.fragment.expenses.EmailDialog;
import com.velbevik.view.fragment.expenses.ExpensesListDialog;
import com.velbevik.view.fragment.flight.SearchFlightResultDialog;
import com.velbevik.view.fragment.transport.AlertDialogFragment;
import com.velbevik.view.fragment.travel.ActivityDetailDialog;
import com.velbevik.view.fragment.travel.FlightInfoDialog;
import com.velbevik.view.fragment.travel.create.AddTravelDialog;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TravelTest {

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** Signs a new account up on the stand-in through the app's own call and keeps its token as the app does. */
    static void signUp(Context context, String email) throws Exception {
        ApiResponse<String> answer = UserApi.registerUser("Ann", "Berg", "secret123", "NO", "Oslo", email, false, context);
        JSONObject body = new JSONObject(answer.body);
        UserProfile profile = AppPreferences.getInstance(context).loadUserInfo(context);
        profile.setAuthenticationToken(body.getJSONObject("auth_data").getString("user_auth_token"), context);
        profile.userId = body.getJSONObject("user").getInt("id");
        AppPreferences.getInstance(context).saveUserInfo(profile, context);
        // the traveller's agency, as a voyage sync leaves it
        SharePostDao.getInstance(context).execSQL("INSERT INTO ZGROUPINFO (ZGROUPID, ZUSER, ZNAME) VALUES (7, ?, 'Agency')",
                new String[] {String.valueOf(profile.userId)});
    }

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
        settle(20);
        AddTravelDialog.showDialog(activity.getSupportFragmentManager(), true);
        settle(10);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AddTravelDialog.class.toString());
        assertNotNull(dialog);
        android.view.View save = dialog.getView().findViewById(R.id.waitingValidationBtn);

        save.performClick(); // empty name
        settle(20);
        assertEquals(204, GuideApi.getUserVoyages(context).statusCode); // nothing was sent

        ((EditText) dialog.getView().findViewById(R.id.travelNameET)).setText("Oslo weekend");
        save.performClick();
        settle(60);
        String voyages = GuideApi.getUserVoyages(context).body;
        assertTrue(voyages, voyages.contains("Oslo weekend"));
    }

    /** A voyage of the signed-up account, saved locally as the create form does, made the main one. */
    static int createVoyage(GuideLoadVoyageActivity activity, String name) throws Exception {
        long now = System.currentTimeMillis();
        ApiResponse<String> created = GuideApi.createGuideTraveler(activity, name, now, now + 7 * 86400000L);
        VoyageQueries.fetchVoyageStatus(created, activity);
        int voyageId = new JSONObject(created.body).getInt("voyage_id");
        VoyageQueries.setTripAsMain(SharePostDao.getInstance(activity), voyageId);
        return voyageId;
    }

    /** The activity detail's Delete button removes the activity on the server (it once fetched the voyage instead). */
    @Test
    public void activityDeleteButtonDeletesTheActivity() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "bo@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = createVoyage(activity, "Bergen");
        JSONObject concert = new JSONObject(GuideApi.createActivities(context,
                new JSONObject().put("activities", new JSONObject().put("name", "Concert").put("activity_type", "show"))).body);
        JSONObject mess = new JSONObject().put("activities", concert).put("voyage_id", voyageId)
                .put("hk_and_creator_id", AppPreferences.getUserId(context));
        ActivityDetailDialog dialog = ActivityDetailDialog.newInstance(activity.getSupportFragmentManager(), mess.toString());
        settle(10);
        assertEquals("Concert", ((TextView) dialog.getView().findViewById(R.id.titleTV)).getText().toString());

        dialog.getView().findViewById(R.id.waitingDeleteBtn).performClick();
        settle(60);
        assertFalse(GuideApi.getVoyage(context, voyageId, 0).body.contains("Concert"));
        assertFalse(dialog.isAdded());
    }

    /** Expenses: the add form creates one on the server; a listed row swiped left goes, and so does the server's. */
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
        assertEquals(0, rows.getAdapter().getItemCount());

        list.getView().findViewById(R.id.addBtn).performClick();
        settle(10);
        DialogFragment form = (DialogFragment) list.getChildFragmentManager().findFragmentByTag(EmailDialog.class.toString());
        form.getView().findViewById(R.id.validateBtn).performClick(); // no amount
        assertNotNull(ShadowToast.getLatestToast()); // "Please fill every fields"; the one expense below is the valid one
        ((EditText) form.getView().findViewById(R.id.amountET)).setText("12.5");
        ((EditText) form.getView().findViewById(R.id.vendorET)).setText("Kiosk");
        form.getView().findViewById(R.id.validateBtn).performClick();
        settle(40);
        JSONArray expenses = new JSONObject(ExpenseApi.listExpenses(voyageId, context).body).getJSONArray("expenses");
        assertEquals(1, expenses.length());
        assertEquals("Kiosk", expenses.getJSONObject(0).getString("vendor"));

        // the row a sync leaves for it
        SharePostDao.getInstance(context).execSQL("INSERT INTO ZEXPENSE (ZIDMTRIP, ZIDLOCAL, ZVOYAGEID, ZUSERID, ZAMOUNT, ZVENDOR, ZDATE)"
                + " VALUES (?, 'l1', ?, ?, 12.5, 'Kiosk', ?)", new String[] {expenses.getJSONObject(0).getString("id"),
                String.valueOf(voyageId), String.valueOf(AppPreferences.getUserId(context)), String.valueOf(System.currentTimeMillis())});
        ((ExpensesListDialog) list).refreshExpenses();
        list.getLoaderManager().restartLoader(0, null, (ExpensesListDialog) list);
        settle(20);
        int before = rows.getAdapter().getItemCount();
        assertTrue(before > 0);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        View row = rows.getChildAt(rows.getChildCount() - 1);
        swipeLeft(rows, row);
        settle(20);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        settle(40);
        assertTrue(rows.getAdapter().getItemCount() < before);
        assertEquals(0, new JSONObject(ExpenseApi.listExpenses(voyageId, context).body).getJSONArray("expenses").length());
    }

    /** The trip list screen fetches the account's voyages and keeps them in the database. */
    @Test
    public void tripListLoadsTheAccountsVoyages() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "di@example.org");
        long now = System.currentTimeMillis();
        GuideApi.createGuideTraveler(context, "Lofoten", now, now + 86400000L); // made on another device
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        settle(60);
        try (android.database.Cursor names = db.rawQuery("SELECT ZNAME FROM ZVOYAGE", null)) {
            assertTrue(names.moveToFirst());
            assertEquals("Lofoten", names.getString(0));
        }
    }

    /** The voyage screen lists the main voyage's itinerary. */
    @Test
    public void voyageScreenShowsTheItinerary() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "ed@example.org");
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = createVoyage(host, "Stavanger");
        GuideApi.createActivities(context, new JSONObject().put("activities",
                new JSONObject().put("name", "Fjord cruise").put("activity_type", "tour").put("start_date", "2030-05-03T10:00:00Z")));
        VoyageSync.fetchVoyage(voyageId, host);
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
        settle(60);
        RecyclerView rows = voyage.findViewById(R.id.recyclerViewList);
        assertNotNull(rows.getAdapter());
        assertTrue(rows.getAdapter().getItemCount() > 0);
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
        AlertDialogFragment.show(activity.getSupportFragmentManager(), -1, "Car", null);
        settle(10);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.class.toString());
        View save = dialog.getView().findViewById(R.id.waitingValidationBtn);
        save.performClick();
        settle(20);
        assertFalse(GuideApi.getVoyage(context, voyageId, 0).body.contains("\"transports\""));

        ((EditText) dialog.getView().findViewById(R.id.nameETM)).setText("Hertz Narvik");
        save.performClick();
        settle(60);
        assertTrue(GuideApi.getVoyage(context, voyageId, 0).body.contains("Hertz Narvik"));
    }

    /** Flight detail: the flight's company, number and gate are shown; a missing gate shows "-". */
    @Test
    public void flightDetailShowsTheFlight() throws Exception {
        TestData.installDatabase();
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        JSONObject flight = new JSONObject().put("id", 5).put("transport_type", "Flight").put("airline_company", "Nordic Air")
                .put("airline_code", "NA").put("flight_number", "123").put("departure_city", "Oslo").put("arrival_city", "Bergen")
                .put("departure", "2030-05-03T10:00:00.000Z").put("arrival", "2030-05-03T11:00:00.000Z");
        FlightInfoDialog.showFlightInfo(activity.getSupportFragmentManager(), flight.toString(), 0);
        settle(10);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(FlightInfoDialog.class.toString() + 0)).getView();
        assertEquals("Nordic Air", ((TextView) view.findViewById(R.id.companyValueTV)).getText().toString());
        assertEquals("NA 123", ((TextView) view.findViewById(R.id.transporNumberValueTV)).getText().toString());
        assertEquals("Oslo", ((TextView) view.findViewById(R.id.departureTitleTV)).getText().toString());
        assertEquals("-", ((TextView) view.findViewById(R.id.gateDepartureNumberTV)).getText().toString());
    }

    /** Chat: with no Firestore server the conversation stays empty, and a sent text leaves the input. */
    @Test
    public void chatConversationStartsEmpty() throws Exception {
        TestData.installDatabase();
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        ChatConversationFragment.showConversation(activity.getSupportFragmentManager(), "t1", "12");
        settle(10);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ChatConversationFragment.class.toString())).getView();
        RecyclerView messages = view.findViewById(R.id.recyclerViewList);
        assertEquals(0, messages.getAdapter().getItemCount());
        View send = view.findViewById(R.id.sendBtn);
        assertFalse(send.isEnabled());
        EditText input = view.findViewById(R.id.userMessage);
        input.setText("Hello");
        assertTrue(send.isEnabled());
        send.performClick();
        settle(10);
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
        server.GuideServer.stop();
        System.setProperty("guides.server", "http://localhost:1");
        try {
            GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
            settle(20);
            AddTravelDialog.showDialog(activity.getSupportFragmentManager(), true);
            settle(10);
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AddTravelDialog.class.toString());
            ((EditText) dialog.getView().findViewById(R.id.travelNameET)).setText("Oslo weekend");
            org.robolectric.Shadows.shadowOf(activity).clearNextStartedActivities();
            dialog.getView().findViewById(R.id.waitingValidationBtn).performClick();
            android.content.Intent mail = null;
            for (int i = 0; i < 100 && mail == null; i++) {
                settle(1);
                mail = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(mail);
            assertTrue(dialog.isAdded());
        } finally {
            System.clearProperty("guides.server");
        }
    }

    /** Editing the travel: the form loads the main voyage's name, and a new name is saved on the server. */
    @Test
    public void editTravelRenamesTheVoyage() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        signUp(context, "ha@example.org");
        GuideLoadVoyageActivity activity = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = createVoyage(activity, "Alta");
        AddTravelDialog.showDialog(activity.getSupportFragmentManager(), false);
        settle(20);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AddTravelDialog.class.toString());
        EditText name = dialog.getView().findViewById(R.id.travelNameET);
        assertEquals("Alta", name.getText().toString());
        name.setText("Alta in winter");
        dialog.getView().findViewById(R.id.waitingValidationBtn).performClick();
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
        JSONObject flight = new JSONObject(TransportApi.createTransport(context, new JSONObject().put("transport_type", "Plane")
                .put("airline_code", "NA").put("flight_number", "812").put("departure_city", "Oslo").put("arrival_city", "Bodo")).body);
        SearchFlightResultDialog.showFlightResult(activity.getSupportFragmentManager(), flight.put("voyage_id", voyageId).toString(), true);
        settle(10);
        DialogFragment result = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchFlightResultDialog.class.toString());
        assertEquals("Oslo", ((TextView) result.getView().findViewById(R.id.departureTitleTV)).getText().toString());
        ((EditText) result.getView().findViewById(R.id.seatRefTV)).setText("12A");
        result.getView().findViewById(R.id.waitingValidationBtn).performClick();
        for (int i = 0; i < 100 && result.isAdded(); i++) settle(1);
        assertFalse(result.isAdded());
        assertTrue(GuideApi.getVoyage(context, voyageId, 0).body.contains("12A"));
    }

    /** Flight share: from the flight detail, "Message" hands the flight's summary (no markup) to the chooser. */
    @Test
    public void flightShareSendsTheSummary() throws Exception {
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
        AlertDialog share = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        share.getListView().performItemClick(null, 1, 1);
        settle(10);
        android.content.Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        String text = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getStringExtra(android.content.Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Nordic Air NA 124\n"));
        assertTrue(text, text.contains("BERGEN") && !text.contains("<"));
    }

    private static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f + 1;
        float x = list.getWidth() - 5f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 0, y, 0));
    }
}
