/*
 * Tests the cruise map screens under Robolectric. Each test writes voyage and destination rows
 * into the test database, opens the map the way the app does, and idles the main looper until
 * markers or balloon text appear. It then checks which ports are marked, the balloon's text, the
 * map centre, and the polylines drawn across the 180th meridian. The SKMaps instance is
 * initialised before each map activity is built.
 */
package com.velbevik.view.map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKAnnotation;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.view.fragment.map.cruise.CruiseMapFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CruiseMapTest {
    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), so destination dates are whole-day offsets
     * from a start.
     */
    private static final long DAY = 86400000L;

    /** The main voyage: cruise 5 (its cruise_type row, then Oslo, Copenhagen, Kiel on days 1 to 3) and Bergen on cruise 6. */
    private static void insertVoyage(SharePostDao db) {
        // A fixed start time keeps every row's dates and day numbers the same from run to run.
        long start = 1780000000000L;
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN, ZNAME, ZSTARTDATE, ZENDDATE) VALUES (900, 1, 'Baltic', " + start + ", " + (start + 4 * DAY) + ")");
        String sql = "INSERT INTO ZDESTINATIONS (Z_PK, ZIDMTRIP, ZVOYAGEID, ZSHOWINDESTINATION, ZTRANSPORT_TYPE, ZCRUISEID, ZNAME,"
                + " ZLATITUDE, ZLONGITUDE, ZSTARTDATE, ZENDDATE, ZDAY, ZSTARTTIME, ZENDTIME) VALUES ";
        // This row has ZCRUISEID 5 like the three ports, yet the cruise map test expects only
        // three markers, so this cruise_type row is not marked.
        db.execSQL(sql + "(10, 910, 900, 1, 'cruise_type', 5, 'Baltic cruise', 0, 0, " + start + ", " + (start + 3 * DAY) + ", 0, NULL, NULL)");
        db.execSQL(sql + "(11, 911, 900, 1, NULL, 5, 'Oslo', 59.91, 10.75, " + start + ", " + start + ", 1, '08:00', '17:00')");
        db.execSQL(sql + "(12, 912, 900, 1, NULL, 5, 'Copenhagen', 55.68, 12.57, " + (start + DAY) + ", " + (start + DAY) + ", 2, '08:00', '18:00')");
        // Kiel has an arrival time but a NULL departure time; Bergen below has no times and
        // belongs to cruise 6, so only the itinerary map shows it.
        db.execSQL(sql + "(13, 913, 900, 1, NULL, 5, 'Kiel', 54.32, 10.13, " + (start + 2 * DAY) + ", " + (start + 2 * DAY) + ", 3, '07:00', NULL)");
        db.execSQL(sql + "(14, 914, 900, 1, NULL, 6, 'Bergen', 60.39, 5.32, " + (start + 3 * DAY) + ", " + (start + 3 * DAY) + ", 4, NULL, NULL)");
    }

    /** Opens the map the voyage screen opens (AppNavigator.openCruiseMap), once its markers are drawn. */
    private static Activity openMap(boolean itinerary, int markers) throws Exception {
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        Activity voyage = Robolectric.buildActivity(Activity.class).setup().get();
        // openCruiseMap only starts an activity, and the shadow records its intent; that intent's
        // extras carry the cruise id and itinerary flag into the real map activity built next.
        AppNavigator.openCruiseMap(voyage, 5, itinerary);
        Intent intent = Shadows.shadowOf(voyage).getNextStartedActivity();
        Activity map = Robolectric.buildActivity(CruiseItineraryMapActivity.class, intent).setup().get();
        SKMapSurfaceViewIMap view = map.findViewById(R.id.glSurface);
        TextView balloon = map.findViewById(R.id.balloon_item_title); // the first port's balloon comes after the markers
        // At most 100 rounds of 50 ms (about 5 s) waiting for both the expected marker count and a
        // non-empty balloon title, because the balloon is filled after the markers.
        for (int i = 0; i < 100 && (view.getAllAnnotations().size() < markers || balloon.length() == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last idle runs any work queued by the final round, so callers read a settled screen.
        ShadowLooper.idleMainLooper();
        return map;
    }

    private static String text(Activity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    /** The cruise map marks the cruise's ports only (not another cruise's) and opens the first port's balloon: name, cruise day, times. */
    @Test
    public void cruiseMapShowsTheCruisePorts() throws Exception {
        SharePostDao db = TestData.installDatabase();
        insertVoyage(db);
        Activity map = openMap(false, 3);
        SKMapSurfaceViewIMap view = map.findViewById(R.id.glSurface);
        assertEquals(3, view.getAllAnnotations().size());
        assertEquals("Oslo", text(map, R.id.balloon_item_title));
        assertEquals("1", text(map, R.id.dateTV));
        // The app's text separates its parts with non-breaking spaces; turning them into plain
        // spaces lets the assertion use a readable literal.
        assertEquals("ARRIVING 08:00  DEPARTING 17:00", text(map, R.id.departureInfoBtn).replace('\u00a0', ' '));
        // The map centres on the port whose balloon is open, here Oslo at 59.91.
        assertEquals(59.91, view.getCenter().getLatitude(), 1e-6); // centred on the port shown
    }

    /** The travel itinerary map marks every destination of the voyage, labelled with its day. */
    @Test
    public void itineraryMapShowsEveryDestination() throws Exception {
        SharePostDao db = TestData.installDatabase();
        insertVoyage(db);
        // With the itinerary flag the markers are Oslo, Copenhagen, Kiel and Bergen (cruise 6
        // included), still without the cruise_type row.
        Activity map = openMap(true, 4);
        assertEquals(4, ((SKMapSurfaceViewIMap) map.findViewById(R.id.glSurface)).getAllAnnotations().size());
        assertEquals("Oslo", text(map, R.id.balloon_item_title));
        assertEquals("1", text(map, R.id.dateTV));
    }

    /** A port's balloon shows its times again after a port without times (and without picture) was shown. */
    @Test
    public void balloonShowsTheTimesAgainAfterAPortWithout() throws Exception {
        SharePostDao db = TestData.installDatabase();
        insertVoyage(db);
        // Gdansk has no transport type, no times and no picture. Its date 1780259200000 is start +
        // 3 × 86,400,000, which matches its day 4.
        db.execSQL("INSERT INTO ZDESTINATIONS (Z_PK, ZIDMTRIP, ZVOYAGEID, ZSHOWINDESTINATION, ZCRUISEID, ZNAME, ZLATITUDE, ZLONGITUDE,"
                + " ZSTARTDATE, ZENDDATE, ZDAY) VALUES (15, 915, 900, 1, 5, 'Gdansk', 54.35, 18.65, 1780259200000, 1780259200000, 4)");
        Activity map = openMap(false, 4);
        CruiseMapFragment cruise = null;
        // The fragment is looked up by type because the test sends the tap straight to it rather
        // than through the SDK.
        for (Object f : ((FragmentActivity) map).getSupportFragmentManager().getFragments()) if (f instanceof CruiseMapFragment) cruise = (CruiseMapFragment) f;
        // Marker unique ids equal the destination's Z_PK, so 15 is Gdansk and 11 is Oslo.
        cruise.onAnnotationSelected(annotation(map, 15)); // as the SDK reports a tap
        assertEquals("Gdansk", text(map, R.id.balloon_item_title));
        // A port without times hides the departure button instead of showing empty times.
        assertEquals(View.GONE, map.findViewById(R.id.departureInfoBtn).getVisibility());
        cruise.onAnnotationSelected(annotation(map, 11));
        assertEquals(View.VISIBLE, map.findViewById(R.id.departureInfoBtn).getVisibility());
        assertEquals("ARRIVING 08:00  DEPARTING 17:00", text(map, R.id.departureInfoBtn).replace('\u00a0', ' '));
    }

    /** A Pacific leg (Suva to Apia, eastward over 180) is cut where the straight leg meets 180, on both maps. */
    @Test
    public void routeOverTheDateLineIsCutOnTheLeg() throws Exception {
        SharePostDao db = TestData.installDatabase();
        long start = 1780000000000L;
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZISMAIN, ZNAME, ZSTARTDATE, ZENDDATE) VALUES (900, 1, 'Pacific', " + start + ", " + (start + DAY) + ")");
        String sql = "INSERT INTO ZDESTINATIONS (Z_PK, ZIDMTRIP, ZVOYAGEID, ZSHOWINDESTINATION, ZCRUISEID, ZNAME, ZLATITUDE, ZLONGITUDE, ZSTARTDATE,"
                + " ZENDDATE, ZDAY) VALUES ";
        db.execSQL(sql + "(11, 911, 900, 1, 5, 'Suva', -18.14, 178.44, " + start + ", " + start + ", 1)");
        db.execSQL(sql + "(12, 912, 900, 1, 5, 'Apia', -13.83, -171.76, " + (start + DAY) + ", " + (start + DAY) + ", 2)");
        // Eastward from 178.44 to -171.76 is 360 − 171.76 − 178.44 = 9.8 degrees, and 180 lies
        // 1.56 degrees along that. Latitude rises 4.31 over the leg, so the crossing is −18.14 +
        // 4.31 × 1.56 / 9.8 ≈ −17.454.
        double crossing = -18.14 + (-13.83 + 18.14) / (360 - 171.76 - 178.44) * (180 - 178.44);
        for (boolean itinerary : new boolean[] {false, true}) {
            Activity map = openMap(itinerary, 2);
            // The drawn polylines are read from a private field of the SDK's surface view by
            // reflection, since no getter exposes them.
            java.lang.reflect.Field drawn = com.skobbler.ngx.map.SKMapSurfaceView.class.getDeclaredField("polylines");
            drawn.setAccessible(true);
            java.util.List<com.skobbler.ngx.map.SKPolyline> lines = (java.util.List<com.skobbler.ngx.map.SKPolyline>)
                    drawn.get(((SKMapSurfaceViewIMap) map.findViewById(R.id.glSurface)).getMapSurfaceView());
            // The leg is split into two polylines: the first ends on the meridian and the second
            // starts from the same crossing latitude.
            assertEquals(2, lines.size());
            assertEquals(180, lines.get(0).getNodes().get(1).getLongitude(), 1e-9);
            assertEquals(crossing, lines.get(0).getNodes().get(1).getLatitude(), 1e-6);
            assertEquals(crossing, lines.get(1).getNodes().get(0).getLatitude(), 1e-6);
        }
    }

    private static SKAnnotation annotation(Activity map, int id) {
        // Returns null when no marker carries the id.
        for (SKAnnotation a : ((SKMapSurfaceViewIMap) map.findViewById(R.id.glSurface)).getAllAnnotations()) if (a.getUniqueID() == id) return a;
        return null;
    }

    /** Back to the ship: the cruise alarm's notification opens the route map with the ship's position; the notification is cleared and the ship is marked and centred. */
    @Test
    public void routeToShipMapMarksTheShip() throws Exception {
        TestData.installDatabase();
        SKMaps.getInstance().initializeSKMaps(RuntimeEnvironment.getApplication(), null); // as the splash does
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under the same id the intent carries below, so the assertion
        // can show the screen cancelled it.
        notifications.notify(15543241, new Notification());
        // the intent CruiseReceiver puts in its notification
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CruiseRouteMapActivity.class)
                .putExtra("KGE", new org.mapsforge.core.GeoPoint(59.9040, 10.7400).serialize()).putExtra("NOTIFICATION_ID", 15543241);
        Activity map = Robolectric.buildActivity(CruiseRouteMapActivity.class, intent).setup().get();
        // The notification is already gone right after setup, before any looper idling.
        assertEquals(0, Shadows.shadowOf(notifications).size());
        SKMapSurfaceViewIMap view = map.findViewById(R.id.glSurface);
        SKAnnotation ship = null;
        for (int i = 0; i < 100 && ship == null; i++) {
            ShadowLooper.idleMainLooper();
            // The ship's marker uses unique id -500, distinct from the positive destination ids.
            for (SKAnnotation a : view.getAllAnnotations()) if (a.getUniqueID() == -500) ship = a;
            Thread.sleep(50);
        }
        assertEquals(59.9040, ship.getLocation().getLatitude(), 1e-6);
        // The map centres on the ship's own coordinates from the intent.
        assertEquals(10.7400, view.getCenter().getLongitude(), 1e-6);
    }
}
