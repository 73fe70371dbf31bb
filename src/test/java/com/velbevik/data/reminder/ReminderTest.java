package com.velbevik.data.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import com.velbevik.TestData;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.map.CruiseRouteMapActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Alarms the app sets for the traveller: an activity's reminder, online check-in, a voyage's message, the cruise "back to ship" call. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The main voyage's trip has a harbour cruise at 10:00 on day 1, two days ahead, with a 30-minute reminder; a
     * second activity's reminder has no lead time. The dispatcher's action 12 arms one alarm, 30 minutes before;
     * when it fires the receiver posts the reminder, which opens the voyage.
     */
    @Test
    public void activityReminderFiresBeforeTheActivity() throws Exception {
        SharePostDao db = TestData.installDatabase();
        LocalDate day = LocalDate.now().plusDays(2);
        db.execSql("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN, ZMAINTRIP, ZTRAVELTYPE, ZNAME) values (7, 1, 55, 'default', 'Oslo weekend')");
        db.execSql("insert into ZTRIP (Z_PK, ZIDSHARE, ZSTARTDATE, ZISMAIN) values (40, 55, "
                + day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + ", 1)");
        db.execSql("insert into ZPOI (Z_PK, ZIDSHARE, ZNAME) values (90, 900, 'Harbour cruise'), (91, 901, 'Folk dance')");
        db.execSql("insert into ZVISIT (Z_PK, ZTRIP, ZDAYNUMBER, ZPOIIDSHARE, ZSTART_TIME, ZREMINDER) values "
                + "(61, 40, 1, 900, '10:00 AM', '{\"minutes\":30,\"text\":\"[Activity Name] leaves in [minutes] minutes\"}'), "
                + "(62, 40, 1, 901, '8:00 PM', '{\"minutes\":0,\"text\":\"[Activity Name]\"}')");

        Robolectric.buildService(EventIntentService.class).get().onHandleWork(new Intent().putExtra("action", 12));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        long event = day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long expected = SystemClock.elapsedRealtime() + event - 30 * 60000L - System.currentTimeMillis();
        assertEquals(expected, alarm.getTriggerAtMs(), 2000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(context.getPackageName() + ".action.EVR", fired.getAction());

        new EventVisitReceiver().onReceive(context, fired);
        Notification posted = shadowOf(notifications).getNotification(61);
        assertEquals("Harbour cruise leaves in 30 minutes", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GuideVoyageActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(7, opens.getIntExtra("VOYAGE_ID", -1));
    }

    /**
     * The voyage as the server sends it, with a flight 30 h ahead whose airline offers online check-in and one 10 h
     * ahead: the dispatcher's action 10 arms the check-in reminder for when the 24 h window opens, and none for the
     * flight already inside it.
     */
    @Test
    public void checkInReminderArmedFromTheVoyage() throws Exception {
        SharePostDao db = TestData.installDatabase();
        db.execSql("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN) values (77, 1)");
        long departure = System.currentTimeMillis() + 30 * 3600000L;
        JSONObject voyage = new JSONObject("{\"voyage\": {\"id\": 77, \"voyage_type\": \"default\", \"voyage_items\": ["
                + flight(31, departure) + ", " + flight(32, System.currentTimeMillis() + 10 * 3600000L) + "]}}");
        VoyageSync.saveVoyageData(db, voyage, 77, true, new SyncProgressCallback() {
            @Override
            public void onResult(double[] percent, String name, ApiResult result) {
            }

            @Override
            public boolean isRunning() {
                return true;
            }
        });

        Robolectric.buildService(EventIntentService.class).get().onHandleWork(new Intent().putExtra("action", 10));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        long expected = SystemClock.elapsedRealtime() + departure - 24 * 3600000L + 60000L - System.currentTimeMillis();
        assertEquals(expected, alarm.getTriggerAtMs(), 2000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(context.getPackageName() + ".action.CFR", fired.getAction());
        assertEquals(31, fired.getIntExtra("TRANSPORT_ID_KET", -1));
        assertEquals("https://www.airline.example/checkin", fired.getStringExtra("ONLINE_CHECKING_URL"));
    }

    /**
     * A voyage starting in three days whose contextual notification "Pack for [trip_name]" is due one day before
     * its start: the voyage sync sees its schedule changed and queues the dispatcher, whose action 1212 arms the
     * alarm; when it fires the receiver posts the message.
     */
    @Test
    public void voyageNotificationScheduledAndPosted() throws Exception {
        SharePostDao db = TestData.installDatabase();
        LocalDate start = LocalDate.now().plusDays(3);
        long startMs = start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        db.execSql("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN, ZNAME, ZSTARTDATE, ZENDDATE) values (77, 1, 'Oslo weekend', "
                + startMs + ", " + (startMs + 2 * 86400000L) + ")");
        // the notification as the guide content defines it
        db.execSql("insert into ZSCHEDULENOTIFICATION (ZIDMTRIP, ZMESSAGE, ZOBJECT, ZTRIGGER, ZOBJECTSTATUS, ZACTION, ZOFFSET, ZUNIT, ZSENDAT)"
                + " values (5, 'Pack for [trip_name]', 'trip', 'time', 'starts', 'open_app', 1, 'days', 'prior')");
        SyncBroadcasts.checkScheduleChanged(context, 77, db, new JSONObject("{\"contextual_notifications\": [{\"id\": 5, \"updated_at\": 1700000000}]}"));
        assertNotNull(shadowOf((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(10));

        Robolectric.buildService(EventIntentService.class).get().onHandleWork(new Intent().putExtra("action", 1212).putExtra("VOYAGE_ID", 77));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(StringUtils.toLocalTime(startMs, true) + 9 * 3600000L - 86400000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new NotificationReceiver().onReceive(context, fired);
        Notification posted = shadowOf(notifications).getNotification(fired.getIntExtra("NOTIFICATION_ID", 0));
        assertEquals("Pack for Oslo weekend", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * The ship's position is kept with a wall-clock alarm at the time to be back; it calls the traveller back with
     * a notification that opens the route to the ship. Switching the reminder off removes the alarm and the time.
     */
    @Test
    public void cruiseAlarmCallsBackToTheShip() throws Exception {
        TestData.installDatabase();
        long backOnBoard = System.currentTimeMillis() + 3 * 3600000L;
        GeoPoint ship = new GeoPoint(59.9075, 10.7431);
        CruiseReceiver.scheduleCruiseAlarm(context, backOnBoard, ship);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(backOnBoard, alarm.getTriggerAtMs());
        AppPreferences prefs = AppPreferences.getInstance(context);
        assertEquals(backOnBoard, prefs.getLong("key.SAVE_TIME", 0L));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new CruiseReceiver().onReceive(context, fired);

        Notification posted = shadowOf(notifications).getNotification(15543241);
        assertEquals(context.getString(R.string.It_s_time_to_head_back_to_your_ship__),
                String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(CruiseRouteMapActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(ship, new GeoPoint(opens.getStringExtra("KGE")));

        CruiseReceiver.cancelCruiseAlarm(context);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0L, prefs.getLong("key.SAVE_TIME", 0L));

        // without a position nothing is armed
        CruiseReceiver.scheduleCruiseAlarm(context, backOnBoard, null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * The evening "rate your day" reminder: when it goes off, the receiver arms the next one for 19:00, today's if still
     * ahead, else tomorrow's. The device is in a zone where the 12-hour clock does not read 7 now.
     */
    @Test
    public void reviewReminderIsArmedFor19() throws Exception {
        TestData.installDatabase();
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZonedDateTime.now(ZoneOffset.UTC).getHour() % 12 == 7 ? "GMT+03:00" : "GMT"));
            new UserReviewReceiver().onReceive(context, new Intent(context.getPackageName() + ".action.URR"));

            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals("19:00", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(alarm.getTriggerAtMs())));
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 86400000L);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static String flight(int id, long departure) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{\"id\": " + (9100 + id) + ", \"transport_id\": " + id + ", \"transports\": {\"id\": " + id
                + ", \"transport_type\": \"flight\", \"departure_city\": \"Oslo\", \"arrival_city\": \"Paris\", \"departure\": \""
                + utc.format(new Date(departure)) + "\", \"transport_airline_check_in_links\": {\"en\": \"https://www.airline.example/checkin\"}}}";
    }
}
