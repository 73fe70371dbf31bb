/*
 * Robolectric tests for the support helpers reached from the help screen: the support e-mail
 * intent, the store link online and offline, and copying an address to the clipboard. Each test
 * gets a fresh database, a local test server and a help-list activity that serves as the Context
 * and launcher for the static helpers. The server is started before the activity is built and is
 * stopped after every test.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.view.email.ForwardEmailView;
import com.velbevik.view.more.HelpListActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportLinksTest {

    /**
     * Rebuilt before each test, so a started intent or dialog from one test never reaches the
     * next.
     */
    private HelpListActivity screen;

    @Before
    public void setUp() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start(); // the device report probes the Internet
        screen = Robolectric.buildActivity(HelpListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // setUp starts a server for every test, so each one must be stopped here before the next
        // test starts its own.
        server.GuideServer.stop();
    }

    /** The support e-mail is a SENDTO mailto intent carrying the error and the device report. */
    @Test
    public void supportEmailStartsAMailtoWithTheReport() throws Exception {
        AppNavigator.sendSupportEmail(screen, "Download failed");
        // The report probes the test server, so Screens.settle lets pending work run before the
        // started mail intent is taken, instead of reading it at once.
        Intent mail = Screens.settle(screen);

        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("Download failed"));
        assertTrue(body.contains("Android version : "));
        assertTrue(body.contains("Version : 1.0"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(screen.getString(R.string.Guide)));
    }

    /** An app not installed opens its store page; offline, nothing opens and the retry dialog shows. */
    @Test
    public void playStoreLinkOpensTheStorePageOnlyWhenOnline() throws Exception {
        // Robolectric reports a connected network by default, so the store link opens at once. It
        // is a market: URI built from the package id passed in.
        AppNavigator.openPlayStore("com.example.citymaps", screen);
        Intent store = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.citymaps", store.getDataString());

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline for the rest of this test.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the call returns 0, starts no activity and shows the not-connected dialog
        // instead; the next two assertions check those last two effects.
        assertEquals(0, AppNavigator.openUrlInBrowser("https://play.google.com/store", screen));
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        assertTrue(Screens.waitForDialogText(screen.getString(R.string.You_are_not_connected_to_the_Internet)));
    }

    /** The forward-e-mail hint copies the address to the clipboard, says so and enables its button again. */
    @Test
    public void forwardEmailHintCopiesTheAddress() throws Exception {
        View button = new View(screen);
        ForwardEmailView.copyEmailToClipboard(screen, "trips@guides.example", button);
        // The toast appears only after pending main-thread work has run, so the loop waits for it
        // up to 100 times, 50 ms apart.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("trips@guides.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(Screens.texts(ShadowToast.getLatestToast().getView()).contains(screen.getString(R.string.Email_has_been_copied_to_your_clipboard)));
        // The helper is handed the button and must leave it enabled once the copy is done.
        assertTrue(button.isEnabled());
    }
}
