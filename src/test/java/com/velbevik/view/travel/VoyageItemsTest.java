/*
 * Robolectric tests for how the voyage screens handle pushed messages and single voyage items.
 * Test data comes from SQL written straight into the test database, from voyages and transports
 * created on the local test server after sign-up, or from JSON handed to a dialog's static show
 * method. Pushes are either passed to the FCM service's onMessageReceived or replayed to the open
 * screen as an ordered broadcast. Each test then settles and checks the fragment returned by find,
 * along with its arguments or views. The @After hook stops the test server after each test.
 */
package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.TestData;
import com.velbevik.api.GuideApi;
import com.velbevik.api.TransportApi;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Article;
import com.velbevik.services.MyFcmListenerService;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.risk.RiskAlertDialog;
import com.velbevik.view.fragment.travel.CruiseDetailFragment;
import com.velbevik.view.fragment.travel.FlightInfoDialog;
import com.velbevik.view.web.WebViewDialog;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The voyage's pushed alerts and items: risk alerts, cruises, airline check-in, airport guides. */
@RunWith(RobolectricTestRunner.class)
public class VoyageItemsTest {

    @After
    public void stopServer() {
        // The server is stopped after every test, pass or fail.
        server.GuideServer.stop();
    }

    static <T extends Fragment> T find(FragmentActivity host, Class<T> type) {
        // Only the top-level fragments of the activity's support manager are searched, unlike the
        // recursive TripActionsTest.find. For that reason airportGuideWithOneArticleOpensIt looks
        // in the detail's child manager directly.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Saves the voyage as the server has it, plus one item only an agency import makes (a cruise), as a sync does. */
    static void syncWith(Context context, int voyageId, JSONObject item) throws Exception {
        // The voyage JSON is read as the server returns it, and the item is appended to
        // voyage.voyage_items. It is then saved through VoyageSync.saveVoyageData, so the extra
        // item exists only on the device.
        JSONObject body = new JSONObject(GuideApi.getVoyage(context, voyageId, 0).body);
        body.getJSONObject("voyage").getJSONArray("voyage_items").put(item);
        // The callback ignores progress results, and isRunning always answers true.
        VoyageSync.saveVoyageData(SharePostDao.getInstance(context), body, voyageId, true, new SyncProgressCallback() {
            @Override
            public void onResult(double[] values, String status, ApiResult result) {
            }

            @Override
            public boolean isRunning() {
                return true;
            }
        });
    }

    /** A risk-alert push while a screen is open: the screen shows the alert with its level, and no notification is posted. */
    @Test
    public void riskAlertPushShowsTheAlertOnTheOpenScreen() throws Exception {
        // No server is started; this push is handled entirely on the device.
        TestData.installDatabase();
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        TravelTest.settle(10);
        Bundle data = new Bundle();
        // The bundle carries the push's data fields. The test expects risk_level "3" to be shown
        // as the MEDIUM_RISK string.
        data.putString("risk_alert", "1");
        data.putString("risk_level", "3");
        data.putString("provider", "stabilitas");
        data.putString("title", "Protest in the centre");
        data.putString("content", "Avoid the main square");
        // The service is built by Robolectric and given the message directly, as the messaging
        // library would deliver it.
        Robolectric.buildService(MyFcmListenerService.class).get().onMessageReceived(new RemoteMessage(data));
        TravelTest.settle(20);

        RiskAlertDialog alert = find(host, RiskAlertDialog.class);
        assertNotNull(alert);
        View view = alert.getView();
        assertEquals("Protest in the centre", ((TextView) view.findViewById(R.id.titleTV)).getText().toString());
        assertEquals(host.getString(R.string.MEDIUM_RISK), ((TextView) view.findViewById(R.id.riskLevelTV)).getText().toString());
        // With a provider given, the alert's logo is expected to be shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.logoIV).getVisibility());
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // An open screen takes the alert itself, so no notification may be posted.
        assertEquals(0, Shadows.shadowOf(manager).getAllNotifications().size());
    }

    /** A cruise of the voyage: its row on the voyage screen opens the cruise details (ship, cabin, booking). */
    @Test
    public void cruiseRowOpensTheCruiseDetails() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        TravelTest.signUp(context, "cruise@example.org");
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = TravelTest.createVoyage(host, "Coastal voyage");
        // The cruise carries ship, supplier, route and user_infos. Its cabin_category "business
        // class" is expected to be shown as the Business_Class string.
        JSONObject cruise = new JSONObject().put("id", 7001).put("name", "Norwegian coast").put("transport_type", "cruise_type")
                .put("ship", new JSONObject().put("name", "MS Nordlys")).put("supplier", new JSONObject().put("external_id", 0))
                .put("departure_city", "Bergen").put("arrival_city", "Kirkenes")
                .put("departure", "2030-05-03T20:00:00.000Z").put("arrival", "2030-05-09T09:00:00.000Z")
                .put("user_infos", new JSONObject().put("deck", "5").put("cabin_category", "business class")
                        .put("cabin_number", "512").put("reservation_reference", "HX-889"));
        // The voyage item wraps the cruise with its id and the signed-in user as creator_id. It is
        // stored on the device only, through syncWith.
        syncWith(context, voyageId, new JSONObject().put("id", 7001).put("creator_id", AppPreferences.getUserId(context)).put("cruise", cruise));

        // The voyage screen is built after the sync, so it reads the stored cruise.
        GuideVoyageActivity voyage = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
        TravelTest.settle(40);
        RecyclerView rows = voyage.findViewById(R.id.recyclerViewList);
        // The list is laid out 4000 pixels tall, twice the height TripActionsTest.layout uses, so
        // the cruise row is attached among the voyage's other rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        View details = null;
        // The loop keeps the first row that carries bookingDetailsRL, the cruise's booking area.
        for (int i = 0; i < rows.getChildCount() && details == null; i++) {
            details = rows.getChildAt(i).findViewById(R.id.bookingDetailsRL);
        }
        assertNotNull(details);
        details.performClick();
        TravelTest.settle(20);

        CruiseDetailFragment dialog = find(voyage, CruiseDetailFragment.class);
        assertNotNull(dialog);
        View view = dialog.getView();
        assertEquals("MS Nordlys", ((TextView) view.findViewById(R.id.shipNameTV)).getText().toString());
        assertEquals("Norwegian coast", ((TextView) view.findViewById(R.id.cruiseNameTV)).getText().toString());
        assertEquals("5", ((TextView) view.findViewById(R.id.deckNumberTV)).getText().toString());
        assertEquals(voyage.getString(R.string.Business_Class), ((TextView) view.findViewById(R.id.cruiseCategoryTV)).getText().toString());
        assertEquals("HX-889", ((TextView) view.findViewById(R.id.reservationRefTV)).getText().toString());
    }

    /** A cruise stored without its ship or supplier can't be shown: the details close rather than show half a booking. */
    @Test
    public void cruiseWithoutShipClosesTheDetails() throws Exception {
        TestData.installDatabase();
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // The JSON holds only an id, a name and a type, with no ship or supplier, and no server is
        // involved. After settling, no CruiseDetailFragment may remain.
        TravelActions.openByTransportType(host.getSupportFragmentManager(),
                new JSONObject().put("id", 7002).put("name", "Fjord day").put("transport_type", "cruise_type").toString(), "cruise_type", 7002);
        TravelTest.settle(20);
        assertEquals(null, find(host, CruiseDetailFragment.class));
    }

    /**
     * The check-in push, replayed to the open screen: the flight is fetched from the server and the airline's check-in
     * page opens in the user's language, with a script filling the booking reference and flight number.
     */
    @Test
    public void checkInPushOpensTheAirlinePageWithTheAutofill() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        TravelTest.signUp(context, "checkin@example.org");
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = TravelTest.createVoyage(host, "Paris");
        // The inputs value is itself a JSON string that maps the booking reference to element id
        // "pnr" and the flight number to "flt". The test expects the "en" link under Robolectric's
        // default English locale.
        JSONObject links = new JSONObject().put("en", "https://checkin.airline.example/en")
                .put("inputs", new JSONObject().put("confirmation", "pnr").put("flight_number", "flt").put("type", "id").toString());
        // The reservation reference holds a double quote, so the test also checks that the script
        // escapes it.
        JSONObject flight = new JSONObject(TransportApi.createTransport(context, new JSONObject().put("transport_type", "Plane")
                .put("airline_code", "NA").put("flight_number", "811").put("reservation_reference", "QX7\"Z")
                .put("departure", "2030-05-03T10:00:00.000Z").put("arrival", "2030-05-03T12:00:00.000Z")
                .put("transport_airline_check_in_links", links)).body);
        TravelTest.settle(10);

        JSONObject push = new JSONObject().put("voyage_id", String.valueOf(voyageId)).put("transport_id", flight.getString("id"));
        // The push payload is encoded with AppPreferences.getRawValue and sent, limited to the
        // app's package, with the same fbMode that the offline check-in test passes.
        Intent replay = new Intent("ba1.com.mtrip.guides").setPackage(context.getPackageName()).putExtra("fbMode", 1231243569)
                .putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(push.toString()));
        host.sendOrderedBroadcast(replay, null);
        WebViewDialog page = null;
        // Up to 100 settles are allowed for the flight fetch and the page to open.
        for (int i = 0; i < 100 && page == null; i++) {
            TravelTest.settle(1);
            page = find(host, WebViewDialog.class);
        }
        assertNotNull(page);
        assertEquals("https://checkin.airline.example/en", page.getArguments().getString("url_web_view_key"));
        String script = page.getArguments().getString("webview_javascript_key");
        // Tracing the escaping: the reference QX7"Z has to appear in the script as the string
        // literal "QX7\"Z".
        assertTrue(script, script.contains("document.getElementById(\"pnr\").value = \"QX7\\\"Z\";"));
        assertTrue(script, script.contains("document.getElementById(\"flt\").value = \"811\";"));
    }

    /**
     * A flight push (fbMode as the push gives it) reaching the open screen while offline: the flight was made on the
     * server but the voyage can't be fetched, so nothing opens, and the waiting dialog the push showed closes again.
     */
    private static void offlineFlightPushClosesTheWaitingDialog(String email, int fbMode) throws Exception {
        // Callers pass a distinct email so each sign-up creates its own account, and an fbMode
        // that picks the push type.
        TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        TravelTest.signUp(context, email);
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        int voyageId = TravelTest.createVoyage(host, "Paris");
        JSONObject flight = new JSONObject(TransportApi.createTransport(context, new JSONObject().put("transport_type", "Plane")
                .put("airline_code", "NA").put("flight_number", "811")
                .put("departure", "2030-05-03T10:00:00.000Z").put("arrival", "2030-05-03T12:00:00.000Z")).body);
        TravelTest.settle(10);
        // The flight already exists on the server, so only the voyage fetch triggered by the push
        // fails.
        server.GuideServer.stop(); // offline

        JSONObject push = new JSONObject().put("voyage_id", String.valueOf(voyageId)).put("transport_id", flight.getString("id"));
        Intent replay = new Intent("ba1.com.mtrip.guides").setPackage(context.getPackageName()).putExtra("fbMode", fbMode)
                .putExtra("BRODCAST_INFO_NOTIFICATION_RD", AppPreferences.getInstance(context).getRawValue(push.toString()));
        host.sendOrderedBroadcast(replay, null);
        TravelTest.settle(100); // the fetch fails at once: nothing answers
        // "loading" is the tag of the waiting dialog, so null means it has been removed again.
        assertNull(host.getSupportFragmentManager().findFragmentByTag("loading"));
        assertNull(find(host, WebViewDialog.class));
    }

    /** The check-in push (showVoyageDialog) while offline. */
    @Test
    public void offlineCheckInPushClosesTheWaitingDialog() throws Exception {
        offlineFlightPushClosesTheWaitingDialog("offline-checkin@example.org", 1231243569);
    }

    /** The flight's segment push (showVoyageTransport) while offline. */
    @Test
    public void offlineSegmentPushClosesTheWaitingDialog() throws Exception {
        offlineFlightPushClosesTheWaitingDialog("offline-segment@example.org", 1231435694);
    }

    /**
     * The airport guide: of a flight's two airports, only the downloaded guide (Oslo airport, as a finished download
     * leaves it) is offered; it opens on its ground transportation articles, which the flight detail also links.
     */
    @Test
    public void flightDetailOpensTheDownloadedAirportGuide() throws Exception {
        // Two articles of guide 9001 are placed in category 41 at positions 1 and 2, each with an
        // English description.
        DialogFragment detail = flightWithAirportGuide("(9101, 9001, 41, 1), (9102, 9001, 41, 2)",
                "(9101, 'en', 'Airport Express train', '<p>Every 10 minutes</p>'), (9102, 'en', 'Taxis', '<p>Outside arrivals</p>')");
        View view = detail.getView();
        // The departure airport, Bergen, has no downloaded guide, so its button is gone; the Oslo
        // arrival has one.
        assertEquals(View.GONE, view.findViewById(R.id.dep_airport_guide_ll).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ground_transportation_ll).getVisibility());
        View arrival = view.findViewById(R.id.arr_airport_guide_ll);
        assertEquals(View.VISIBLE, arrival.getVisibility());

        arrival.performClick();
        TravelTest.settle(20);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView articles = list.findViewById(R.id.listView);
        // With two articles a list dialog opens instead of a page, and the first item is the
        // article at position 1.
        assertEquals(2, articles.getAdapter().getCount());
        assertEquals("Airport Express train", ((Article) articles.getAdapter().getItem(0)).title);
    }

    /** A Bergen-Oslo flight's detail, with the Oslo airport guide downloaded and holding the given ground transportation articles. */
    private static DialogFragment flightWithAirportGuide(String articles, String descriptions) throws Exception {
        SharePostDao db = TestData.installDatabase();
        // The guide row links sku osl_airport to source configuration 9002. The download rows
        // below refer to both.
        db.execSQL("INSERT INTO ZGUIDE (ZIDMTRIP, ZSKU, ZNAME, ZGUIDETYPE, ZLANGUAGECONF, ZSOURCECONF) VALUES (9001, 'osl_airport', 'Oslo Airport', 'airport', 1, 9002)");
        // The two download rows, for the guide's index and for source_conf 9002, stand for a
        // finished download.
        db.execSQL("INSERT INTO ZDATADOWNLOAD (ZFILE, ZSKU, ZIDMTRIP, ZTIMESTAMP) VALUES ('index', 'osl_airport', 9001, 1700000000), ('source_conf', NULL, 9002, 1700000000)");
        db.execSQL("INSERT INTO ZARTICLECATEGORY (ZIDMTRIP, ZNAME) VALUES (41, 'Ground transportation')");
        // The caller's tuples are spliced into the SQL as given, so they must match these column
        // lists.
        db.execSQL("INSERT INTO ZARTICLE (ZIDMTRIP, ZGUIDE, ZARTICLECATEGORY, ZPOSITION) VALUES " + articles);
        db.execSQL("INSERT INTO ZDESCRIPTION (ZARTICLE, ZLANGUAGE, ZSUBJECT, ZTEXTHTML) VALUES " + descriptions);
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        // The airports carry IATA codes, names and coordinates; only OSL matches the stored guide.
        JSONObject flight = new JSONObject().put("id", 6).put("transport_type", "Plane").put("airline_company", "Nordic Air")
                .put("airline_code", "NA").put("flight_number", "124").put("departure_city", "Bergen").put("arrival_city", "Oslo")
                .put("departure", "2030-05-03T10:00:00.000Z").put("arrival", "2030-05-03T11:00:00.000Z")
                .put("transport_departure_airport", new JSONObject().put("iata", "BGO").put("name", "Bergen Airport").put("latitude", 60.29).put("longitude", 5.22))
                .put("transport_arrival_airport", new JSONObject().put("iata", "OSL").put("name", "Oslo Airport").put("latitude", 60.19).put("longitude", 11.1));
        FlightInfoDialog.showFlightInfo(host.getSupportFragmentManager(), flight.toString(), 0);
        TravelTest.settle(30);
        // This returns null if the dialog was not shown, and callers would then fail on getView.
        return find(host, FlightInfoDialog.class);
    }

    /** With a single ground transportation article, the airport guide button opens that article at once. */
    @Test
    public void airportGuideWithOneArticleOpensIt() throws Exception {
        DialogFragment detail = flightWithAirportGuide("(9101, 9001, 41, 1)", "(9101, 'en', 'Airport Express train', '<p>Every 10 minutes</p>')");
        detail.getView().findViewById(R.id.arr_airport_guide_ll).performClick();
        TravelTest.settle(20);
        // The page is shown in the detail's child manager under the tag made from Class.toString,
        // which is "class " plus the name, followed by "-1".
        Fragment page = detail.getChildFragmentManager().findFragmentByTag(WebViewDialog.class.toString() + "-1");
        assertEquals("Airport Express train", page.getArguments().getString("title_key"));
        // With a single article, its title and HTML go straight into the page's arguments.
        assertEquals("<p>Every 10 minutes</p>", page.getArguments().getString("data_web_view_key"));
    }
}
