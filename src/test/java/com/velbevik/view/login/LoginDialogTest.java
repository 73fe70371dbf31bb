/*
 * Robolectric tests drive the app's sign-in dialogs over a GuideTripJournalActivity, with a
 * database and a local server.GuideServer prepared before each test and the server stopped after
 * it. Each test opens a dialog through a fragment manager, fills fields with type and clicks
 * buttons. It then settles the main looper through JournalTest.settle, often in bounded loops,
 * until an outcome shows: a field error, a toast, a started activity, a stored user, a dialog text
 * or a published journal. waitForDialogText and texts work together to find a string anywhere in
 * the latest dialog's view tree.
 */
package com.velbevik.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.FragmentManager;
import com.velbevik.TestData;
import com.velbevik.api.UserApi;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.journal.JournalContainerFragment;
import com.velbevik.view.fragment.journal.JournalPagerFragment;
import com.velbevik.view.fragment.journal.PublishJournalDialogFragment;
import com.velbevik.view.fragment.login.LoginGuideDialog;
import com.velbevik.view.fragment.login2.LoginFragment;
import com.velbevik.view.fragment.login2.LoginSelectionDialog;
import com.velbevik.view.fragment.login2.RegisterDialog;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.JournalTest;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    /**
     * Built anew in each setUp; every dialog here attaches to its fragment manager, and it is the
     * context passed to UserApi and AppPreferences.
     */
    private GuideTripJournalActivity host;

    @Before
    public void setUp() throws Exception {
        // The database and server are ready before the activity's setup runs, and the settle
        // afterwards lets work queued by that setup finish.
        TestData.installDatabase();
        server.GuideServer.start();
        host = Robolectric.buildActivity(GuideTripJournalActivity.class).setup().get();
        JournalTest.settle();
    }

    @After
    public void tearDown() {
        // The server is started again in the next setUp, so each test gets its own start and stop.
        server.GuideServer.stop();
    }

    /**
     * The cast assumes the id names an EditText; any other view type throws ClassCastException,
     * and an id missing from the tree gives a NullPointerException.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** E-mail sign-in: a blank e-mail is checked first, no network is reported, a wrong password is refused, the right one opens the trip loader. */
    @Test
    public void emailSignInChecksRefusesAndAccepts() throws Exception {
        // The account must exist at the server before the correct password is tried below; a 201
        // status is expected from the registration.
        assertEquals(201, UserApi.registerUser("Anna", "Berg", "harbour2024", "NO", "Oslo", "anna@example.com", false, host).statusCode);
        FragmentManager fm = host.getSupportFragmentManager();
        LoginGuideDialog.open(fm);
        JournalTest.settle();
        // The tag is the class's getName(), while RegisterDialog below is found by
        // class.toString(), which adds a "class " prefix, so the two lookups are not
        // interchangeable.
        View view = fm.findFragmentByTag(LoginGuideDialog.class.getName()).getView();

        // Both fields are still empty, so the error on the e-mail field shows that e-mail is
        // checked before anything else.
        view.findViewById(R.id.waitingSignInBtn).performClick();
        JournalTest.settle();
        assertEquals(host.getString(R.string.Please_enter_a_valid_email), ((EditText) view.findViewById(R.id.emailET)).getError().toString());

        type(view, R.id.emailET, "anna@example.com");
        type(view, R.id.passwordET, "wrongpass1");
        // The current network info is kept so it can be put back; setting it to null makes the app
        // see no active network.
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) host.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        view.findViewById(R.id.waitingSignInBtn).performClick();
        assertTrue(waitForDialogText(host.getString(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)));
        // Restored before the next click; without it the wrong-password attempt would fail on
        // connectivity instead of reaching the server.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        view.findViewById(R.id.waitingSignInBtn).performClick();
        JournalTest.settle();
        // The message is read from the toast's own view through messageTV, which ShadowToast
        // exposes as the latest toast.
        assertEquals("Invalid email or password",
                ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString());
        // A refused sign-in must leave no started activity queued, so the intent checked later
        // comes only from the successful attempt.
        assertNull(Shadows.shadowOf(host).getNextStartedActivity());

        type(view, R.id.passwordET, "harbour2024");
        view.findViewById(R.id.waitingSignInBtn).performClick();
        JournalTest.settle();
        // getNextStartedActivity removes the intent it returns from the shadow's queue.
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GuideLoadVoyageActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Sign-up creates the account at the stand-in and stores the user; "forgot password" sends the reset e-mail. */
    @Test
    public void registerStoresTheUserAndForgotSendsTheMail() throws Exception {
        FragmentManager fm = host.getSupportFragmentManager();
        RegisterDialog.showDialog(fm, 52);
        JournalTest.settle();
        View view = fm.findFragmentByTag(RegisterDialog.class.toString()).getView();
        type(view, R.id.nameET, "anna");
        type(view, R.id.yourEmailET, "anna@example.com");
        // The password goes into couponET and is repeated in confirmPasswordET.
        type(view, R.id.couponET, "harbour2024");
        type(view, R.id.confirmPasswordET, "harbour2024");
        view.findViewById(R.id.waitingJoinMtripBtn).performClick();
        // the sign-up is a call to the stand-in: on a busy machine it takes more than one settle
        for (int i = 0; i < 20 && AppPreferences.getInstance(host).loadUserInfo(host).userId <= 0; i++) {
            JournalTest.settle();
        }
        assertTrue(AppPreferences.getInstance(host).loadUserInfo(host).userId > 0);

        // both sign-in forms (modes 54 and 51) sign in by e-mail: "forgot password" takes the e-mail field
        for (int mode : new int[] {54, 51}) {
            RegisterDialog.showDialog(fm, mode);
            JournalTest.settle();
            view = fm.findFragmentByTag(RegisterDialog.class.toString()).getView();
            type(view, R.id.yourEmailET, "anna@example.com");
            view.findViewById(R.id.forgotPwdBtn).performClick();
            assertTrue(waitForDialogText(host.getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, "anna@example.com")));
            // Dismissing matters: otherwise the next mode's wait could match this dialog, which
            // would still be the latest one and still showing.
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /**
     * Each of at most 20 rounds settles once, then checks that the latest dialog exists, is
     * showing and holds the text; after 20 misses it returns false and the caller's assertTrue
     * fails.
     */
    private static boolean waitForDialogText(String text) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            JournalTest.settle();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    /**
     * Depth-first walk that appends each TextView's text and a newline, so Button labels are
     * included; the caller matches with contains, so a substring of any one text is enough.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof android.widget.TextView) all.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Login choice, from the journal: a signed-out pull opens it over the journal; the Facebook sign-in's return (code 309, as
     * the SDK's login callback gives it) is checked at the server: unknown there, "Authentication failed"; known, the user is
     * signed in and the journal offers to publish, which sends it to the server.
     */
    @Test
    public void facebookChoiceFromTheJournalSignsInAndOffersToPublish() throws Exception {
        // The executor drops every task, so the SDK's background work never runs during the test.
        com.facebook.FacebookSdk.setExecutor(task -> { }); // the SDK's background calls go to facebook.com: none run here
        // Runs the SDK's init provider under the app's authority, as the manifest would at
        // start-up.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, "com.velbevik.guides.FacebookInitProvider");
        JournalContainerFragment container = (JournalContainerFragment) host.getSupportFragmentManager()
                .findFragmentByTag(JournalContainerFragment.class.toString());
        JournalPagerFragment pager = (JournalPagerFragment) container.getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_LIST");
        // A note is added so that the signed-out pull-to-refresh has something to publish, which
        // brings up the login choice.
        JournalTest.addNote(com.velbevik.database.SharePostDao.getInstance(host), "n1", "Ferry to Bygdoy");
        JournalTest.pullToRefresh(pager);
        LoginSelectionDialog choice = (LoginSelectionDialog) container.getChildFragmentManager().findFragmentByTag(LoginSelectionDialog.class.toString());
        LoginFragment login = (LoginFragment) choice.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(login.getView().findViewById(R.id.login_button));

        // The first attempt happens before the account exists at the server.
        login.shareLink(309);
        assertTrue(waitForDialogText(host.getString(R.string.Authentication_failed)));
        // After the failure the choice dialog stays attached, so the user can try again.
        assertTrue(choice.isAdded());

        assertEquals(201, UserApi.registerUser("Anna", "Berg", "harbour2024", "NO", "Oslo", "anna@example.com", false, host).statusCode);
        login.shareLink(309);
        // Up to 10 settles while the choice dialog is still attached; its removal marks a
        // successful sign-in.
        for (int i = 0; i < 10 && choice.isAdded(); i++) JournalTest.settle();
        assertTrue(AppPreferences.hasAccount(host));
        PublishJournalDialogFragment publish = (PublishJournalDialogFragment) container.getChildFragmentManager()
                .findFragmentByTag(PublishJournalDialogFragment.class.toString());
        ((EditText) publish.getView().findViewById(R.id.yourTripNameET)).setText("Oslo week");
        publish.getView().findViewById(R.id.publishJournalBtn).performClick();
        com.velbevik.database.SharePostDao db = com.velbevik.database.SharePostDao.getInstance(host);
        // Waits until JournalStore reports a main share id in the local database, then checks that
        // the server's journal holds the entered trip name.
        for (int i = 0; i < 10 && !com.velbevik.poi.JournalStore.hasMainShareId(db); i++) JournalTest.settle();
        assertTrue(JournalTest.serverJournal(host).contains("Oslo week"));
    }
}
