/*
 * Checks that the agenda list dialog, shown over the help list activity for a time window,
 * requests READ_CALENDAR with request code 3322 and removes itself when told the permission was
 * denied. The permission result is passed straight to the dialog, since the test itself stands in
 * for the user's answer.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.content.pm.PackageManager;
import com.velbevik.TestData;
import com.velbevik.view.agenda.AgendaListDialog;
import com.velbevik.view.more.HelpListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalendarImportTest {

    /** The calendar list asks for READ_CALENDAR (request 3322) before reading any calendar; refused, it closes. */
    @Test
    public void calendarListAsksForThePermissionAndClosesWhenRefused() throws Exception {
        TestData.installDatabase();
        HelpListActivity host = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        // The bounds are epoch milliseconds 600,000,000 ms apart, about a week; they only set the
        // window handed to the dialog.
        AgendaListDialog.showDialog(host.getSupportFragmentManager(), 1_700_000_000_000L, 1_700_600_000_000L);
        ShadowLooper.idleMainLooper();
        // The dialog is looked up under its class's toString(), the same tag used below to prove
        // it is gone.
        AgendaListDialog dialog = (AgendaListDialog) host.getSupportFragmentManager().findFragmentByTag(AgendaListDialog.class.toString());

        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR}, request.requestedPermissions);
        // Only the low 16 bits are compared, so bits the framework may add above them do not
        // affect the check.
        assertEquals(3322, request.requestCode & 0xffff);

        dialog.onRequestPermissionsResult(3322, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // A null lookup under the same tag shows the denial dismissed the dialog.
        assertNull(host.getSupportFragmentManager().findFragmentByTag(AgendaListDialog.class.toString()));
    }
}
