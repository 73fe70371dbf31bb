package com.velbevik.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import com.velbevik.TestData;
import com.velbevik.api.AccountService;
import com.velbevik.api.TokenFetcher;
import com.velbevik.database.SharePostDao;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.poi.GroupInfo;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.web.WebViewDialog;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The tokens the menu links buy for the signed-in user: partner SSO, the chat token, the Firebase custom token. */
@RunWith(RobolectricTestRunner.class)
public class TokensTest {

    private SharePostDao db;
    private HelpListActivity screen;

    @Before
    public void setUp() throws Exception {
        db = TestData.installDatabase();
        server.GuideServer.start();
        screen = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        assertEquals(201, AccountService.createAccount(screen, 0, "tove@mail.example", "tove@mail.example", "pw3"));
    }

    @After
    public void tearDown() {
        server.GuideServer.stop();
    }

    /** Idles the looper while the link's task runs, until the screen shows a dialog of the type (5 s at most). */
    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f)) return type.cast(f);
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** mtrip://schiphol_sso: the user's token buys a link at partner_custom_sso, opened in the web dialog with the asked page. */
    @Test
    public void partnerSso() throws Exception {
        new DeepLink("mtrip://schiphol_sso?username=tove&url=lounges").open(screen, false);
        String url = shown(WebViewDialog.class).getArguments().getString("url_web_view_key");
        assertTrue(url, url.startsWith("https://www.partner-trips.example/sso?ticket="));
        assertTrue(url, url.endsWith("&destination_url=lounges"));
    }

    /** mtrip://claire_chat: the chat token from claire_token is put into the agency's chat link. */
    @Test
    public void chatToken() throws Exception {
        GroupInfo.importGroups(db, new JSONArray("[{\"group_id\":7,\"name\":\"Agency\"}]"), AppPreferences.getUserId(screen), false);
        AncillaryQueries.saveAncillaries(new JSONArray("[{\"id\":5,\"name\":\"Chat\",\"ancillary_type\":\"claire_chat\","
                + "\"url\":\"https://chat.agency.example/?t=---claire_token---\"}]"), 7, null, db);

        new DeepLink("mtrip://claire_chat").open(screen, false);
        String url = shown(WebViewDialog.class).getArguments().getString("url_web_view_key");
        assertEquals("https://chat.agency.example/?t=" + TokenFetcher.fetchToken(screen).body, url);
    }

    /** mtrip://claire_chat when the user's agency has no chat link: no (blank) web dialog opens. */
    @Test
    public void chatWithoutChatLinkOpensNoDialog() throws Exception {
        new DeepLink("mtrip://claire_chat").open(screen, false);
        assertNull(shown(WebViewDialog.class));
    }

    /** mtrip://chatsdk: the Firebase custom token is fetched and handed to Firebase sign-in, whose refusal is shown. */
    @Test
    public void firebaseCustomAuth() throws Exception {
        new DeepLink("mtrip://chatsdk").open(screen, false);
        MessageDialog refused = shown(MessageDialog.class);
        assertNotNull(refused);
        assertEquals("No sign-in service", refused.getArguments().getString("KY_TEXT"));
    }
}
