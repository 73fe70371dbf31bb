/*
 * Drives account and voyage flows end to end against server.GuideServer, which each test starts
 * and the @After method stops, using the database TestData.installDatabase sets up. The first test
 * goes from registration and login through voyage creation to a fetch that fills ZVOYAGE and a
 * logout. The second signs in with a voyage through SignedIn.withVoyage, adds an activity, and
 * checks that the voyage sync stores it in ZDESTINATIONS.
 */
package com.velbevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.api.AccountService;
import com.velbevik.api.GuideApi;
import com.velbevik.api.UserApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.web.InternalWebViewActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs after every test, also one whose assertion failed, so a started server is always
     * stopped.
     */
    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** Sign up and log in at the profile service, log in to the app, create a voyage, fetch the voyages into ZVOYAGE, log out. */
    @Test
    public void createLoginFetchVoyagesLogout() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();

        // The same e-mail then gets 401 with a wrong password and 200 with the right one.
        ApiResponse<String> created = UserApi.registerUser("Ada", "Lee", "s3cret", "NO", "Oslo", "ada@mail.example", false, context);
        assertEquals(201, created.statusCode);
        assertEquals(401, UserApi.authenticateUser("ada@mail.example", "wrong", context).statusCode);
        ApiResponse<String> login = UserApi.authenticateUser("ada@mail.example", "s3cret", context);
        assertEquals(200, login.statusCode);
        // The login body nests the user under "user", whose first_name is the name given at
        // registration.
        assertEquals("Ada", new JSONObject(login.body).getJSONObject("user").getString("first_name"));

        // AccountService.loginWithEmail returns the status as a plain int, and after 200 the
        // preferences hold an account.
        assertEquals(200, AccountService.loginWithEmail(context, "ada@mail.example", "s3cret", db));
        assertTrue(AppPreferences.hasAccount(context));
        // Imports one group, id 7, for the user id the login stored, before the voyage is created.
        GroupInfo.importGroups(db, new JSONArray("[{\"group_id\":7,\"name\":\"Agency\"}]"), AppPreferences.getUserId(context), false);
        // Start and end are in milliseconds: the end lies 300000000 ms, about three and a half
        // days, after the start.
        assertEquals(201, GuideApi.createGuideTraveler(context, "Oslo weekend", 1780000000000L, 1780300000000L).statusCode);

        // The activity is built but not created; it is only handed to the fetch.
        InternalWebViewActivity activity = Robolectric.buildActivity(InternalWebViewActivity.class).get();
        ApiResponse<String> status = new ApiResponse<>();
        // fetchVoyageStatus returns true and writes its code, here 220, into the ApiResponse it is
        // given.
        assertTrue(VoyageQueries.fetchVoyageStatus(status, activity));
        assertEquals(220, status.statusCode);
        try (Cursor c = db.rawQuery("SELECT ZNAME FROM ZVOYAGE", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Oslo weekend", c.getString(0));
            // Exactly one row: the voyage created above, with nothing kept from elsewhere.
            assertEquals(1, c.getCount());
        }

        // logout takes the database as well; afterwards hasAccount is false.
        AppPreferences.getInstance(context).logout(context, db);
        assertFalse(AppPreferences.hasAccount(context));
    }

    /** Voyage sync: the voyage and its items (an activity added through GuideApi) come back into ZVOYAGE and ZDESTINATIONS. */
    @Test
    public void voyageSyncStoresItsItems() throws Exception {
        SharePostDao db = TestData.installDatabase();
        server.GuideServer.start();
        Context context = RuntimeEnvironment.getApplication();
        int voyage = SignedIn.withVoyage(context, db, "sync@mail.example");
        ApiResponse<String> added = GuideApi.createActivities(context,
                new JSONObject("{\"activities\":[{\"name\":\"Fjord cruise\",\"start_date\":\"2026-06-01T10:00:00.000Z\"}]}"));
        assertEquals(201, added.statusCode);
        // The id the server gave the first activity, used below to find its row.
        int activityId = new JSONObject(added.body).getJSONArray("activities").getJSONObject(0).getInt("id");

        InternalWebViewActivity activity = Robolectric.buildActivity(InternalWebViewActivity.class).get();
        // The status fetch runs first and must succeed before the single voyage is fetched.
        assertTrue(VoyageQueries.fetchVoyageStatus(new ApiResponse<>(), activity));
        // fetchVoyage returns -10 for this voyage, the value the test expects.
        assertEquals(-10, VoyageSync.fetchVoyage(voyage, activity));
        // Exactly one row carries that activity id, so the item is stored once.
        try (Cursor c = db.rawQuery("SELECT count(*) FROM ZDESTINATIONS WHERE ZACTIVITYID = ?", new String[] {String.valueOf(activityId)})) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }
}
