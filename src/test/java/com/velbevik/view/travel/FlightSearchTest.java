package com.velbevik.view.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.api.GuideApi;
import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.flight.FlightDialog;
import com.velbevik.view.fragment.flight.SearchFlightResultDialog;
import com.velbevik.view.guide.GuideScreensTest;
import java.time.LocalDate;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Add a flight" on the voyage screen: the flight is searched at the server, then added to the voyage. */
@RunWith(RobolectricTestRunner.class)
public class FlightSearchTest {

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    private Context context;
    private int voyageId;

    /** The voyage screen of a signed-up traveller's main voyage (a week from now). */
    private GuideVoyageActivity openVoyage(String email) throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        context = RuntimeEnvironment.getApplication();
        TravelTest.signUp(context, email);
        GuideLoadVoyageActivity host = Robolectric.buildActivity(GuideLoadVoyageActivity.class).setup().get();
        voyageId = TravelTest.createVoyage(host, "Bergen");
        return TravelTest.openVoyage();
    }

    /** Taps the menu's "Add", then "Flight" in the add-item list, types the flight into the search form and taps search. */
    private static DialogFragment search(GuideVoyageActivity voyage, String airline, String number, String date) throws Exception {
        TravelTest.tapMenu(voyage, "Add");
        RecyclerView choices = TripActionsTest.find(voyage.getSupportFragmentManager(), AddItemDialog.class).getView().findViewById(R.id.listView);
        TripActionsTest.layout(choices);
        ((View) GuideScreensTest.find(choices, voyage.getString(R.string.Flight)).getParent()).performClick();
        TravelTest.settle(10);
        DialogFragment form = (DialogFragment) voyage.getSupportFragmentManager().findFragmentByTag(FlightDialog.class.toString());
        ((EditText) form.getView().findViewById(R.id.airlineET)).setText(airline);
        ((EditText) form.getView().findViewById(R.id.flightNumberET)).setText(number);
        ((EditText) form.getView().findViewById(R.id.departureDateET)).setText(date);
        form.getView().findViewById(R.id.waitingValidationBtn).performClick();
        for (int i = 0; i < 100 && form.isAdded() && ShadowToast.getLatestToast() == null; i++) TravelTest.settle(1);
        return form;
    }

    /** The text of the app's last toast (a custom view). */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString();
    }

    /** SK 261 tomorrow: the result shows Oslo to Bergen; Add stores the flight with both airports and lists its row on the voyage screen. */
    @Test
    public void searchedFlightIsAddedToTheVoyage() throws Exception {
        GuideVoyageActivity voyage = openVoyage("flyer@example.org");
        String day = LocalDate.now().plusDays(1).toString();
        search(voyage, "sk", "261", day);
        DialogFragment result = (DialogFragment) voyage.getSupportFragmentManager().findFragmentByTag(SearchFlightResultDialog.class.toString());
        assertNotNull(result);
        assertEquals("Oslo", ((TextView) result.getView().findViewById(R.id.departureTitleTV)).getText().toString());
        assertEquals("BGO", ((TextView) result.getView().findViewById(R.id.codeArrivalTitleTV)).getText().toString());

        result.getView().findViewById(R.id.waitingValidationBtn).performClick();
        for (int i = 0; i < 100 && result.isAdded(); i++) TravelTest.settle(1);
        assertFalse(result.isAdded());
        assertEquals(voyage.getString(R.string.The_flight_has_been_created), toast()); // the screen's onFlightCreated, which reloads it
        JSONObject flight = new JSONObject(GuideApi.getVoyage(context, voyageId, 0).body).getJSONObject("voyage")
                .getJSONArray("voyage_items").getJSONObject(0).getJSONObject("transports");
        assertEquals("SK 261", flight.getString("transport_number"));
        assertEquals(60.1939, flight.getJSONObject("transport_departure_airport").getDouble("latitude"), 1e-6);
        assertEquals("Europe/Oslo", flight.getJSONObject("transport_arrival_airport").getString("time_zone_region_name"));
        assertEquals(day + "T07:00:00.000Z", flight.getString("departure")); // the airport's clock time, as the app sends it

        TravelTest.settle(20); // the reloaded voyage screen's row of the flight, with its times
        RecyclerView rows = voyage.findViewById(R.id.recyclerViewList);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView number = rows.getChildAt(i).findViewById(R.id.transporNumberValueTV);
            if (number != null && "SK 261".contentEquals(number.getText())) row = rows.getChildAt(i);
        }
        String when = ((TextView) row.findViewById(R.id.dateTV)).getText().toString();
        assertTrue(when, when.contains("7:00") && when.contains("7:50"));
    }

    /** A flight the schedule lacks: "Cannot find flight", the form stays; an unreadable date sends nothing. */
    @Test
    public void unknownFlightIsNotFound() throws Exception {
        GuideVoyageActivity voyage = openVoyage("nofly@example.org");
        DialogFragment form = search(voyage, "SK", "999", LocalDate.now().plusDays(1).toString());
        assertEquals(voyage.getString(R.string.Cannot_find_flight), toast());
        assertTrue(form.isAdded());
        assertNull(voyage.getSupportFragmentManager().findFragmentByTag(SearchFlightResultDialog.class.toString()));

        ShadowToast.reset();
        search(voyage, "SK", "261", "tomorrow");
        assertEquals(voyage.getString(R.string.Please_fill_every_fields), toast());
        assertNull(voyage.getSupportFragmentManager().findFragmentByTag(SearchFlightResultDialog.class.toString()));
    }
}
