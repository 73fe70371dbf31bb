/*
 * Drives the trip screen's dialogs on a Robolectric activity and checks what each answer does: a
 * callback on the host, a started activity, a new fragment or a count in the database. Host
 * records each callback in its fields for the assertions, and the tests that need the Genius
 * screen build TripGeniusActivity instead. Each test installs the test database, builds the
 * activity, then calls TripTest.settle, which idles the main looper and sleeps until an activity
 * start shows up or the rounds run out. The @Before step clears the trip cache so that a main trip
 * loaded by one test is not handed to the next.
 */
package com.velbevik.view.trip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.mode.SearchMode;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.AlertFragment;
import com.velbevik.view.fragment.dialog.ContactOptionsDialog;
import com.velbevik.view.fragment.dialog.GeniusStartingPointDialog;
import com.velbevik.view.fragment.dialog.RouteDialogFragment;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.fragment.dialog3.UpdateSyncDialog;
import com.velbevik.view.fragment.map.MapSelectionFragment;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.trip.dialog.CityAreaDialogFragment;
import com.velbevik.view.trip.dialog.PlaceListDialogFragment;
import com.velbevik.view.trip.dialog.PoiDialogFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The trip screen's small dialogs: they hand the traveller's choice back to the screen that opened them. */
@RunWith(RobolectricTestRunner.class)
public class TripDialogsTest {

    /** A screen that takes the dialogs' answers, as the trip day list does. */
    public static class Host extends MyTripActivity implements PoiDialogFragment.PoiActionListener,
            AdapterDialog.ItemPickedListener, ContactOptionsDialog.OptionSelectedListener {
        /**
         * Each field keeps the values the last callback passed in and stays at its default until a
         * callback runs.
         */
        int[] info;
        int rated;
        /**
         * Keeps the visit id given to onPoiDeleted, which is the value the direction row test
         * checks.
         */
        int direction;
        int[] picked;
        /**
         * Starts at -1 so the check for option 1 can tell a real answer apart from no callback at
         * all.
         */
        int option = -1;

        @Override public void onPoiInfo(int visitId, int subjectId, int positionPoi) { info = new int[] {visitId, subjectId, positionPoi}; }
        @Override public void onPoiVisited(int visitId) { }
        @Override public void onPoiRated(int visitId) { rated = visitId; }
        @Override public void onPoiDeleted(int visitId) { direction = visitId; }
        @Override public void onItemPicked(int requestCode, int itemId) { picked = new int[] {requestCode, itemId}; }
        @Override public void onOptionSelected(int option) { this.option = option; }
    }

    @Before
    public void freshTrip() {
        // Trip.getMain caches the main trip, so a trip left by an earlier test would otherwise be
        // returned here.
        Trip.clearCache();
    }

    /**
     * Opens a fresh POI dialog on each call, since a tapped row may close the previous one. It
     * polls up to 60 settle rounds until the name view reads Oslo Opera House; after 60 rounds it
     * returns whatever it found, which may be null or not yet filled.
     */
    private static DialogFragment poiDialog(Host host) throws Exception {
        PoiDialogFragment.showPoi(host.getSupportFragmentManager(), 5, 1, "trip", 2, true);
        DialogFragment dialog = null;
        for (int i = 0; i < 60; i++) {
            TripTest.settle(host, 1);
            dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(PoiDialogFragment.class.toString());
            if (dialog != null && dialog.getView() != null
                    && "Oslo Opera House".equals(((TextView) dialog.getView().findViewById(R.id.poiNameTV)).getText().toString())) break;
        }
        return dialog;
    }

    /** The trip POI dialog (opened with the POI's row id, as the day list does) shows the place; info, rate and directions each reach the screen with the visit. */
    @Test
    public void poiDialogHandsInfoRateAndDirectionToTheScreen() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // Gives the main trip one visit before the screen opens, so the dialog has a visit to hand
        // back; a false result would make the later checks meaningless.
        assertTrue(TripVisits.addVisitAfterLast(101, 1, 1, Trip.getMain(db).primaryKey, null, db));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TripTest.settle(host, 10);

        DialogFragment dialog = poiDialog(host);
        assertEquals("Oslo Opera House", ((TextView) dialog.getView().findViewById(R.id.poiNameTV)).getText().toString());
        dialog.getView().findViewById(R.id.moreInfoRow).performClick();
        // The expected array is visit id 1, then the 5 and 2 that were passed to showPoi, returned
        // as subject and position.
        assertArrayEquals(new int[] {1, 5, 2}, host.info);

        poiDialog(host).getView().findViewById(R.id.rateItRow).performClick();
        assertEquals(1, host.rated);

        poiDialog(host).getView().findViewById(R.id.directionRow).performClick();
        assertEquals(1, host.direction);
    }

    /**
     * Returns the list view of the latest dialog shown, or null before any dialog exists; it is
     * called again while polling because the adapter is set later.
     */
    private static ListView list() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : (ListView) dialog.findViewById(R.id.listView);
    }

    /** The place list offers the private place and favourites; a tap answers with the list's request code. */
    @Test
    public void placeListAnswersWithThePickedEntry() throws Exception {
        TestData.installDatabase();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TripTest.settle(host, 10);
        PlaceListDialogFragment.showPlaceList(host.getSupportFragmentManager(), 1043240);
        for (int i = 0; i < 60 && (list() == null || list().getAdapter() == null); i++) TripTest.settle(host, 1);
        ListView list = list();
        // Favourites is the last entry (id 12111113) and the private place sits just before it, so
        // last - 1 is tapped without knowing how many entries come first.
        int last = list.getAdapter().getCount() - 1;
        assertEquals(12111113, list.getAdapter().getItemId(last)); // favourites
        list.performItemClick(null, last - 1, list.getAdapter().getItemId(last - 1));
        // The host gets the request code passed to showPlaceList (1043240) paired with the tapped
        // entry's id, 12111112.
        assertArrayEquals(new int[] {1043240, 12111112}, host.picked); // the private place
    }

    /** Trip Genius "choose accommodation" opens the place list; the private place asks for it by the alert. */
    @Test
    public void geniusAccommodationOpensThePlaceList() throws Exception {
        TestData.installDatabase();
        // Built as TripGeniusActivity rather than Host because the accommodation button is on that
        // screen.
        TripGeniusActivity genius = Robolectric.buildActivity(TripGeniusActivity.class).setup().get();
        TripTest.settle(genius, 10);
        genius.findViewById(R.id.selectedAccommodationBtn).performClick();
        for (int i = 0; i < 60 && (list() == null || list().getAdapter() == null); i++) TripTest.settle(genius, 1);
        assertNotNull(genius.getSupportFragmentManager().findFragmentByTag(PlaceListDialogFragment.class.toString()));
        ListView list = list();
        int last = list.getAdapter().getCount() - 1;
        assertEquals(12111113, list.getAdapter().getItemId(last)); // favourites
        list.performItemClick(null, last - 1, list.getAdapter().getItemId(last - 1));
        TripTest.settle(genius, 10);
        // Here the sign of the private place being picked is an AlertFragment on screen, not a
        // callback on the host.
        assertNotNull(genius.getSupportFragmentManager().findFragmentByTag(AlertFragment.class.toString()));
    }

    /** The city-area list (after a period is picked) lists the guide's menu entries; a tap answers with code 1041. */
    @Test
    public void cityAreaListAnswersTheScreen() throws Exception {
        TestData.installDatabase();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TripTest.settle(host, 10);
        CityAreaDialogFragment.showCityArea(host.getSupportFragmentManager());
        for (int i = 0; i < 60 && (list() == null || list().getAdapter() == null); i++) TripTest.settle(host, 1);
        ListView list = list();
        // The test data gives five entries; tapping the first must send code 1041 together with
        // that entry's own id.
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertArrayEquals(new int[] {1041, (int) list.getAdapter().getItemId(0)}, host.picked);
    }

    /** Contact options: the tapped option (Message) reaches the screen and the dialog closes. */
    @Test
    public void contactOptionsAnswerTheScreen() throws Exception {
        TestData.installDatabase();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TripTest.settle(host, 10);
        ContactOptionsDialog.showDialog(host.getSupportFragmentManager(), 101);
        TripTest.settle(host, 10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.Message), dialog.getListView().getAdapter().getItem(1).toString());
        // Position 1 and id 1 are the Message row, so the host should receive 1 as the option.
        dialog.getListView().performItemClick(null, 1, 1);
        TripTest.settle(host, 10);
        assertEquals(1, host.option);
        // A null lookup shows the dialog removed itself after answering.
        assertTrue(host.getSupportFragmentManager().findFragmentByTag(ContactOptionsDialog.class.toString()) == null);
    }

    /** Share from the trip: "Share your location" sends a link to the last known position through the chooser. */
    @Test
    public void shareDialogSendsTheLocation() throws Exception {
        TestData.installDatabase();
        Location here = new Location("gps");
        here.setLatitude(59.9075);
        here.setLongitude(10.7531);
        // Set before the screen is built so the dialog has a last known position; the check below
        // looks for the latitude 59.9075 in the shared text.
        LocationProvider.getInstance().setLocation(here);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TripTest.settle(host, 10);
        ShareDialog.showDialog(host.getSupportFragmentManager(), false);
        RecyclerView rows = null;
        // Polls up to 60 rounds until the share dialog's RecyclerView is bound with at least one
        // row.
        for (int i = 0; i < 60 && (rows == null || rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++) {
            TripTest.settle(host, 1);
            DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(ShareDialog.class.toString());
            rows = dialog == null || dialog.getDialog() == null ? null : dialog.getDialog().findViewById(R.id.listView);
        }
        assertEquals(1, rows.getAdapter().getItemCount()); // no public itinerary page
        // Exact 480x800 specs and a layout pass make the RecyclerView create the row view that
        // getChildAt(0) returns.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        // settle returns the first started activity's intent, here the chooser; the actual share
        // intent is carried in its EXTRA_INTENT extra.
        Intent chooser = TripTest.settle(host, 10);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("59.9075"));
    }

    /** Update/sync: an unsent rating counts as one item to share, which enables Share and Detail. */
    @Test
    public void updateSyncDialogCountsTheItemsToShare() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // One rating row for POI 1 with ZALREADYSUGGESTED 0 is the single unsent item the dialog
        // should count.
        db.execSQL("INSERT INTO ZUSERRATING (ZPOI, ZALREADYSUGGESTED) VALUES (1, 0)");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TripTest.settle(host, 10);
        UpdateSyncDialog.show(host.getSupportFragmentManager());
        TripTest.settle(host, 30);
        View view = ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(UpdateSyncDialog.class.toString())).getView();
        assertEquals("1", ((TextView) view.findViewById(R.id.itemToBeShareTV)).getText().toString());
        assertTrue(view.findViewById(R.id.shareBtn).isEnabled());
        assertTrue(view.findViewById(R.id.detailBtn).isEnabled());
    }

    /** Genius starting point: "Locate on map" closes the dialog and opens the map selection on the Genius screen. */
    @Test
    public void geniusStartingPointOpensTheMapSelection() throws Exception {
        TestData.installDatabase();
        TripGeniusActivity genius = Robolectric.buildActivity(TripGeniusActivity.class).setup().get();
        TripTest.settle(genius, 10);
        GeniusStartingPointDialog.show(genius.getSupportFragmentManager());
        TripTest.settle(genius, 20);
        DialogFragment dialog = (DialogFragment) genius.getSupportFragmentManager().findFragmentByTag(GeniusStartingPointDialog.class.toString());
        dialog.getView().findViewById(R.id.locateOnMapTR).performClick();
        TripTest.settle(genius, 10);
        // The dialog reference was taken before the click, so isAdded being false shows it was
        // dismissed.
        assertTrue(!dialog.isAdded());
        // This fragment is looked up by getName(), unlike the dialogs above, whose tag is the
        // class's toString() with its "class " prefix.
        assertNotNull(genius.getSupportFragmentManager().findFragmentByTag(MapSelectionFragment.class.getName()));
    }

    /** Route dialog (a visit's directions): "from the previous place" opens the routing map between the two places. */
    @Test
    public void routeDialogRoutesFromThePreviousPlace() throws Exception {
        TestData.installDatabase();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TripTest.settle(host, 10);
        // Opening the POI search in TRIP mode on the host is what brings up the
        // RouteDialogFragment looked up next, by getName().
        AppNavigator.openPoiSearch(1, 2, 1, host, false, true, SearchMode.TRIP, host.getSupportFragmentManager());
        TripTest.settle(host, 20);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(RouteDialogFragment.class.getName());
        View previous = dialog.getView().findViewById(R.id.previousPoiBtn);
        assertTrue(previous.isEnabled());
        previous.performClick();
        Intent map = TripTest.settle(host, 10);
        // The started activity must be the routing map, and the dialog must have closed.
        assertEquals(MapViewRoutingActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(!dialog.isAdded());
    }
}
