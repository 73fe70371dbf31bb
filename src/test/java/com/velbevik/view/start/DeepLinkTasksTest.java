/*
 * Opens DeepLink URLs from a help list activity while the local GuideServer runs. The server is
 * started in setUp and stopped in tearDown, so each test gets a fresh one. The schiphol_sti tests
 * read the URL argument of the WebViewDialog the link adds. The load_guides test reads the next
 * started activity, then removes the network and waits for the offline message.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import androidx.fragment.app.Fragment;
import com.velbevik.TestData;
import com.velbevik.api.AccountService;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.guides.R;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.web.WebViewDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTasksTest {

    /**
     * Replaced midway through the load_guides test, once the first instance has finished.
     */
    private HelpListActivity screen;

    @Before
    public void setUp() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        screen = Robolectric.buildActivity(HelpListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.GuideServer.stop();
    }

    /**
     * Polls up to 100 rounds of 50 ms for a WebViewDialog and returns its url_web_view_key
     * argument, or null if no dialog appears.
     */
    private String webDialogUrl() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof WebViewDialog) return f.getArguments().getString("url_web_view_key");
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** mtrip://schiphol_sti: the signed-in user's token buys an SSO link, shown in the web dialog. */
    @Test
    public void partnerStiOpensTheSsoLinkOfTheSignedInUser() throws Exception {
        // 201 confirms the server created the account, which signs the user in so that the token
        // is accepted below.
        assertEquals(201, AccountService.createAccount(screen, 0, "eva@example.org", "eva@example.org", "pw123"));
        new DeepLink("mtrip://schiphol_sti").open(screen, false);
        String url = webDialogUrl();
        assertNotNull(url);
        // The URL is passed as the assertion message so that a failure shows what was opened.
        assertTrue(url, url.startsWith("https://my.partner-trips.example/sso?ticket="));
    }

    /** Without an account the server refuses the token and the task falls back to the partner's login page. */
    @Test
    public void partnerStiFallsBackToTheLoginPage() throws Exception {
        new DeepLink("mtrip://schiphol_sti").open(screen, false);
        // An exact match; a null from webDialogUrl also fails this line.
        assertEquals("https://my.partner-trips.example/login", webDialogUrl());
    }

    /** mtrip://load_guides with no voyage on the device opens the voyage loader online, and asks for a connection offline. */
    @Test
    public void loadGuidesNeedsAConnectionWhenNoVoyageIsStored() throws Exception {
        new DeepLink("mtrip://load_guides").open(screen, false);
        Intent next = Screens.settle(screen);
        assertNotNull(next);
        // With no voyage stored and the network up, the link starts the voyage loader.
        assertEquals(GuideLoadVoyageActivity.class.getName(), next.getComponent().getClassName());

        screen = Robolectric.buildActivity(HelpListActivity.class).setup().get(); // the first one finished
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check report offline for the second
        // attempt.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        new DeepLink("mtrip://load_guides").open(screen, false);
        assertTrue(Screens.waitForDialogText(screen.getString(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides)));
    }
}
