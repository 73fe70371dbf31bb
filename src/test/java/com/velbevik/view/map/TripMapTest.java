package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.skobbler.ngx.SKMaps;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.poi.PoiVisitDao;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.dialog2.PoiListFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.trip.TripActivitySwitchActivity;
import com.velbevik.view.trip.dialog.PoiDialogFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TripMapTest {

    /** A three-day main trip: Opera House and Munch Museum on day 1 (current), Vigeland on day 2; the day map opened on it. */
    private static TripMapActivity openDayMap(SharePostDao db) throws Exception {
        return openDayMap(db, TripMapActivity.class);
    }

    private static <T extends TripMapActivity> T openDayMap(SharePostDao db, Class<T> type) throws Exception {
        TestData.mainTripFromTomorrow(db, 3);
        int tripId = Trip.getMain(db).primaryKey;
        assertTrue(TripVisits.addVisitAfterLast(1, 1, 1, tripId, null, db));
        assertTrue(TripVisits.addVisitAfterLast(4, 1, 2, tripId, null, db));
        assertTrue(TripVisits.addVisitAfterLast(3, 2, 1, tripId, null, db));
        Trip.clearCache();
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Idles the main looper while the loaders and tasks run, until the gallery's cards read `titles` (or 5 s). */
    private static List<String> rows(TripMapActivity screen, String titles) throws InterruptedException {
        BannerGallery gallery = screen.findViewById(R.id.horzListView1);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            shown.clear();
            for (int c = 0; c < gallery.getChildCount(); c++) {
                shown.add(((TextView) gallery.getChildAt(c).findViewById(R.id.poiTitleTV)).getText().toString());
            }
            if (shown.toString().equals(titles)) break;
            Thread.sleep(50);
        }
        return shown;
    }

    /** Idles the main looper until the dialog fragment with the tag shows (or 5 s). */
    private static DialogFragment dialog(TripMapActivity screen, String tag) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) return dialog;
            Thread.sleep(50);
        }
        return null;
    }

    /** Taps the card of the visit: the visit's action dialog opens. */
    private static DialogFragment openVisitActions(TripMapActivity screen, String title) throws InterruptedException {
        BannerGallery gallery = screen.findViewById(R.id.horzListView1);
        for (int c = 0; c < gallery.getChildCount(); c++) {
            View card = gallery.getChildAt(c);
            if (title.equals(((TextView) card.findViewById(R.id.poiTitleTV)).getText().toString())) card.performClick();
        }
        return dialog(screen, PoiDialogFragment.class.toString());
    }

    /** The day map lists the current day's visits from the database and centres on the first; the next-day button shows day 2 and saves it as current; a day without visits hides the cards. */
    @Test
    public void tripMapShowsTheDayAndChangesDay() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TripMapActivity screen = openDayMap(db);
        assertEquals("[Oslo Opera House, Munch Museum]", rows(screen, "[Oslo Opera House, Munch Museum]").toString());
        SKMapSurfaceViewIMap map = screen.findViewById(R.id.glSurface);
        assertEquals(59.9075, map.getCenter().getLatitude(), 1e-4);
        assertEquals(10.7531, map.getCenter().getLongitude(), 1e-4);

        screen.findViewById(R.id.nextDateBtn).performClick();
        assertEquals("[Vigeland Sculpture Park]", rows(screen, "[Vigeland Sculpture Park]").toString());
        Trip.clearCache();
        assertEquals(2, Trip.getMain(db).currentDay);

        screen.findViewById(R.id.nextDateBtn).performClick(); // day 3 has no visits: no cards
        BannerGallery gallery = screen.findViewById(R.id.horzListView1);
        for (int i = 0; i < 100 && gallery.getVisibility() != View.GONE; i++) rows(screen, "[]");
        assertEquals(View.GONE, gallery.getVisibility());
    }

    /** A visit's actions: "visited" marks it on the main trip and offers to rate it; "delete", once confirmed, removes it from the day. */
    @Test
    public void visitActionsMarkVisitedAndDelete() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TripMapActivity screen = openDayMap(db);
        rows(screen, "[Oslo Opera House, Munch Museum]");

        DialogFragment actions = openVisitActions(screen, "Oslo Opera House");
        actions.getView().findViewById(R.id.visitedRow).performClick();
        DialogFragment rate = dialog(screen, MessageDialog.class.toString());
        assertNotNull(rate);
        assertEquals(screen.getString(R.string.You_visited_this_place__Do_you_want_to_rate_it__),
                ((TextView) rate.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(PoiVisitDao.isVisitedOnMainTrip(1, db));
        rate.dismiss();

        actions = openVisitActions(screen, "Oslo Opera House");
        View delete = actions.getView().findViewById(R.id.deleteRow);
        for (int i = 0; i < 100 && !delete.hasOnClickListeners(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        delete.performClick();
        Dialog confirm = dialog(screen, MessageDialog.class.toString()).getDialog();
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            TextView view = ((AlertDialog) confirm).getButton(button);
            if (screen.getString(R.string.OK).equals(view.getText().toString())) view.performClick(); // the app's dialogs put OK on either side
        }
        assertEquals("[Munch Museum]", rows(screen, "[Munch Museum]").toString());
    }

    /** A visit's actions offer "delete" also when the card bound last is the day's accommodation, the current visit, whose actions don't. */
    @Test
    public void visitActionsOfferDeleteBesideTheAccommodation() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TestData.mainTripFromTomorrow(db, 3);
        int tripId = Trip.getMain(db).primaryKey;
        assertTrue(TripVisits.addVisitAfterLast(1, 1, 1, tripId, null, db));
        assertTrue(TripVisits.addVisitAfterLast(2, 1, 4, tripId, null, db)); // the night: Akershus Fortress
        Trip.clearCache();
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null);
        TripMapActivity screen = Robolectric.buildActivity(TripMapActivity.class).setup().get();
        rows(screen, "[Oslo Opera House, Akershus Fortress]");

        View delete = openVisitActions(screen, "Oslo Opera House").getView().findViewById(R.id.deleteRow);
        for (int i = 0; i < 100 && !delete.hasOnClickListeners(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertTrue(delete.hasOnClickListeners());
    }

    /** The day map of the trip switch flow: its list button, and back once the trip has dates and visits, return to that flow's trip screen. */
    @Test
    public void switchDayMapReturnsToTheSwitchTrip() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TripMapSwitchActivity screen = openDayMap(db, TripMapSwitchActivity.class);
        rows(screen, "[Oslo Opera House, Munch Museum]");
        screen.findViewById(R.id.listBtn).performClick();
        assertEquals(TripActivitySwitchActivity.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onBackNavigate();
        assertEquals(TripActivitySwitchActivity.class.getName(),
                Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** A visit's "more info" opens the place's pages from the trip map, so they belong to the map (map mode). */
    @Test
    public void visitInfoOpensThePlaceInMapMode() throws Exception {
        SharePostDao db = TestData.installDatabase();
        TripMapActivity screen = openDayMap(db);
        rows(screen, "[Oslo Opera House, Munch Museum]");

        openVisitActions(screen, "Oslo Opera House").getView().findViewById(R.id.moreInfoRow).performClick();
        DialogFragment info = dialog(screen, com.velbevik.view.fragment.dialog2.PoiDialogFragment.class.getName());
        assertNotNull(info);
        PoiListFragment pages = null;
        for (int i = 0; i < 100 && pages == null; i++) {
            ShadowLooper.idleMainLooper();
            for (Fragment child : info.getChildFragmentManager().getFragments()) {
                if (child instanceof PoiListFragment) pages = (PoiListFragment) child;
            }
        }
        assertNotNull(pages);
        assertEquals(TripMapActivity.class, pages.getOwnerClass());
    }
}
