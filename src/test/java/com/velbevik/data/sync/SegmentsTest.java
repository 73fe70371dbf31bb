package com.velbevik.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.velbevik.TestData;
import com.velbevik.api.TransportApi;
import com.velbevik.data.SignedIn;
import com.velbevik.database.BoundaryTask;
import com.velbevik.database.RouteLoadTask;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.document.DocumentDialog;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** What the app fetches or builds for one segment of a trip: the virtual card of a transport, the route to a place. */
@RunWith(RobolectricTestRunner.class)
public class SegmentsTest {

    private SharePostDao db;
    private HelpListActivity screen;

    @Before
    public void setUp() throws Exception {
        db = TestData.installDatabase();
        server.GuideServer.start();
        screen = Robolectric.buildActivity(HelpListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.GuideServer.stop();
    }

    /** Idles the looper while the dialog's task runs, until a fragment of the type shows in fm (5 s at most). */
    private static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Fragment f : fm.getFragments()) {
                if (type.isInstance(f)) return type.cast(f);
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The card picker's choice opens the document dialog, which loads the transport's card sides from vcc; a segment without card gets the message. */
    @Test
    public void virtualCardOfATransport() throws Exception {
        SignedIn.withVoyage(screen, db, "card@mail.example");
        int flight = new JSONObject(TransportApi.createTransport(screen, new JSONObject("{\"transport_type\":\"flight\",\"has_virtual_card\":true}")).body).getInt("id");
        int train = new JSONObject(TransportApi.createTransport(screen, new JSONObject("{\"transport_type\":\"train\"}")).body).getInt("id");

        // as GuideVoyageActivity.onItemSelected opens a picked segment
        DocumentDialog.showSegmentDocument(screen.getSupportFragmentManager(), flight, "transport", "Oslo - Bergen", "randm.emjpg", null, null, true, true);
        DocumentDialog dialog = shown(screen.getSupportFragmentManager(), DocumentDialog.class);
        Fragment sides = shown(dialog.getChildFragmentManager(), GuideVoyageDocumentsActivity.DoublePhotosFragment.class);
        assertNotNull(sides);
        android.widget.ImageView front = sides.getView().findViewById(R.id.pictureFrontIV);
        assertEquals(android.view.View.VISIBLE, front.getVisibility()); // the side's image, decoded

        DocumentDialog.showSegmentDocument(screen.getSupportFragmentManager(), train, "transport", "Oslo - Bergen", "randm.emjpg", null, null, true, true);
        MessageDialog none = shown(screen.getSupportFragmentManager(), MessageDialog.class);
        assertEquals(screen.getString(R.string.No_virtual_credit_card_available__), none.getArguments().getString("KY_TEXT"));
    }

    /** The starting-point dialog's tasks open Google Maps: a route between two places in the chosen mode, directions to one place. */
    @Test
    public void directionsOpenMaps() throws Exception {
        AppPreferences.getInstance(screen).writeInt("KEY_ROUTE_MODE", 2); // transit, as the route mode picker stores it
        new RouteLoadTask(1, screen, 4).execute();
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=59.907500,10.753100&destination=59.906000,10.755500&travelmode=transit",
                nextUrl());
        new BoundaryTask(3, screen).execute();
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=59.927000,10.700900", nextUrl());
    }

    private String nextUrl() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                assertTrue(Intent.ACTION_VIEW.equals(next.getAction()));
                return next.getDataString();
            }
            Thread.sleep(50);
        }
        return null;
    }
}
