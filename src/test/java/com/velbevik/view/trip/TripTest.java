package com.velbevik.view.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.Trip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.guide.GuideScreensTest;
import android.database.Cursor;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.poi.TripVisits;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;
import com.velbevik.view.trip.dialog.SwitchDayDialog;
import com.velbevik.view.trip.dialog.SwitchOrderDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
    private static final long DAY = 86400000L;

    @Before
    public void freshTrip() {
        Trip.clearCache(); // the main trip is cached across tests
    }

    static Intent settle(FragmentActivity activity, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(30);
        }
        return null;
    }

    public static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the view that shows the text, as a person would: it is on screen. */
    static void tap(FragmentActivity activity, int text) {
        View view = GuideScreensTest.find(activity.getWindow().getDecorView(), activity.getString(text));
        assertTrue(view.getGlobalVisibleRect(new Rect()));
        view.performClick();
    }

    static void setDates(FragmentActivity activity, long start, long end) {
        ((TowDateFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dateFragment))
                .setDates(start, end, true, activity);
    }

    /** Plan a trip: a one-day trip is refused with a message; valid dates are saved and the manual planner opens. */
    @Test
    public void myTripChecksTheDatesThenOpensTheManualPlanner() throws Exception {
        SharePostDao db = TestData.installDatabase();
        MyTripActivity activity = Robolectric.buildActivity(MyTripActivity.class).setup().get();
        settle(activity, 10);
        long start = System.currentTimeMillis() + DAY;
        setDates(activity, start, start);
        activity.findViewById(R.id.manualyAddPlaceLL).performClick();
        settle(activity, 20);
        assertEquals(activity.getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods), latestMessage());
        assertTrue(!Trip.getMain(db).hasDates());

        setDates(activity, start, start + 3 * DAY);
        activity.findViewById(R.id.manualyAddPlaceLL).performClick();
        assertNotNull(settle(activity, 40));
        Trip.clearCache();
        assertTrue(Trip.getMain(db).hasDates());
    }

    /** Trip settings: a new name and dates are saved to the main trip, then the itinerary reopens. */
    @Test
    public void tripSettingsSaveTheNameAndDates() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TripSettingActivity activity = Robolectric.buildActivity(TripSettingActivity.class).setup().get();
        settle(activity, 10);
        long start = System.currentTimeMillis() + DAY;
        setDates(activity, start, start + 2 * DAY);
        ((EditText) activity.findViewById(R.id.yourTripNameET)).setText("Oslo in spring");
        activity.findViewById(R.id.saveBtn).performClick();
        Intent next = settle(activity, 40);
        assertEquals(MyTripActivity.class.getName(), next.getComponent().getClassName()); // no visits yet
        Trip.clearCache();
        Trip trip = Trip.getMain(db);
        assertEquals("Oslo in spring", trip.name);
        assertTrue(trip.hasDates());
    }

    /** Trip settings → Reset: the dialog's Cancel keeps the visits; its Delete removes them and the planner opens. */
    @Test
    public void tripSettingsResetDeletesTheVisitsOnlyOnDelete() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TestData.mainTripFromTomorrow(db, 3);
        assertTrue(TripVisits.addVisitAfterLast(1, 1, 1, Trip.getMain(db).primaryKey, null, db)); // Oslo Opera House
        TripSettingActivity activity = Robolectric.buildActivity(TripSettingActivity.class).setup().get();
        settle(activity, 10);
        tap(activity, R.string.Delete_itinerary); // resetTripBtn
        settle(activity, 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(null, settle(activity, 20));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM ZVISIT"));

        tap(activity, R.string.Delete_itinerary);
        settle(activity, 10);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.Delete), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = settle(activity, 60);
        assertEquals(0, count(db, "SELECT COUNT(*) FROM ZVISIT"));
        assertEquals(MyTripActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The trip host's back: a main trip without dates goes to the planner. */
    @Test
    public void tripActivityBackGoesToThePlannerWithoutDates() throws Exception {
        TestData.installDatabase();
        TripActivity activity = Robolectric.buildActivity(TripActivity.class).setup().get();
        settle(activity, 10);
        activity.onBackNavigate();
        Intent next = settle(activity, 40);
        assertEquals(MyTripActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Trip Genius: with dates chosen, the generator runs behind the wait dialog, keeps the dates, fills the days with the guide's places and the screen returns OK. */
    @Test
    public void tripGeniusGeneratesTheItinerary() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TripGeniusActivity activity = Robolectric.buildActivity(TripGeniusActivity.class).setup().get();
        settle(activity, 10);
        long start = System.currentTimeMillis() + DAY;
        setDates(activity, start, start + 2 * DAY);
        tap(activity, R.string.Genius); // launchBtn
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) settle(activity, 1);
        assertTrue(activity.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Trip.clearCache();
        assertTrue(Trip.getMain(db).hasDates()); // the chosen dates, saved by the generator
        // the places rated 3 or more of the guide's genius categories (not the food hall), each visited once
        assertEquals(5, count(db, "SELECT COUNT(DISTINCT ZPOI) FROM ZVISIT WHERE ZPOI IN (101, 102, 103, 104, 105)"));
        assertEquals(5, count(db, "SELECT COUNT(*) FROM ZVISIT"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM ZVISIT WHERE ZPOI=103 AND ZDAYNUMBER=1")); // the best rated first
    }

    private static int count(SharePostDao db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Switch day: from a trip with no current day the dialog swaps days 1 and 2, so day 1's visit moves to day 2. */
    @Test
    public void switchDayDialogSwapsTheDays() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TestData.mainTripFromTomorrow(db, 3);
        assertTrue(TripVisits.addVisitAfterLast(101, 1, 1, Trip.getMain(db).primaryKey, null, db));
        db.execSQL("UPDATE ZTRIP SET ZCURRENTDAYNUMBER=0 WHERE ZISMAIN=1"); // no current day yet
        Trip.clearCache();
        MyTripActivity host = Robolectric.buildActivity(MyTripActivity.class).setup().get();
        settle(host, 10);
        SwitchDayDialog.showDialog(host.getSupportFragmentManager());
        settle(host, 10);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(SwitchDayDialog.class.toString());
        dialog.getView().findViewById(R.id.switchDayBtn).performClick();
        for (int i = 0; i < 60 && dialog.isAdded(); i++) settle(host, 1);
        assertEquals(0, count(db, "SELECT COUNT(*) FROM ZVISIT WHERE ZDAYNUMBER=1"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM ZVISIT WHERE ZDAYNUMBER=2"));
    }

    /** Switch order without an accommodation to start from: the dialog and its wait dialog close, the day is left as it was. */
    @Test
    public void switchOrderWithoutAStartingPointCloses() throws Exception {
        SharePostDao db = TestData.installDatabase();
        assertTrue(TripVisits.addVisitAfterLast(101, 1, 1, Trip.getMain(db).primaryKey, null, db));
        MyTripActivity host = Robolectric.buildActivity(MyTripActivity.class).setup().get();
        settle(host, 10);
        SwitchOrderDialog.showDialog(host.getSupportFragmentManager());
        settle(host, 20);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(SwitchOrderDialog.class.toString());
        dialog.getView().findViewById(R.id.reOrderBtn).performClick();
        settle(host, 20);
        assertTrue(!dialog.isAdded());
        assertEquals(null, host.getSupportFragmentManager().findFragmentByTag("loading")); // its wait dialog went too
        assertEquals(1, count(db, "SELECT COUNT(*) FROM ZVISIT WHERE ZDAYNUMBER=1"));
    }

    /** A 3-day main trip with a hand-added morning (Oslo Opera House) and afternoon (Munch Museum) visit on day 1, on its trip screen. */
    private static TripActivity tripScreenWithTwoVisits() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TestData.mainTripFromTomorrow(db, 3);
        int trip = Trip.getMain(db).primaryKey;
        assertTrue(TripVisits.addVisitAfterLast(1, 1, 1, trip, null, db));
        assertTrue(TripVisits.addVisitAfterLast(4, 1, 2, trip, null, db));
        Trip.clearCache(); // as a new start reads it
        return Robolectric.buildActivity(TripActivity.class).setup().get();
    }

    /** The rows of the screen's (first) day list on screen once loaded and drawn: period headers and place names. */
    private static String dayRows(FragmentActivity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recyclerViewList);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) settle(screen, 1);
        settle(screen, 20); // the trip's own loads (its map button) end too
        list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))); // the sticky period header
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!list.getChildAt(i).getGlobalVisibleRect(new Rect())) continue;
            TextView name = list.getChildAt(i).findViewById(R.id.nameTV);
            rows.append(name != null ? name.getText() : ((TextView) list.getChildAt(i)).getText()).append('/');
        }
        return rows.toString();
    }

    /** The day list: hand-added morning and afternoon visits show under their period headers. */
    @Test
    public void dayListShowsTheVisitsUnderTheirPeriods() throws Exception {
        assertEquals("MORNING/Oslo Opera House/AFTERNOON/Munch Museum/", dayRows(tripScreenWithTwoVisits()));
    }

    /** The day menu's Smart Order opens the reorder screen, whose day page shows the same day; its reorder shows the new order. */
    @Test
    public void smartOrderReordersTheOpenDay() throws Exception {
        TripActivity trip = tripScreenWithTwoVisits();
        dayRows(trip);
        trip.findViewById(R.id.bmb).performClick();
        settle(trip, 5);
        GuideScreensTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Smart Order").performClick();
        Intent next = settle(trip, 40);
        assertEquals(TripActivitySwitchActivity.class.getName(), next.getComponent().getClassName());
        TripActivitySwitchActivity order = Robolectric.buildActivity(TripActivitySwitchActivity.class, next).setup().get();
        assertEquals("MORNING/Oslo Opera House/AFTERNOON/Munch Museum/", dayRows(order)); // its page's menu asks it for the trip

        LocationProvider.getInstance().setLocation(GeoPoint.toLocation(59.9060, 10.7555)); // at the Munch Museum
        try {
            tap(order, R.string.Smart_Order);
            settle(order, 40);
            String rows = dayRows(order);
            assertTrue(rows, rows.matches(".*/Munch Museum/.*Oslo Opera House/")); // from the museum, it comes first
        } finally {
            LocationProvider.getInstance().setLocation(null);
        }
    }

    /** Smart Order with no known position waits for the location service; the position it sends (at the Munch Museum) orders the day. */
    @Test
    public void smartOrderUsesThePositionTheLocationServiceSends() throws Exception {
        tripScreenWithTwoVisits();
        TripActivitySwitchActivity order = Robolectric.buildActivity(TripActivitySwitchActivity.class).setup().get();
        Shadows.shadowOf(order.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        dayRows(order);
        tap(order, R.string.Smart_Order);
        settle(order, 5);
        LocalBroadcastManager.getInstance(order).sendBroadcast(new Intent("ba4.com.mtrip.guides").putExtra("fbMode", 1253252343)
                .putExtra("LOCATION_SERVICE_REQUEST_CODE", R.id.orderReorderLL).putExtra("BRODCAST_INFO_INTENT", GeoPoint.toLocation(59.9060, 10.7555)));
        for (int i = 0; i < 300 && order.getSupportFragmentManager().findFragmentByTag("loading") != null; i++) settle(order, 1);
        String rows = dayRows(order);
        assertTrue(rows, rows.matches(".*/Munch Museum/.*Oslo Opera House/"));
    }

    /** Saved itineraries: the server has none for this session, so the empty view shows. */
    @Test
    public void loadTripShowsTheEmptyViewWithoutItineraries() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        try {
            LoadTripActivity activity = Robolectric.buildActivity(LoadTripActivity.class).setup().get();
            View empty = activity.findViewById(R.id.no_itinerarie_found_ll);
            for (int i = 0; i < 100 && empty.getVisibility() != View.VISIBLE; i++) settle(activity, 1);
            assertEquals(View.VISIBLE, empty.getVisibility());
        } finally {
            server.GuideServer.stop();
        }
    }

    /** User reviews (the review notification's screen): a visited reviewable place of the main voyage is listed; a tap opens the rating. */
    @Test
    public void userReviewsListTheVisitedPlaces() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // the voyage and visit a sync leaves
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN, ZMAINTRIP, ZNAME) VALUES (900, 1, 77, 'Oslo')");
        db.execSQL("INSERT INTO ZTRIP (ZIDSHARE, ZNAME) VALUES (77, 'Oslo')");
        db.execSQL("INSERT INTO ZVISIT (ZTRIP, ZPOI, ZDAYNUMBER) SELECT Z_PK, 101, 1 FROM ZTRIP WHERE ZIDSHARE=77");
        db.execSQL("UPDATE ZPOI SET ZREVIEWABLE=1 WHERE ZIDMTRIP=101");
        UserReviewListActivity activity = Robolectric.buildActivity(UserReviewListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewList);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) settle(activity, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("Oslo Opera House", ((TextView) row.findViewById(R.id.itemBtn1)).getText().toString());
        row.performClick();
        settle(activity, 10);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.userReviewListFragment);
        assertNotNull(fragment.getChildFragmentManager().getFragments().isEmpty() ? null : fragment.getChildFragmentManager().getFragments().get(0));
    }
}
