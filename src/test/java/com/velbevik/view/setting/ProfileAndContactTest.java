/*
 * Robolectric tests of help, contact and profile flows. Deep links opened on HelpListActivity show
 * dialogs whose buttons start dial intents, checked as the shadow activity's next started
 * activity. The profile test runs against server.GuideServer, started before and stopped in a
 * finally block, and registers and signs in through UserApi and AccountService. Rows inserted with
 * execSQL before a screen is built are what that screen reads when it is set up.
 */
package com.velbevik.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.velbevik.TestData;
import com.velbevik.api.AccountService;
import com.velbevik.api.UserApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.guides.R;
import com.velbevik.view.fragment.picker.ContactOptionsDialog;
import com.velbevik.view.fragment.setting.ContactHelpDialog;
import com.velbevik.view.journal.JournalTest;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.more.MorePanelListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndContactTest {

    /** mtrip://elegantresorts_24help opens the help dialog; its call button dials the emergency number. */
    @Test
    public void emergencyCallDialsTheNumber() throws Exception {
        TestData.installDatabase();
        HelpListActivity screen = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        // Opening the deep link on the help screen adds ContactHelpDialog to its fragment manager,
        // where the lookup below finds it by tag.
        new DeepLink("mtrip://elegantresorts_24help").open(screen, false);
        JournalTest.settle();
        ContactHelpDialog help = (ContactHelpDialog) screen.getSupportFragmentManager()
                .findFragmentByTag(ContactHelpDialog.class.toString());
        help.getView().findViewById(R.id.callBtn).performClick();
        Intent dial = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL opens the dialler with the number filled in; this test expects 112 there.
        assertEquals("tel:112", dial.getDataString());
    }

    /** The more panel's profile: signed out it offers the login; signed in it names the user. The stats show the counts. */
    @Test
    public void profileAndStatsFollowTheAccount() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // The server is started before any API call; the finally block stops it even when an
        // assertion fails, so no later test finds it running.
        server.GuideServer.start();
        try {
            // A place added by the user, inserted before the panel is built so its stats include
            // it.
            db.execSQL("INSERT INTO ZPOI (ZIDLOCAL, ZNAME) VALUES ('local-1', 'My place')"); // a place the user added
            MorePanelListActivity more = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
            JournalTest.settle();
            assertEquals(View.VISIBLE, more.findViewById(R.id.loginBtn).getVisibility());
            // Signed out, the login button shows and the name view is INVISIBLE, keeping its space
            // in the layout.
            assertEquals(View.INVISIBLE, more.findViewById(R.id.nameTV).getVisibility());
            assertEquals("1", ((TextView) more.findViewById(R.id.visitedCityBtn)).getText().toString());

            // Registration must answer 201 and the e-mail login 200 before the profile is checked
            // again.
            assertEquals(201, UserApi.registerUser("Ada", "Lee", "s3cret", "NO", "Oslo", "ada@example.org", false, more).statusCode);
            assertEquals(200, AccountService.loginWithEmail(more, "ada@example.org", "s3cret", db));
            // A new activity is built so its setup reads the signed-in account; the earlier
            // instance is not checked again.
            more = Robolectric.buildActivity(MorePanelListActivity.class).setup().get();
            JournalTest.settle();
            assertEquals(View.GONE, more.findViewById(R.id.loginBtn).getVisibility());
            assertEquals("Ada Lee", ((TextView) more.findViewById(R.id.nameTV)).getText().toString());
        } finally {
            server.GuideServer.stop();
        }
    }

    /** mtrip://contact lists the agency's channels; the phone row opens the dialler. */
    @Test
    public void contactOptionsListTheAgencyChannels() throws Exception {
        SharePostDao db = TestData.installDatabase();
        // A main voyage in group 7 links the agency row below as the group whose contacts are
        // listed.
        db.execSQL("INSERT INTO ZVOYAGE (ZGROUPID, ZISMAIN, ZIDMTRIP) VALUES (7, 1, 1)");
        // The contacts JSON goes in as a bound argument, so its quotes need no SQL escaping; one
        // phone and one e-mail entry give the two rows asserted below.
        db.execSQL("INSERT INTO ZGROUPINFO (ZGROUPID, ZNAME, ZGROUPCONTACTS) VALUES (7, 'Agency', ?)", new String[] {
                "{\"phone\":[{\"contact_method\":\"+4722000000\",\"contact_label\":\"Desk\"}],"
                        + "\"email\":[{\"contact_method\":\"desk@example.org\",\"contact_label\":\"\"}]}"});
        HelpListActivity screen = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        new DeepLink("mtrip://contact").open(screen, false);
        JournalTest.settle();
        ContactOptionsDialog contacts = (ContactOptionsDialog) screen.getSupportFragmentManager()
                .findFragmentByTag(ContactOptionsDialog.class.toString());
        RecyclerView list = contacts.recyclerView;
        // measure(0, 0) passes UNSPECIFIED specs, and layout then creates the child views that
        // getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // The first child is the phone entry, listed ahead of the e-mail entry.
        View phone = list.getChildAt(0);
        assertEquals("+4722000000", ((TextView) phone.findViewById(R.id.group_contact_item_content_tv)).getText().toString());
        phone.performClick();
        JournalTest.settle();
        Intent dial = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull(dial);
        // The row's number is dialled as a tel: URI.
        assertEquals("tel:+4722000000", dial.getDataString());
    }
}
