/*
 * One Robolectric test launches HelpListActivity with push-style extras and checks what is handed
 * to NotificationIntentService. The forwarded helper scans the application's recorded broadcasts,
 * which build up across all launches in the test, for the latest one addressed to the service with
 * action 111. It returns the nested intent stored under "BRODCAST_INFO_INTENT", whose extras carry
 * the mode and the forwarded IDs.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import com.velbevik.TestData;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.view.more.HelpListActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NotificationLaunchTest {

    private static Intent forwarded() {
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan runs newest first, so after each launch the check sees that launch's broadcast
        // rather than an earlier one.
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if (intent.getComponent() != null && NotificationIntentService.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getIntExtra("action", -1) == 111) {
                return intent.getParcelableExtra("BRODCAST_INFO_INTENT");
            }
        }
        return null;
    }

    /**
     * A screen opened from a push with voyage extras forwards them to the notification service, the mode
     * chosen by which keys came: voyage + transport, voyage alone, voyageID + threadID (chat).
     */
    @Test
    public void notificationExtrasAreForwardedWithTheirMode() throws Exception {
        TestData.installDatabase();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), HelpListActivity.class)
                .putExtra("voyage_id", "77").putExtra("transport_id", "5");
        Robolectric.buildActivity(HelpListActivity.class, push).setup();
        Intent info = forwarded();
        assertNotNull(info);
        assertEquals(1231243569, info.getIntExtra("fbMode", -1));
        assertEquals("77", info.getStringExtra("BRODCAST_INFO_VI_INTENT"));
        assertEquals("5", info.getStringExtra("BRODCAST_INFO_TI_INTENT"));

        // Copying push keeps its component and voyage_id, so only the missing transport_id changes
        // the outcome.
        Intent voyageOnly = new Intent(push);
        voyageOnly.removeExtra("transport_id");
        Robolectric.buildActivity(HelpListActivity.class, voyageOnly).setup();
        info = forwarded();
        assertEquals(1231435694, info.getIntExtra("fbMode", -1));
        // Without transport_id the forwarded transport extra is an empty string, not absent.
        assertEquals("", info.getStringExtra("BRODCAST_INFO_TI_INTENT"));

        Robolectric.buildActivity(HelpListActivity.class, new Intent(RuntimeEnvironment.getApplication(), HelpListActivity.class)
                .putExtra("voyageID", "78").putExtra("threadID", "t9").putExtra("voyage_id", "1")).setup();
        info = forwarded();
        assertEquals(123124356, info.getIntExtra("fbMode", -1));
        assertEquals("78", info.getStringExtra("BRODCAST_INFO_VI_INTENT"));
        assertEquals("t9", info.getStringExtra("BRODCAST_INFO_TI_INTENT"));
    }
}
