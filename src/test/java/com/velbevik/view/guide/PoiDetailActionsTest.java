/*
 * Exercises the actions on a POI's detail page: add to trip, visited, rate, report error, call,
 * book, share, map and nearby. Each test opens the museum list through GuideScreensTest's helpers,
 * taps a row and waits for that POI's PlaceDetailFragment in the pager. It then clicks a control,
 * settles the looper and checks one of three things: the rows written to ZVISIT, ZPOIVISIT,
 * ZUSERREVIEW or ZSUGGESTPOICORRECTION, the intent recorded by the activity's shadow, or the
 * fragment shown. Dialogs opened from a page are children of the detail fragment, so they are
 * looked up in its child manager. openDetail and findPage pick the page by the POI's name, because
 * the pager also keeps neighbouring pages alive.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.velbevik.TestData;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.view.BookingDateActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog2.PoiListFragment;
import com.velbevik.view.fragment.dialog2.ReportPoiErrorDialog;
import com.velbevik.view.fragment.poi.detail.PlaceDetailFragment;
import com.velbevik.view.fragment.poi.detail.PoiPagerFragment;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialogFragment;
import com.velbevik.view.trip.TripTest;
import com.velbevik.view.browse.GuideBrowserListActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PoiDetailActionsTest {

    /** Add to trip from the POI detail: the dialog's second day and first period give the trip's visit row. */
    @Test
    public void addToTripWritesTheVisitOnTheChosenDay() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // Cleared so the main trip is read from this test's newly installed database.
        Trip.clearCache();
        // A main trip of 3 days, so the dialog has a second day to move to.
        TestData.mainTripFromTomorrow(db, 3);
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = openDetail(list, "Fram Museum");

        // The in-trip toggle adds AddToTripDialog under the detail fragment, so up to 40 settles
        // look for it in the detail's child manager.
        detail.getView().findViewById(R.id.isInTripTB2).performClick();
        AddToTripDialog dialog = null;
        for (int i = 0; i < 40 && dialog == null; i++) {
            GuideScreensTest.settleTexts(list, null);
            dialog = GuideScreensTest.findFragment(detail.getChildFragmentManager(), AddToTripDialog.class);
        }
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        alert.findViewById(R.id.nextDateBtn).performClick(); // day 2
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GuideScreensTest.settleTexts(list, null);
        // The visit row is matched by the POI id 105 and the main trip's primary key, which is
        // passed as a bound argument.
        try (Cursor visit = db.rawQuery("SELECT ZDAYNUMBER, ZPERIODTYPE FROM ZVISIT WHERE ZPOI=105 AND ZTRIP=?",
                new String[] {String.valueOf(Trip.getMain(db).primaryKey)})) {
            assertTrue(visit.moveToFirst());
            // A single next press yields day 2, so the dialog opens on day 1.
            assertEquals(2, visit.getInt(0));
            assertEquals(1, visit.getInt(1)); // Morning, the first period of the museums
        }
    }

    /** Visited toggles the POI's visit state in the main trip: on, then off. */
    @Test
    public void visitedToggleWritesTheVisitState() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Trip.clearCache();
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = openDetail(list, "Fram Museum");
        // Built once and reused for both clicks. count returns the ZVISITED value of the first
        // row, or 0 when there is no row.
        String sql = "SELECT ZVISITED FROM ZPOIVISIT WHERE ZPOI=" + detail.poi.id + " AND ZTRIP=" + Trip.getMain(db).primaryKey;
        detail.getView().findViewById(R.id.isVisitedTB2).performClick();
        GuideScreensTest.settleTexts(list, null);
        assertEquals(1, count(db, sql));
        detail.getView().findViewById(R.id.isVisitedTB2).performClick();
        GuideScreensTest.settleTexts(list, null);
        // This passes whether the second click cleared the flag or removed the row, because count
        // gives 0 in both cases.
        assertEquals(0, count(db, sql));
    }

    /** Rate: the review dialog saves the stars and the text with the POI, under the main voyage. */
    @Test
    public void rateSavesTheReview() throws Exception {
        SharePostDao db = TestData.installDatabase();
        db.execSql("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN) values (77, 1)"); // the main voyage, as the voyage sync keeps it
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = openDetail(list, "Fram Museum");
        detail.getView().findViewById(R.id.rateItPoiDetailBtn).performClick();
        GuideScreensTest.settleTexts(list, null);
        // The review dialog is a child of the detail fragment and is found after settling.
        RateReviewDialogFragment rate = GuideScreensTest.findFragment(detail.getChildFragmentManager(), RateReviewDialogFragment.class);
        ((RatingBarWithView) rate.getView().findViewById(R.id.ratingBarWV)).setRating(3);
        ((EditText) rate.getView().findViewById(R.id.reviewET)).setText("Worth the trip");
        // Settling after validate lets the save finish before the table is read.
        rate.getView().findViewById(R.id.waitingValidationBtn).performClick();
        GuideScreensTest.settleTexts(list, null);
        try (Cursor review = db.rawQuery("SELECT ZRATING, ZTEXT, ZPOI, ZVOYAGEID FROM ZUSERREVIEW", null)) {
            assertTrue(review.moveToFirst());
            // Position 3 set on the bar is stored as rating 4, one more than the position.
            assertEquals(4, review.getInt(0));
            assertEquals("Worth the trip", review.getString(1));
            assertEquals(105, review.getInt(2)); // the Fram Museum's id
            // ZVOYAGEID holds the ZIDMTRIP of the main voyage inserted above.
            assertEquals(77, review.getInt(3));
        }
    }

    /** Validate tapped before the dialog has read the stored review: the save fails, so the dialog stays open and says so; once read, validate saves. */
    @Test
    public void rateBeforeTheReviewIsReadKeepsTheDialogOpen() throws Exception {
        SharePostDao db = TestData.installDatabase();
        db.execSql("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN) values (77, 1)");
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = openDetail(list, "Fram Museum");
        RateReviewDialogFragment rate;
        db.beginTransaction(); // the database is busy: the dialog's read of the stored review waits
        try {
            detail.getView().findViewById(R.id.rateItPoiDetailBtn).performClick();
            GuideScreensTest.settleTexts(list, null);
            rate = GuideScreensTest.findFragment(detail.getChildFragmentManager(), RateReviewDialogFragment.class);
            ((RatingBarWithView) rate.getView().findViewById(R.id.ratingBarWV)).setRating(3);
            ((EditText) rate.getView().findViewById(R.id.reviewET)).setText("Worth the trip");
            rate.getView().findViewById(R.id.waitingValidationBtn).performClick();
            GuideScreensTest.settleTexts(list, null);
            // isAdded still true means the failed save left the dialog in place; the message is
            // read back through TripTest.
            assertTrue(rate.isAdded());
            assertEquals(list.getString(R.string.An_error_has_occured__please_try_later), TripTest.latestMessage());
            // Marked successful so that endTransaction commits. The finally block always ends the
            // transaction, freeing the database even if an assertion fails.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // With the database free, settling lets the delayed read finish before the stars and text
        // are entered again.
        GuideScreensTest.settleTexts(list, null);
        ((RatingBarWithView) rate.getView().findViewById(R.id.ratingBarWV)).setRating(3);
        ((EditText) rate.getView().findViewById(R.id.reviewET)).setText("Worth the trip");
        rate.getView().findViewById(R.id.waitingValidationBtn).performClick();
        GuideScreensTest.settleTexts(list, null);
        // Exactly one row with this text shows that the second validate saved and the failed one
        // wrote nothing.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM ZUSERREVIEW WHERE ZTEXT='Worth the trip' AND ZPOI=105"));
    }

    /** A review typed, the app left and come back to: the dialog keeps the text and the stars, and validate saves them. */
    @Test
    public void rateKeepsTheTypedReviewWhenTheAppComesBack() throws Exception {
        SharePostDao db = TestData.installDatabase();
        db.execSql("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN) values (77, 1)");
        Activity home = Robolectric.buildActivity(GuideActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)).setup().get();
        GuideScreensTest.settleTexts(home, "Museums");
        GuideScreensTest.clickText(home, "Museums");
        // The controller is kept, not just the activity, so the list can later be paused, stopped,
        // restarted and resumed.
        ActivityController<GuideBrowserListActivity> controller = Robolectric.buildActivity(GuideBrowserListActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup();
        Activity list = controller.get();
        GuideScreensTest.settleTexts(list, "Fram Museum");
        PlaceDetailFragment detail = openDetail(list, "Fram Museum");
        detail.getView().findViewById(R.id.rateItPoiDetailBtn).performClick();
        GuideScreensTest.settleTexts(list, null);
        RateReviewDialogFragment rate = GuideScreensTest.findFragment(detail.getChildFragmentManager(), RateReviewDialogFragment.class);
        ((RatingBarWithView) rate.getView().findViewById(R.id.ratingBarWV)).setRating(3);
        ((EditText) rate.getView().findViewById(R.id.reviewET)).setText("Worth the trip");

        controller.pause().stop(); // the traveller leaves the app for a moment
        GuideScreensTest.settleTexts(list, null);
        // Brings the same activity back without recreating it, so the rate fragment held above is
        // the one checked.
        controller.restart().resume();
        GuideScreensTest.settleTexts(list, null);

        assertEquals("Worth the trip", ((EditText) rate.getView().findViewById(R.id.reviewET)).getText().toString());
        // getRatingPosition gives back the position set, 3, while the stored rating becomes 4.
        assertEquals(3, ((RatingBarWithView) rate.getView().findViewById(R.id.ratingBarWV)).getRatingPosition());
        rate.getView().findViewById(R.id.waitingValidationBtn).performClick();
        GuideScreensTest.settleTexts(list, null);
        try (Cursor review = db.rawQuery("SELECT ZRATING, ZTEXT FROM ZUSERREVIEW WHERE ZPOI=105", null)) {
            assertTrue(review.moveToFirst());
            assertEquals(4, review.getInt(0));
            assertEquals("Worth the trip", review.getString(1));
        }
    }

    /** Report error "closed": the correction is queued for sync, and the sync's upload sends it to the server, emptying the queue. */
    @Test
    public void reportErrorIsQueuedThenSent() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        try {
            Activity list = GuideScreensTest.openMuseumList();
            PlaceDetailFragment detail = openDetail(list, "Fram Museum");
            // The report button must show for this POI before it can be tapped.
            assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.reportErrorBtn).getVisibility());
            detail.getView().findViewById(R.id.reportErrorBtn).performClick();
            GuideScreensTest.settleTexts(list, null);
            ReportPoiErrorDialog dialog = GuideScreensTest.findFragment(detail.getChildFragmentManager(), ReportPoiErrorDialog.class);
            // The reasons list gets its adapter only after loading, so up to 40 settles wait for
            // it.
            ListView reasons = dialog.getDialog().findViewById(R.id.listView);
            for (int i = 0; i < 40 && reasons.getAdapter() == null; i++) GuideScreensTest.settleTexts(list, null);
            // A reason row is matched when its item id equals the string resource id
            // R.string.Closed, and the click passes that same id.
            for (int i = 0; i < reasons.getAdapter().getCount(); i++) {
                if (reasons.getAdapter().getItemId(i) == R.string.Closed) reasons.performItemClick(null, i, R.string.Closed);
            }
            String queued = "SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION WHERE ZIDMTRIP=105 AND ZTYPE='closed'";
            // Waits up to 40 settles for the correction row (POI 105, type closed); the extra
            // settle afterwards lets the rest of the task run.
            for (int i = 0; i < 40 && count(db, queued) == 0; i++) GuideScreensTest.settleTexts(list, null);
            GuideScreensTest.settleTexts(list, null);
            assertEquals(1, count(db, queued));

            // the sync the task asks for (SyncScheduler action 10) sends the queue to the server
            Robolectric.buildService(AutoSyncManadgerIntentService.class).get().onHandleWork(new Intent().putExtra("action", 10));
            // After the upload no correction rows remain, so the queue has been emptied.
            assertEquals(0, count(db, "SELECT COUNT(*) FROM ZSUGGESTPOICORRECTION"));
        } finally {
            server.GuideServer.stop();
        }
    }

    /** The call row dials the POI's phone, "book" opens the booking screen, the pager's mail button shares the POI. */
    @Test
    public void contactActionsStartTheirIntents() throws Exception {
        TestData.installDatabase();
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = openDetail(list, "Fram Museum");
        ShadowActivity shadow = Shadows.shadowOf(list);

        // The call row starts ACTION_DIAL with the POI's phone number as a tel: URI.
        detail.getView().findViewById(R.id.visitCallTitleTV).performClick();
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+47 23 28 29 50", dial.getDataString());

        // Book opens BookingDateActivity with the POI's link in LINK_KEY; only the start of the
        // link is checked.
        detail.getView().findViewById(R.id.bookNowBarBtn).performClick();
        GuideScreensTest.settleTexts(list, null);
        Intent book = shadow.getNextStartedActivity();
        assertEquals(BookingDateActivity.class.getName(), book.getComponent().getClassName());
        assertTrue(book.getStringExtra("LINK_KEY"), book.getStringExtra("LINK_KEY").startsWith("https://frammuseum.no?aid="));

        // The share button belongs to the pager fragment, not the page, so it is looked up in the
        // activity's manager.
        PoiPagerFragment pager = GuideScreensTest.findFragment(((FragmentActivity) list).getSupportFragmentManager(), PoiPagerFragment.class);
        pager.getView().findViewById(R.id.shareBtn2).performClick(); // shares the page shown: the row clicked
        GuideScreensTest.settleTexts(list, null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and the subject is the POI's
        // name.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Fram Museum", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Oslo | ")); // the "city | category" line names the place
    }

    /** Map for a POI outside the guide's map: the app asks, then opens the location in the Maps app. */
    @Test
    public void mapOutsideTheGuideOpensTheMapsApp() throws Exception {
        SharePostDao db = TestData.installDatabase();
        db.execSQL("UPDATE ZPOI SET ZLATITUDE=61.1 WHERE Z_PK=5"); // Fram Museum moved north of the Oslo map
        Activity list = GuideScreensTest.openMuseumList();
        PlaceDetailFragment detail = openDetail(list, "Fram Museum");
        // A position outside the guide's map first shows a MessageDialog; its positive button
        // leads to the Maps app.
        detail.getView().findViewById(R.id.locateOnMapBtn).performClick();
        GuideScreensTest.settleTexts(list, null);
        MessageDialog ask = GuideScreensTest.findFragment(detail.getChildFragmentManager(), MessageDialog.class);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted, so the started activity can be read.
        ShadowLooper.idleMainLooper();
        Intent maps = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The view URI carries the moved latitude, 61.1.
        assertTrue(maps.getDataString(), maps.getDataString().contains("61.1"));
    }

    /** Nearby opens the pager of the places of the same subject around the POI. */
    @Test
    public void nearbyShowsThePlacesAround() throws Exception {
        SharePostDao db = TestData.installDatabase();
        db.execSQL("UPDATE ZPOI SET ZLATITUDE=59.9065, ZLONGITUDE=10.7560 WHERE Z_PK=5"); // Fram Museum moved beside the Munch Museum
        Activity list = GuideScreensTest.openMuseumList();
        // The detail opens on Munch Museum, whose nearby panel should show now that Fram Museum
        // lies beside it.
        PlaceDetailFragment detail = openDetail(list, "Munch Museum");
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.nearByInc).getVisibility());
        detail.getView().findViewById(R.id.nearByInc).performClick();
        // The nearby pager is created under the detail fragment, so up to 40 settles search its
        // children; the Fram page found must sit inside a PoiListFragment.
        PlaceDetailFragment around = null;
        for (int i = 0; i < 40 && around == null; i++) {
            GuideScreensTest.settleTexts(list, null);
            around = findPage(detail.getChildFragmentManager(), "Fram Museum");
        }
        assertNotNull(around);
        assertTrue(around.getParentFragment() instanceof PoiListFragment);
    }

    /**
     * Returns the first column of the first row, or 0 when the query gives no row. Callers use it
     * for both COUNT(*) queries and single values such as ZVISITED.
     */
    static int count(SharePostDao db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Clicks the row of the list and waits for the pager's page of that POI (the page shown). */
    static PlaceDetailFragment openDetail(Activity list, String name) throws Exception {
        // Clicks the row by its exact text, then up to 100 settles wait for a page with that name
        // to have its view; returns null if none appears.
        GuideScreensTest.clickText(list, name);
        for (int i = 0; i < 100; i++) {
            GuideScreensTest.settleTexts(list, null);
            PlaceDetailFragment detail = findPage(((FragmentActivity) list).getSupportFragmentManager(), name);
            if (detail != null) return detail;
        }
        return null;
    }

    /** The pager keeps the pages beside the current one: the page showing the named POI. */
    static PlaceDetailFragment findPage(FragmentManager manager, String name) {
        // Searches depth first through the fragments and their child managers. A page counts only
        // once its view exists and its poi is loaded, and it must match the name exactly, so the
        // neighbouring pages the pager keeps are passed over.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof PlaceDetailFragment && fragment.getView() != null && ((PlaceDetailFragment) fragment).poi != null
                    && name.equals(((PlaceDetailFragment) fragment).poi.name)) return (PlaceDetailFragment) fragment;
            PlaceDetailFragment found = findPage(fragment.getChildFragmentManager(), name);
            if (found != null) return found;
        }
        return null;
    }
}
