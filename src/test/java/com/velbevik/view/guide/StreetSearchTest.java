package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.skobbler.ngx.SKMaps;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.mode.CoordinateMode;
import com.velbevik.mode.MapMode;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.search.SearchFragment;
import com.velbevik.view.fragment.search.SearchStreetFragment;
import com.velbevik.view.map.LocateOnMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StreetSearchTest {

    /** The guide home's search, street page: a tapped street opens the map in street mode with that street as the entry. */
    @Test
    public void guideSearchOpensTheMapOnTheStreet() throws Exception {
        installGuideWithStreetFiles();
        Activity home = Robolectric.buildActivity(GuideActivity.class).setup().get();
        GuideScreensTest.settleTexts(home, null);
        home.findViewById(R.id.searchBtn).performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        MoreSearchPoiListActivity screen = Robolectric.buildActivity(MoreSearchPoiListActivity.class, next).setup().get();
        SearchStreetFragment streets = openStreetPage(screen,
                (SearchFragment) screen.getSupportFragmentManager().findFragmentById(R.id.searchPoiFragment));

        // a cleared search hides its clear button and its progress
        View clear = streets.getView().findViewById(R.id.cleanITV);
        ((EditText) streets.getView().findViewById(R.id.searchEditText)).setText("gate");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", ((EditText) streets.getView().findViewById(R.id.searchEditText)).getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(View.INVISIBLE, streets.getView().findViewById(R.id.waitingPB).getVisibility());

        tapResult(screen, streets, "bogstad", "Bogstadveien");
        assertEquals(MapViewActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MapMode.STREETS.code, AppPreferences.getMapMode2(screen, -1));
        assertEquals(1, AppPreferences.getStreetUserEntry(screen)); // Bogstadveien's key
    }

    /** The locate-on-map screen's search, street page: a tapped street centres the map on the street's start. */
    @Test
    public void locateOnMapSearchCentresTheMap() throws Exception {
        SharePostDao db = installGuideWithStreetFiles();
        Activity caller = Robolectric.buildActivity(GuideActivity.class).setup().get();
        AppNavigator.openLocateOnMap(null, caller, 59.9075, 10.7531, 15, -1, 256, CoordinateMode.MODIFY_A_PLACE);
        LocateOnMapActivity screen = Robolectric.buildActivity(LocateOnMapActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        GuideScreensTest.settleTexts(screen, null);
        screen.findViewById(R.id.searchLL_ref).performClick();
        SearchStreetFragment streets = openStreetPage(screen,
                (SearchFragment) screen.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName()));

        tapResult(screen, streets, "johans", "Karl Johans gate");
        SKMapSurfaceViewIMap map = screen.findViewById(R.id.glSurface);
        assertEquals(59.9110, map.getCenter().getLatitude(), 1e-6);
        assertEquals(10.7500, map.getCenter().getLongitude(), 1e-6);
        assertTrue(map.getZoomLevel() >= map.getZoomLevelMin()); // not zoomed out past the guide's map
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName())); // the search is left
    }

    /**
     * The bundled guide, and its street files as the guide's download brings them: Karl Johans gate (key 0) from
     * Oslo S, Bogstadveien (key 1) from Majorstuen.
     */
    private static SharePostDao installGuideWithStreetFiles() throws Exception {
        SharePostDao db = TestData.installDatabase();
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        String dir = StoragePaths.getDir(RuntimeEnvironment.getApplication()).getGuideDir(db);
        new File(dir).mkdirs();
        try (DataOutputStream nodes = new DataOutputStream(new FileOutputStream(dir + "/name_to_nodes_dat.PNG"));
             DataOutputStream coords = new DataOutputStream(new FileOutputStream(dir + "/coord_streets_node_dat.PNG"))) {
            // slot key+1: where the street's node list starts; the lists end with -1
            for (int slot : new int[] {2, 3, 5, 0, -1, 1, -1}) nodes.writeInt(slot);
            // each node: its longitude, then its latitude, as the app reads them
            for (double value : new double[] {10.7500, 59.9110, 10.7154, 59.9296}) coords.writeDouble(value);
        }
        return db;
    }

    /** Taps the search's street toggle; the pager makes the street page. */
    private static SearchStreetFragment openStreetPage(Activity screen, SearchFragment search) throws Exception {
        search.getView().findViewById(R.id.secondTB).performClick();
        GuideScreensTest.settleTexts(screen, null);
        for (Fragment page : search.getChildFragmentManager().getFragments()) {
            if (page instanceof SearchStreetFragment) return (SearchStreetFragment) page;
        }
        return null;
    }

    /** Types the text, waits out the 750 ms pause and the query, checks the single row and taps it. */
    private static void tapResult(Activity screen, SearchStreetFragment streets, String text, String street) throws Exception {
        ((EditText) streets.getView().findViewById(R.id.searchEditText)).setText(text);
        ListView list = streets.getView().findViewById(R.id.poinOfInterestLV);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(street, ((TextView) row.findViewById(R.id.poiNameTV)).getText().toString());
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        GuideScreensTest.settleTexts(screen, null);
    }
}
