package com.velbevik.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.velbevik.api.AccountService;
import com.velbevik.api.GuideApi;
import com.velbevik.api.UserApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.GroupInfo;
import com.velbevik.tools.AppPreferences;
import org.json.JSONArray;
import org.json.JSONObject;

/** A user signed up at the stand-in, logged in to the app, with one voyage of an agency group. */
public final class SignedIn {
    private SignedIn() {
    }

    /** Returns the new voyage's id. */
    public static int withVoyage(Context context, SharePostDao db, String email) throws Exception {
        assertEquals(201, UserApi.registerUser("Ada", "Lee", "s3cret", "NO", "Oslo", email, false, context).statusCode);
        assertEquals(200, AccountService.loginWithEmail(context, email, "s3cret", db));
        // the stand-in's profiles carry no agency; the voyage form sends the user's agency group
        GroupInfo.importGroups(db, new JSONArray("[{\"group_id\":7,\"name\":\"Agency\"}]"), AppPreferences.getUserId(context), true); // true commits the row, as the login does
        String created = GuideApi.createGuideTraveler(context, "Oslo weekend", 1780000000000L, 1780300000000L).body;
        return new JSONObject(created).getInt("voyage_id");
    }
}
