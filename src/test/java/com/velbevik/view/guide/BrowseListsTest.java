/*
 * Checks the guide's browse lists under Robolectric: which places a subject with several
 * categories lists, how the category picker behind the display button filters them, and how a
 * geofence alert's notification opens a list of only the places entered. Every test installs the
 * test database first and uses GuideScreensTest's helpers to open, settle, read and tap the
 * screens.
 */
package com.velbevik.view.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.TestData;
import com.velbevik.dao.services.GeolocationService;
import com.velbevik.data.location.LocationServiceTest;
import com.velbevik.guides.R;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.fragment.browse.picker.SubjectPickerDialog;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class BrowseListsTest {

    /** The browse list of a subject with several categories (Sights) shows its places. */
    @Test
    public void subjectOfSeveralCategoriesListsItsPlaces() throws Exception {
        TestData.installDatabase();
        // The settled screen's texts come back as a list, so each check matches an exact place
        // name.
        List<String> texts = GuideScreensTest.settleTexts(GuideScreensTest.openList("Sights", "Oslo Opera House"), "Oslo Opera House");
        assertTrue(texts.toString(), texts.contains("Oslo Opera House") && texts.contains("Akershus Fortress")
                && texts.contains("Vigeland Sculpture Park"));
        assertFalse(texts.contains("Fram Museum"));
    }

    /** The list's display button opens the category picker; a category switched off leaves the list. */
    @Test
    public void displayButtonSwitchesACategoryOff() throws Exception {
        TestData.installDatabase();
        Activity list = GuideScreensTest.openList("Sights", "Vigeland Sculpture Park");
        list.findViewById(R.id.displayBtnLL).performClick();
        GuideScreensTest.settleTexts(list, null);
        // The picker is looked up among the support fragments after settling, because the click
        // only schedules it; its AlertDialog's list holds the categories in order.
        SubjectPickerDialog picker = GuideScreensTest.findFragment(((FragmentActivity) list).getSupportFragmentManager(), SubjectPickerDialog.class);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ListView categories = dialog.getListView();
        assertEquals("Parks", categories.getAdapter().getItem(1)); // after Landmarks
        // Clicking row 1 (Parks) unticks it and the positive button applies the change, so the
        // Vigeland park drops out while the Opera House stays.
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> texts = GuideScreensTest.settleTexts(list, null);
        assertTrue(texts.toString(), texts.contains("Oslo Opera House"));
        assertFalse(texts.toString(), texts.contains("Vigeland Sculpture Park"));
    }

    /** A geofence alert for several places: its list shows the places entered, and a row opens that place's page. */
    @Test
    public void geofenceAlertListsTheEnteredPlaces() throws Exception {
        TestData.installDatabase(); // the bundled places carry the guide's tour tag (active ancillary 4: tag 69)
        Context context = RuntimeEnvironment.getApplication();
        // The service's work handler is called directly with a transition intent naming three
        // entered place ids, and it posts the alert notification in response.
        Robolectric.buildService(GeolocationService.class).get().onHandleWork(LocationServiceTest.transition(new Intent(), "1", "3", "6"));
        // The notification is read back by its id, 900011, from the shadow notification manager.
        Notification alert = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(900011);
        // The list is built from the intent saved in the alert's content PendingIntent, so it
        // opens just as a tap on the notification would open it.
        Activity list = Robolectric.buildActivity(GuideBrowserGeofenceListActivity.class,
                Shadows.shadowOf(alert.contentIntent).getSavedIntent()).setup().get();
        List<String> texts = GuideScreensTest.settleTexts(list, "Vigeland Sculpture Park");
        assertTrue(texts.toString(), texts.contains("Oslo Opera House") && texts.contains("Vigeland Sculpture Park")
                && texts.contains("Mathallen Oslo"));
        assertFalse(texts.toString(), texts.contains("Fram Museum")); // tagged, not entered

        GuideScreensTest.clickText(list, "Oslo Opera House");
        assertEquals("Oslo Opera House", GuideScreensTest.shownPage((FragmentActivity) list));
    }
}
