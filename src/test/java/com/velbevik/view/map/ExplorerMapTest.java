package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import androidx.appcompat.app.AlertDialog;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKSearchResult;
import com.velbevik.AppNavigator;
import com.velbevik.mode.MapMode;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.view.fragment.map.MapRoutingFragment;
import com.velbevik.view.fragment.map.skobbler.SkobblerRoutingFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.velbevik.view.adapter.FragmentCursorAdapter;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.map.skobbler.SkobblerMapFragment;
import com.velbevik.view.fragment.poi.detail.PlaceDetailFragment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import android.location.Location;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKAnnotation;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExplorerMapTest {

    /** Runs the main looper while the map's AsyncTasks work, until the map's marker ids read `ids` (or 5 s). */
    static Map<Integer, String> settleMarkers(SKMapSurfaceViewIMap map, String ids) throws InterruptedException {
        Map<Integer, String> markers = new TreeMap<>();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            markers.clear();
            for (SKAnnotation a : map.getAllAnnotations()) {
                markers.put(a.getUniqueID(), a.getLocation().getLatitude() + "," + a.getLocation().getLongitude());
            }
            if (markers.keySet().toString().equals(ids)) break;
            Thread.sleep(50);
        }
        return markers;
    }

    private static SKMapSurfaceViewIMap openExplorer() throws Exception {
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        MapViewActivity screen = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        return screen.findViewById(R.id.glSurface);
    }

    /** The explorer map (Skobbler) fits the guide and puts one marker per POI of the guide, where the database places it. */
    @Test
    public void explorerMapShowsTheGuidePois() throws Exception {
        SharePostDao db = TestData.installDatabase();
        Map<Integer, String> expected = new TreeMap<>();
        try (Cursor c = db.rawQuery("SELECT Z_PK, ZLATITUDE, ZLONGITUDE FROM ZPOI WHERE ZISACTIVE=1", null)) {
            while (c.moveToNext()) expected.put(c.getInt(0), c.getDouble(1) + "," + c.getDouble(2));
        }
        assertEquals(6, expected.size());
        assertEquals(expected, settleMarkers(openExplorer(), expected.keySet().toString()));
    }

    /** Moving the map keeps only the markers inside the new region; zoomed out, the guide's area replaces the POIs. */
    @Test
    public void markersFollowTheRegionAndZoom() throws Exception {
        TestData.installDatabase();
        SKMapSurfaceViewIMap map = openExplorer();
        settleMarkers(map, "[1, 2, 3, 4, 5, 6]");
        Location vigeland = new Location("");
        vigeland.setLatitude(59.927);
        vigeland.setLongitude(10.7009);
        map.setCenter(vigeland, (byte) 15);
        assertEquals("[3]", settleMarkers(map, "[3]").keySet().toString());

        map.setCenter(vigeland, (byte) 8); // below 9, with city areas on (the default)
        assertEquals("[-2]", settleMarkers(map, "[-2]").keySet().toString()); // the guide's bounding box, model id 2
    }

    /** The routing map (map mode ROUTAGE): a street picked in its search is marked and centred; "show the route" in its display options turns routing on. */
    @Test
    public void routingMapShowsTheStreetAndTurnsRoutingOn() throws Exception {
        TestData.installDatabase();
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppNavigator.openMapView(caller, true, MapMode.ROUTAGE);
        MapViewRoutingActivity screen = Robolectric.buildActivity(MapViewRoutingActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        MapRoutingFragment routing = (MapRoutingFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment);
        SKMapSurfaceViewIMap map = screen.findViewById(R.id.glSurface);
        settleMarkers(map, "[1, 2, 3, 4, 5, 6]");

        SKSearchResult street = new SKSearchResult();
        street.setLocation(new SKCoordinate(59.9139, 10.7461)); // Karl Johans gate
        routing.onResultSelected(street, "Karl Johan");
        String marker = null;
        for (int i = 0; i < 40; i++) { // the region around the street reloads
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            for (SKAnnotation a : map.getAllAnnotations()) if (a.getUniqueID() == -400) marker = a.getLocation().getLatitude() + "," + a.getLocation().getLongitude();
        }
        assertEquals("59.9139,10.7461", marker); // the search marker
        assertEquals(59.9139, map.getCenter().getLatitude(), 1e-6);

        screen.findViewById(R.id.displayOptionMapBtn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 0, 0); // show the route
        SkobblerRoutingFragment engine = (SkobblerRoutingFragment) routing.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        assertTrue(engine.isRoutingEnabled());
    }

    /** The explorer's accommodation button: hidden without one; with an accommodation on the current day it shows, and centres the map on it. */
    @Test
    public void accommodationButtonCentresOnTheHotel() throws Exception {
        SharePostDao db = TestData.installDatabase();
        SKMapSurfaceViewIMap map = openExplorer();
        settleMarkers(map, "[1, 2, 3, 4, 5, 6]");
        android.view.View button = map.getRootView().findViewById(R.id.focusOnAccommodationBtn);
        assertEquals(android.view.View.GONE, button.getVisibility());

        assertTrue(TripVisits.addVisitAfterLast(6, 1, 4, Trip.getMain(db).primaryKey, null, db)); // Mathallen, the night of day 1
        map = openExplorer();
        settleMarkers(map, "[1, 2, 3, 4, 5, 6]");
        button = map.getRootView().findViewById(R.id.focusOnAccommodationBtn);
        assertEquals(android.view.View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(59.9222, map.getCenter().getLatitude(), 1e-6);
        assertEquals(10.7520, map.getCenter().getLongitude(), 1e-6);
    }

    /** A route start picked on the locate screen (result 923: start_lat/start_lon) is saved and the explorer hands over to the routing map. */
    @Test
    public void routeStartResultOpensTheRoutingMap() throws Exception {
        TestData.installDatabase();
        MapViewActivity screen = (MapViewActivity) openExplorer().getContext();
        screen.onActivityResult(923, Activity.RESULT_OK, new android.content.Intent().putExtra("start_lat", 59.9139).putExtra("start_lon", 10.7461));
        assertEquals(MapViewRoutingActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MapMode.ROUTAGE.code, com.velbevik.tools.AppPreferences.getMapMode2(screen, -1));
        assertEquals(59.9139f, com.velbevik.tools.AppPreferences.getStartLat(screen), 1e-4f);
    }

    /** Tapping a POI's marker on the explorer map opens the POI page of that POI. */
    @Test
    public void markerOpensItsPoiPage() throws Exception {
        TestData.installDatabase();
        SKMapSurfaceViewIMap map = openExplorer();
        settleMarkers(map, "[1, 2, 3, 4, 5, 6]");
        MapViewActivity screen = (MapViewActivity) map.getContext();
        SkobblerMapFragment explorer = (SkobblerMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment)
                .getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        for (SKAnnotation a : map.getAllAnnotations()) if (a.getUniqueID() == 5) explorer.onAnnotationSelected(a); // as the SDK reports a tap
        PlaceDetailFragment page = null;
        for (int i = 0; i < 100 && (page == null || page.poi == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            Fragment dialog = explorer.getChildFragmentManager().findFragmentByTag(PoiDialogFragment.class.getName());
            for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
                ViewPager pager = f.getView() == null ? null : f.getView().findViewById(R.id.pager);
                if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
                    page = (PlaceDetailFragment) ((FragmentCursorAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
                }
            }
        }
        assertFalse(screen.isFinishing()); // the map stays under the dialog
        assertEquals(5, page.poi.id);
        assertEquals("Fram Museum", page.poi.name);
    }
}
