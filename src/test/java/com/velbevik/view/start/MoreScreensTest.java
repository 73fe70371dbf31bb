/*
 * Robolectric tests of the more panel, the in-app web screen and the web dialog, each starting
 * from the database installed in setUp. A screen is reached either by building its activity
 * directly or by capturing the intent AppNavigator fires from a help-list activity and building
 * the target from that intent. webDialog and findWebView locate the dialog fragment and the
 * WebView inside its window. The WebView's shadow records the last URL or HTML data loaded, which
 * the assertions read, while Screens.texts and Screens.waitForDialogText read what dialogs show.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.view.fragment.setting.UserProfileFragment;
import com.velbevik.view.fragment.setting.UserProfileStatsFragment;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.web.InternalWebViewActivity;
import com.velbevik.view.web.WebViewDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @Before
    public void setUp() throws Exception {
        TestData.installDatabase();
    }

    /** The more panel shows the profile and the travel statistics counted from the database. */
    @Test
    public void morePanelShowsProfileAndStatistics() throws Exception {
        MorePanelListActivity more = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
        TextView cities = more.findViewById(R.id.visitedCityBtn);
        // This waits up to 100 rounds of 50 ms, about 5 s, until the visited-cities text is digits
        // only; the regex rejects empty or non-numeric text, so the counts must actually have been
        // filled in.
        for (int i = 0; i < 100 && !cities.getText().toString().matches("\\d+"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UserProfileFragment);
        assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.fragment_container_stats) instanceof UserProfileStatsFragment);
        // The cities check repeats after the loop because the loop can also end on timeout.
        assertTrue(cities.getText().toString().matches("\\d+"));
        assertTrue(((TextView) more.findViewById(R.id.visitedPlacesBtn)).getText().toString().matches("\\d+"));
    }

    /** Turned (the screen is made again), the more panel still shows one profile and one statistics panel. */
    @Test
    public void morePanelShowsOneProfileAfterTurning() throws Exception {
        // recreate() tears the activity down and rebuilds it as a configuration change does, so
        // fragments restored by the system and any added again in onCreate would both land in the
        // containers.
        MorePanelListActivity more = Robolectric.buildActivity(MorePanelListActivity.class).setup().recreate().get();
        ShadowLooper.idleMainLooper();
        // A single child per container shows that neither the profile nor the statistics fragment
        // was added twice.
        assertEquals(1, ((ViewGroup) more.findViewById(R.id.fragment_container)).getChildCount());
        assertEquals(1, ((ViewGroup) more.findViewById(R.id.fragment_container_stats)).getChildCount());
    }

    /** openInternalWebView's intent opens the in-app web screen, whose dialog loads the URL under its title. */
    @Test
    public void internalWebViewLoadsTheUrlFromItsIntent() throws Exception {
        HelpListActivity caller = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        AppNavigator.openInternalWebView(caller, false, "Terms", "https://guides.example/terms");
        Intent intent = Shadows.shadowOf(caller).getNextStartedActivity();
        assertEquals(InternalWebViewActivity.class.getName(), intent.getComponent().getClassName());

        InternalWebViewActivity web = Robolectric.buildActivity(InternalWebViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Idling the looper first lets the dialog fragment's pending transaction commit, so
        // webDialog can find it.
        WebViewDialog dialog = webDialog(web);
        assertNotNull(dialog);
        WebView view = findWebView(dialog.getDialog().getWindow().getDecorView());
        assertEquals("https://guides.example/terms", Shadows.shadowOf(view).getLastLoadedUrl());
        // The title passed to openInternalWebView must appear among the dialog's TextViews.
        assertTrue(Screens.texts(dialog.getDialog().getWindow().getDecorView()).contains("Terms"));
    }

    /** Back on the in-app web screen's page, with no history to go back to, closes the screen, not only its page. */
    @Test
    public void internalWebViewBackClosesTheScreen() throws Exception {
        HelpListActivity caller = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        AppNavigator.openInternalWebView(caller, false, "Terms", "https://guides.example/terms");
        InternalWebViewActivity web = Robolectric.buildActivity(InternalWebViewActivity.class, Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // Back is sent to the dialog itself, not the activity, so the assertion shows that the
        // dialog passes the close on to its host.
        webDialog(web).getDialog().onBackPressed();
        assertTrue(web.isFinishing());
    }

    /** The in-app web dialog given HTML (as the help list does) shows it in its WebView. */
    @Test
    public void webDialogShowsGivenHtml() throws Exception {
        HelpListActivity host = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        AppNavigator.showWebPage(host.getSupportFragmentManager(), "<p>Opening hours</p>", "Hours", "file:///guide/", -1, true, false);
        ShadowLooper.idleMainLooper();
        WebViewDialog dialog = null;
        // Other fragments may be attached, so the loop keeps the WebViewDialog whose "title_key"
        // argument is "Hours"; if several match, the last one wins.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewDialog && "Hours".equals(f.getArguments().getString("title_key"))) dialog = (WebViewDialog) f;
        }
        assertNotNull(dialog);
        WebView view = findWebView(dialog.getDialog().getWindow().getDecorView());
        // HTML goes through loadDataWithBaseURL rather than a URL load, so the data field of that
        // recorded call is checked.
        assertTrue(Shadows.shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Opening hours"));
    }

    /** The web dialog offline loads nothing and says so; the page's luxe://notification/close link closes it. */
    @Test
    public void webDialogOfflineAndItsCloseLink() throws Exception {
        HelpListActivity host = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is saved before it is cleared to null, so the same connection
        // can be restored before retrying.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        WebViewDialog.showDialog(host.getSupportFragmentManager(), -1, "https://guides.example/news", true, false, false);
        ShadowLooper.idleMainLooper();
        WebViewDialog dialog = webDialog(host);
        WebView view = findWebView(dialog.getDialog().getWindow().getDecorView());
        // A null last URL means no load was even attempted while offline.
        assertEquals(null, Shadows.shadowOf(view).getLastLoadedUrl());
        assertTrue(Screens.waitForDialogText(host.getString(R.string.You_are_not_connected_to_the_Internet)));

        // Connectivity is restored before the retry click, so the retried load finds a network.
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both buttons are checked because the test does not assume which one carries the "try
        // again" label; contentEquals compares the String with the button's CharSequence.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (host.getString(R.string.try_again).contentEquals(retry.getButton(which).getText())) retry.getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertEquals("https://guides.example/news", Shadows.shadowOf(view).getLastLoadedUrl());

        // Calling the WebViewClient directly stands in for the page following the close link.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "luxe://notification/close");
        ShadowLooper.idleMainLooper();
        // webDialog returning null means the fragment was removed, not just its dialog hidden.
        assertEquals(null, webDialog(host));
    }

    static WebViewDialog webDialog(androidx.fragment.app.FragmentActivity activity) {
        // This returns the first WebViewDialog in the manager's fragment list, or null if none is
        // attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewDialog) return (WebViewDialog) f;
        }
        return null;
    }

    /**
     * A depth-first search returns the first WebView met in pre-order, the view itself included,
     * or null when the tree holds none.
     */
    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
