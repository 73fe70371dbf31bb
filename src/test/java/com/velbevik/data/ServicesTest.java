/*
 * Drives the app's background entry points under Robolectric: an FCM message, the flight check-in
 * alarm, boot, and a new FCM token. Each test starts from the test database, hands an intent to a
 * receiver or service, then reads what the shadows of NotificationManager, AlarmManager,
 * JobScheduler and the application recorded. Work a receiver only queues, a scheduled job or a
 * started service, is run by hand through onHandleWork or startCommand. Some steps happen after
 * the call returns, so the tests idle the main looper and poll with short sleeps.
 */
package com.velbevik.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import com.velbevik.TestData;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.database.DatabaseInitializer;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.MyFcmListenerService;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.web.InternalWebViewActivity;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * One context per test instance, used by all the steps of that test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        server.GuideServer.stop();
    }

    /** An FCM risk alert, delivered as FCM delivers it (its receiver starts the service), that no screen takes becomes a notification; the launch it carries is stored in "notif" and replayed as ba1. */
    @Test
    public void pushNotificationStoredAndReplayed() throws Exception {
        TestData.installDatabase();
        // As FCM delivers a message: a broadcast to its receiver, which starts the manifest's service.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("risk_level", "high").putExtra("title", "Storm warning").putExtra("content", "Stay indoors tonight"));
        Intent start = null;
        // The broadcast and the receiver's start of the service may happen after sendBroadcast
        // returns, so this polls up to 100 times 50 ms apart, idling the main looper each round.
        for (int i = 0; i < 100 && start == null; i++, Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The service runs with the intent the receiver started it with: onCreate, then
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(MyFcmListenerService.class, start).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The notification may also be posted later, so the same polling repeats.
        for (int i = 0; i < 100 && posted.isEmpty(); i++, Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            posted = shadowOf(manager).getAllNotifications();
        }
        // Exactly one notification, titled with the message's "title" extra.
        assertEquals(1, posted.size());
        assertEquals("Storm warning", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The intent the notification's PendingIntent would launch.
        Intent launch = shadowOf(posted.get(0).contentIntent).getSavedIntent();

        InternalWebViewActivity activity = Robolectric.buildActivity(InternalWebViewActivity.class).get();
        // Handing the launch to the activity stores one row in the store DatabaseInitializer opens
        // under "notif".
        NotificationIntentService.sendBroadcastMessage(activity, launch);
        ShadowLooper.idleMainLooper();
        try (Cursor c = new DatabaseInitializer(context, "notif").queryAll()) {
            assertEquals(1, c.getCount());
        }
        // The pending check replays the stored launch as a broadcast with the ba1 action.
        NotificationIntentService.sendPendingCheck(activity);
        ShadowLooper.idleMainLooper();
        Intent replay = null;
        // Keeps the last matching broadcast if more than one was sent.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ba1.com.mtrip.guides".equals(sent.getAction())) replay = sent;
        }
        assertNotNull(replay);
        // The two defaults differ, -2 and -1, so an id missing on either side fails the
        // comparison.
        assertEquals(launch.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -2), replay.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1));
        // The replay also removes the stored row.
        try (Cursor c = new DatabaseInitializer(context, "notif").queryAll()) {
            assertEquals(0, c.getCount());
        }
    }

    /** The flight check-in alarm's intent posts the check-in notification and schedules its cancel; the cancel action removes it. */
    @Test
    public void flightCheckInReminder() throws Exception {
        TestData.installDatabase();
        // TRANSPORT_ID_KET 77 becomes the notification id read below, and the start date lies one
        // day, 86400000 ms, ahead.
        Intent alarm = new Intent(context.getPackageName() + ".action.CFR")
                .putExtra("TITLE_KEY", "SK 4025").putExtra("body_key", "Check in now")
                .putExtra("TRANSPORT_ID_KET", 77).putExtra("ONLINE_CHECKING_URL", "https://www.airline.example/checkin")
                .putExtra("START_DATE_TZR", System.currentTimeMillis() + 86400000L);
        // The receiver is called directly, so its work is done when onReceive returns.
        new CheckingFlightReceiver().onReceive(context, alarm);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(77);
        assertNotNull(posted);
        // The notification opens a screen that carries the check-in URL under url_web_view_key.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("https://www.airline.example/checkin", opens.getStringExtra("url_web_view_key"));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the existence of some scheduled alarm is checked.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // The cancel action with the same id 77 removes the posted notification.
        new CheckingFlightReceiver().onReceive(context, new Intent(context.getPackageName() + ".action.CANCEL_NOTIFICATION").putExtra("NOTIFICATION_ID", 77));
        assertEquals(null, shadowOf(manager).getNotification(77));
    }

    /** After a reboot the receivers queue the dispatcher's job; its "rate your day" action sets the 19:00 alarm for URR. */
    @Test
    public void bootQueuesTheEventDispatcher() throws Exception {
        TestData.installDatabase();
        // Both receivers get the boot broadcast; the check below only needs one of them to have
        // queued the job.
        new CheckingFlightReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new EventVisitReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean queued = false;
        for (JobInfo job : jobs.getAllPendingJobs()) {
            // queued becomes true if any pending job has id 10 and targets EventIntentService.
            queued |= job.getId() == 10 && job.getService().getClassName().equals(EventIntentService.class.getName());
        }
        assertTrue(queued);

        // Action 11 is handled directly on a built but not created service.
        Robolectric.buildService(EventIntentService.class).get().onHandleWork(new Intent().putExtra("action", 11));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent carried by the PendingIntent of the next scheduled alarm.
        Intent fires = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(context.getPackageName() + ".action.URR", fires.getAction());
    }

    /** A new FCM token asks SyncScheduler for the full sync; the queued action 7 binds the device at the stand-in. */
    @Test
    public void newTokenSyncsTheDeviceBinding() throws Exception {
        TestData.installDatabase();
        server.GuideServer.start();
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.setLocale("en");
        // onNewToken runs on a built but not created service and only queues the sync.
        Robolectric.buildService(MyFcmListenerService.class).get().onNewToken("fcm-token-1");

        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id 2862674 is the one the test expects for the queued sync.
        JobInfo job = shadowOf(jobs).getPendingJob(2862674);
        assertNotNull(job);
        // Before the job runs, the persistent value does not yet hold the token.
        assertFalse(prefs.readStringPersistent("UFT_WEROIGER3", "").contains("fcm-token-1"));
        // Runs the queued work by hand with action 7, which talks to the started server.
        Robolectric.buildService(AutoSyncManadgerIntentService.class).get().onHandleWork(new Intent().putExtra("action", 7));
        // Once action 7 is handled, the stored value contains the new token.
        assertTrue(prefs.readStringPersistent("UFT_WEROIGER3", "").contains("fcm-token-1"));
    }
}
