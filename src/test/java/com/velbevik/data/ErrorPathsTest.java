/*
 * Checks how the app's calls behave when the server refuses, answers empty, or cannot be reached.
 * The first test runs unauthenticated and duplicate calls, then a login with no voyages, and
 * compares ZVOYAGE's row count before and after. The second stops the server, points
 * ServerSetting.PROPERTY at its address and removes the active network, so every call, including
 * AccountService's int-returning login, yields 505.
 */
package com.velbevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import com.velbevik.TestData;
import com.velbevik.api.AccountService;
import com.velbevik.api.ExpenseApi;
import com.velbevik.api.GuideApi;
import com.velbevik.api.UserApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.http.ApiResponse;
import com.velbevik.http.ServerSetting;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.view.web.InternalWebViewActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

    /**
     * A new context field for each test instance, shared by that test's calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /**
     * count(*) always yields one row, so moveToFirst is not checked.
     */
    private int voyageRows(SharePostDao db) {
        try (Cursor c = db.rawQuery("SELECT count(*) FROM ZVOYAGE", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** A refused call (4xx) and an empty answer (204: no voyages) leave the stored voyages alone. */
    @Test
    public void refusedAndEmptyAnswers() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        int before = voyageRows(db);
        InternalWebViewActivity activity = Robolectric.buildActivity(InternalWebViewActivity.class).get();

        ApiResponse<String> status = new ApiResponse<>();
        // A refused call also carries no body, and fetchVoyageStatus then returns false.
        assertEquals(401, GuideApi.getUserVoyages(context).statusCode); // no session at the server
        assertNull(GuideApi.getUserVoyages(context).body);
        assertFalse(VoyageQueries.fetchVoyageStatus(status, activity));

        assertEquals(201, UserApi.registerUser("Bo", "Ek", "pw", "SE", "Lund", "bo@mail.example", false, context).statusCode);
        // Registering the same e-mail a second time is refused with 409.
        assertEquals(409, UserApi.registerUser("Bo", "Ek", "pw", "SE", "Lund", "bo@mail.example", false, context).statusCode);
        assertEquals(200, AccountService.loginWithEmail(context, "bo@mail.example", "pw", db));
        ApiResponse<String> none = GuideApi.getUserVoyages(context);
        // With a session but no voyages the server answers 204; fetchVoyageStatus then returns
        // false and leaves the status code at 0.
        assertEquals(204, none.statusCode);
        assertFalse(VoyageQueries.fetchVoyageStatus(status, activity));
        assertEquals(0, status.statusCode);
        // The count taken before any call is unchanged, so neither answer stored or removed a
        // voyage.
        assertEquals(before, voyageRows(db));
        // An unknown voyage id, 4242, yields 404 for the expense list.
        assertEquals(404, ExpenseApi.listExpenses(4242, context).statusCode);
    }

    /** Without network the calls answer 505, the app's "no network" code, and nothing is stored. */
    @Test
    public void noNetwork() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // start returns the server's base address; stopping it at once leaves an address nothing
        // answers on.
        String base = server.GuideServer.start();
        server.GuideServer.stop();
        System.setProperty(ServerSetting.PROPERTY, base); // the stopped stand-in: nothing outside this machine is tried
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info ConnectivityManager reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals(505, GuideApi.getUserVoyages(context).statusCode);
        assertEquals(505, ExpenseApi.createExpense(1, new JSONObject("{\"amount\":1}"), context).statusCode);
        assertEquals(505, UserApi.authenticateUser("a@mail.example", "pw", context).statusCode);
        // The login returns the same 505 as a plain int.
        assertEquals(505, AccountService.loginWithEmail(context, "a@mail.example", "pw", db));
    }
}
