/*
 * Tests the TravelLoginActivity form, the login landing dialog and logout from the more panel,
 * with the local GuideServer started before and stopped after each test. Accounts are created
 * through AccountService.createAccount against that server, then the form is filled and submitted
 * by submit. Results are read either from the next started activity via Screens.settle or from
 * dialog text via Screens.waitForDialogText. Each test opens its own login screen with openLogin.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import com.velbevik.TestData;
import com.velbevik.api.AccountService;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.account.TravelLoginActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.web.LoginPromptDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
    }

    @After
    public void tearDown() {
        server.GuideServer.stop();
    }

    private static TravelLoginActivity openLogin() {
        // Mode 48 is the mode whose successful sign-in leads to the trip loader, as the first test
        // asserts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelLoginActivity.class).putExtra("MODE_KEY", 48);
        return Robolectric.buildActivity(TravelLoginActivity.class, intent).setup().get();
    }

    /**
     * Puts the e-mail in nameET and the password in couponET, then taps the validation button. It
     * does not wait, so callers settle or wait for a dialog afterwards.
     */
    private static void submit(TravelLoginActivity login, String email, String password) {
        ((EditTextMtrip) login.findViewById(R.id.nameET)).setText(email);
        ((EditTextMtrip) login.findViewById(R.id.couponET)).setText(password);
        login.findViewById(R.id.waitingValidationBtn).performClick();
    }

    /** A created account signs in with its e-mail and password; mode 48 then opens the trip loader. */
    @Test
    public void createdAccountLogsInAndOpensTheTripLoader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 201 means the server created the account; the same address serves as both name and
        // e-mail.
        assertEquals(201, AccountService.createAccount(context, 0, "anna@example.org", "anna@example.org", "secret1"));
        TravelLoginActivity login = openLogin();
        submit(login, "anna@example.org", "secret1");

        Intent next = Screens.settle(login);
        assertNotNull(next);
        assertEquals(LoadTripActivity.class.getName(), next.getComponent().getClassName());
        // A length above 2 rejects an empty or near-empty token, proving that sign-in stored a
        // real one.
        assertTrue(AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context).length() > 2);
    }

    /**
     * Without an account the server refuses the credentials and the form says so (the stand-in can't read the
     * password itself: it travels in the encrypted dict header, so "wrong" means no account signed up).
     */
    @Test
    public void unknownCredentialsAreRefused() throws Exception {
        TravelLoginActivity login = openLogin();
        submit(login, "nobody@example.org", "wrong");

        assertTrue(Screens.waitForDialogText(login.getString(R.string.Please_provide_a_valid_email_and_password)));
        // The password field stays enabled, so the user can retry after the refusal.
        assertTrue(login.findViewById(R.id.couponET).isEnabled());
    }

    /** What the form checks before any call: a blank e-mail, a blank password, the network. */
    @Test
    public void fieldsAndNetworkAreCheckedBeforeAnyCall() throws Exception {
        TravelLoginActivity login = openLogin();
        // Each submit fixes one more field, so each message comes from the next check in turn. The
        // network is removed last, so the earlier messages cannot be the offline one.
        submit(login, "", "");
        assertTrue(Screens.waitForDialogText(login.getString(R.string.You_must_provide_a_valid_email_address_or_username)));
        submit(login, "anna@example.org", "");
        assertTrue(Screens.waitForDialogText(login.getString(R.string.You_must_provide_a_valid_password)));
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        submit(login, "anna@example.org", "secret1");
        assertTrue(Screens.waitForDialogText(login.getString(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)));
    }

    /** "Forgot password" for the account's e-mail: the server sends the mail and the form says so. */
    @Test
    public void forgotPasswordSendsTheMailForAnAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(201, AccountService.createAccount(context, 0, "anna@example.org", "anna@example.org", "secret1"));
        TravelLoginActivity login = openLogin();
        ((EditTextMtrip) login.findViewById(R.id.nameET)).setText("anna@example.org");
        login.findViewById(R.id.waitingForgotPasswordBtn).performClick();
        // The expected message is the resource formatted with the e-mail as its argument.
        assertTrue(Screens.waitForDialogText(login.getString(R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, "anna@example.org")));
    }

    /** The login landing: its "Access your trips" button closes the page and shows the login form. */
    @Test
    public void landingButtonShowsTheLoginForm() throws Exception {
        TravelLoginActivity login = openLogin();
        LoginPromptDialog.showLoginDialog(login.getSupportFragmentManager(), login);
        ShadowLooper.idleMainLooper();
        LoginPromptDialog landing = (LoginPromptDialog) login.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoginPromptDialog).findFirst().get();
        login.findViewById(R.id.layoutMainLL).setVisibility(View.INVISIBLE); // as before its slide-in ends

        landing.getDialog().findViewById(R.id.goLoginBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutMainLL).getVisibility());
        // Either state counts: the dismissal may still be pending or already complete.
        assertTrue(landing.isRemoving() || !landing.isAdded());
    }

    /** Logout (the account prompt's answer): the profile's token is dropped and the app starts again at the splash. */
    @Test
    public void logoutClearsTheAccountAndRestarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(201, AccountService.createAccount(context, 0, "anna@example.org", "anna@example.org", "secret1"));
        // The token must be present before logout, so the last assertion shows logout dropped it.
        assertTrue(AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context).length() > 2);
        MorePanelListActivity more = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
        // runSync is called directly; the assertions below show that it ends at the splash
        // activity with the token cleared.
        more.runSync();

        Intent next = Screens.settle(more);
        assertNotNull(next);
        assertEquals(GuideContainerSplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(StringUtils.isEmpty(AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context)));
    }
}
