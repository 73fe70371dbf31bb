/*
 * Robolectric tests that drive LocationService, GeofenceBroadcastReceiver, GeolocationService and
 * the voyage notification path from one end to the other. Through reflection, the service's Play
 * services clients are swapped for subclasses that return finished Tasks and record what they
 * receive. Each test seeds the database installed in setUp and starts a component directly. It
 * then pumps the main looper with settle until an asynchronous result appears: a broadcast, a
 * callback, an added fence or an alarm. Assertions read posted notifications, the intents saved in
 * PendingIntents, preferences and database rows, and voyageFenceAlertsOnArrival feeds the
 * PendingIntent the service registered back in through transition.
 */
package com.velbevik.data.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.TestData;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.GeolocationService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.GeofenceLoader;
import com.velbevik.poi.ScheduleNotifications;
import com.velbevik.services.GeofenceBroadcastReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.tools.AppPreferences;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * LocationService answering a screen, and the proximity alerts: the POI fences it registers for the tracked subjects
 * and the alert an entry posts, and the fences of a voyage's notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * The Robolectric application, shared by every helper here; permission changes in the tests go
     * through its shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SharePostDao db;

    @Before
    public void setUp() throws Exception {
        // A fresh database for each test, so the rows one test writes, such as the tracked subject
        // or the voyage 77 records, never leak into another.
        db = TestData.installDatabase();
        // Fine location is granted by default; requestAnsweredByLocalBroadcast denies it for one
        // call and then grants it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // JobIntentService keeps each service's enqueuer, with the job scheduler of the app it first met, for the process
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so it needs setAccessible before it can be read;
        // clearing the map makes the next enqueue build a fresh enqueuer for this test's
        // application, so the JobScheduler shadow that the tests query sees the job.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** A screen asks for the position (the share dialog's 4930): the service answers once on ba4 with the last location, then stops; without permission it answers nothing. */
    @Test
    public void requestAnsweredByLocalBroadcast() throws Exception {
        // Registered before the service starts, so no broadcast sent during onStartCommand or
        // settle is missed.
        List<Intent> answers = answers();
        // Only create() is run; the test calls onStartCommand itself so it can check each return
        // value.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        set(service, "locationClient", new Fused(context, location(59.91, 10.75)));
        Intent ask = new Intent(context, LocationService.class).putExtra("fbMode", 125325).putExtra("LOCATION_SERVICE_REQUEST_CODE", 4930);

        // With fine location denied, the call returns START_NOT_STICKY and sends nothing, which
        // the later check of exactly one answer confirms.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(ask, 0, 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted again before this second call, so this is the call that reads
        // Fused's last location and answers.
        assertEquals(Service.START_STICKY, service.onStartCommand(ask, 0, 2));
        // The answer arrives asynchronously; each settle idles the looper and sleeps 20 ms, so the
        // loop waits at most about 100 × 20 ms = 2 s and stops at the first answer.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) settle();

        assertEquals(1, answers.size());
        assertEquals(4930, answers.get(0).getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1));
        // The answer's fbMode is asserted as 1253252343 rather than the 125325 that was sent, so
        // the exact value the service writes back is pinned.
        assertEquals(1253252343, answers.get(0).getIntExtra("fbMode", -1));
        // The position travels as a Parcelable under BRODCAST_INFO_INTENT; 59.91 is Fused's last
        // location, compared within 1e-9.
        assertEquals(59.91, ((Location) answers.get(0).getParcelableExtra("BRODCAST_INFO_INTENT")).getLatitude(), 1e-9);
        // Having answered from a known location, the service stops itself, unlike the no-fix case
        // in the next test.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The service's answers on ba4, as a screen receives them. */
    private List<Intent> answers() {
        List<Intent> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The delivered intent is copied with Intent's copy constructor before it is kept
                // for the assertions.
                answers.add(new Intent(intent));
            }
        }, new IntentFilter("ba4.com.mtrip.guides"));
        return answers;
    }

    /** Asked for the nearby places (45525) before any fix is known, the service keeps listening and answers with the first fix. */
    @Test
    public void requestWithoutLastLocationIsAnsweredByTheFirstFix() throws Exception {
        List<Intent> answers = answers();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // A null last location makes getLastLocation succeed with null, which is the case where no
        // fix is known yet.
        Fused fused = new Fused(context, null);
        set(service, "locationClient", fused);
        service.onStartCommand(new Intent(context, LocationService.class).putExtra("fbMode", 125325)
                .putExtra("LOCATION_SERVICE_REQUEST_CODE", 45525), 0, 1);
        // Waits until the service calls requestLocationUpdates, which is when Fused stores the
        // callback.
        for (int i = 0; i < 100 && fused.callback == null; i++) settle();
        // With no fix yet, the service must stay running to receive updates.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Delivers a fix through the stored callback; the service's answer goes out during the
        // following looper rounds.
        fused.callback.onLocationResult(LocationResult.create(Collections.singletonList(location(59.91, 10.75))));
        for (int i = 0; i < 100 && answers.isEmpty(); i++) settle();
        assertEquals(1, answers.size());
        assertEquals(45525, answers.get(0).getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1));
        assertEquals(59.91, ((Location) answers.get(0).getParcelableExtra("BRODCAST_INFO_INTENT")).getLatitude(), 1e-9);
    }

    /**
     * The geofence settings dialog tracks "Sights" with a 4 m radius and starts the service; at the first fix the
     * service swaps the old fences for one per tracked POI, floored to 10 m, ids the POI keys.
     */
    @Test
    public void firstFixRegistersFencesOfTrackedSubjects() throws Exception {
        // The seeded subject with zidmtrip 1 is the one whose POIs give the fence ids 1, 2 and 3
        // asserted below.
        db.execSql("update zsubject set ZAGEOFENCEACTIVE=1 where zidmtrip =1");
        AppPreferences prefs = AppPreferences.getInstance(context);
        // 4 m is below the floor, so every fence's text must show 10m.
        prefs.writeFloat("GEOFENCE_RADIUS_KEY", 4f);
        prefs.writeBoolean("IS_GEOFENCE_ACTIVED", true);
        // Written false first, so reading false back below with a default of true shows the
        // service cleared the flag rather than leaving a missing key.
        prefs.writeBoolean("IS_GEOFENCE_AS_ISSUE", false);

        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Location opera = location(59.9075, 10.7531);
        Fused fused = new Fused(context, opera);
        Fences fences = new Fences(context);
        set(service, "locationClient", fused);
        set(get(service, "geofenceHelper"), "geofencingClient", fences);
        // This request carries different fbMode and request-code extras from the screen tests; the
        // test then waits for a fence registration, not for an answer broadcast.
        service.onStartCommand(new Intent(context, LocationService.class).putExtra("fbMode", 233342343)
                .putExtra("LOCATION_SERVICE_REQUEST_CODE", 399221), 0, 1);
        for (int i = 0; i < 100 && fused.callback == null; i++) settle();
        // The first fix is the same Opera House position that Fused returns as its last location.
        fused.callback.onLocationResult(LocationResult.create(Collections.singletonList(opera)));
        // Registration is asynchronous; the loop stops once Fences has recorded an addGeofences
        // request.
        for (int i = 0; i < 100 && fences.added.isEmpty(); i++) settle();

        List<String> ids = new ArrayList<>();
        // Only the first recorded request is inspected, so all three fences must come in a single
        // addGeofences call.
        for (Geofence fence : fences.added.get(0).getGeofences()) {
            ids.add(fence.getRequestId());
            // The radius shows only in Geofence.toString, hence the text match; the message
            // argument prints the whole fence when the check fails.
            assertTrue(fence.toString(), fence.toString().contains(" 10m,"));
        }
        // Sorted because the order of fences inside the request is not asserted.
        Collections.sort(ids);
        assertEquals("[1, 2, 3]", ids.toString());
        assertFalse(prefs.getBoolean("IS_GEOFENCE_AS_ISSUE", true));
        assertTrue(prefs.getBoolean("IS_GEOFENCE_REGISTRED", false));
    }

    /** Play services reports entering the Munch Museum's fence: the receiver queues the job, which posts the alert and marks the POI. */
    @Test
    public void enteringAFencePostsTheAlert() throws Exception {
        // Without this flag the receiver queues nothing, as eventsIgnoredWhenOffOrFailed shows.
        AppPreferences.getInstance(context).writeBoolean("IS_GEOFENCE_ACTIVED", true);
        // A known current position lets the alert text carry a distance, matched below as a number
        // followed by mi or km.
        LocationProvider.getInstance().setLocation(location(59.9140, 10.7522));
        // Fence id 4 is the key of the POI row checked below; the same intent is fed to both the
        // receiver and the service.
        Intent event = transition(new Intent(), "4");
        new GeofenceBroadcastReceiver().onReceive(context, event);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The receiver only enqueues; the pending job under 5712215 is checked before the work is
        // run by hand.
        assertNotNull(shadowOf(jobs).getPendingJob(5712215));
        // The queued job is not run by the test; onHandleWork is called directly with the same
        // event, so the work happens synchronously.
        Robolectric.buildService(GeolocationService.class).get().onHandleWork(event);

        // The alert's notification id is the POI key, 4.
        Notification alert = notifications().getNotification(4);
        assertEquals(context.getString(R.string.New_Location_Found), text(alert, Notification.EXTRA_TITLE));
        assertTrue(text(alert, Notification.EXTRA_TEXT), text(alert, Notification.EXTRA_TEXT).matches("Munch Museum at [0-9.]+ (mi|km)"));
        // The tap intent's extra is pinned as the exact string built from the POI key, the ###
        // separator and 2.
        assertEquals("4###2", shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("BRODCAST_INFO_INTENT"));
        // Both columns of POI 4 must read 1 after the alert.
        try (Cursor c = db.rawQuery("select ZGEOFENCE_NOTIFIED, ZGEOFENCE_POSITION from ZPOI where Z_PK=4", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }

        // several fences at once: one grouped alert, the first name as title, the next ones in the text
        Robolectric.buildService(GeolocationService.class).get().onHandleWork(transition(new Intent(), "1", "3", "6"));
        // Three fences in one event post under the fixed id 900011 rather than under a POI key.
        Notification group = notifications().getNotification(900011);
        assertEquals("Oslo Opera House", text(group, Notification.EXTRA_TEXT));
        // The big text lists all three names, separated by newlines, in the order of the ids 1, 3
        // and 6.
        assertEquals("Oslo Opera House\nVigeland Sculpture Park\nMathallen Oslo", text(group, Notification.EXTRA_BIG_TEXT));
    }

    /** With geofencing switched off the receiver drops a POI event; an event carrying an error changes nothing. */
    @Test
    public void eventsIgnoredWhenOffOrFailed() throws Exception {
        // IS_GEOFENCE_ACTIVED is not written in this test, so the receiver sees geofencing off.
        new GeofenceBroadcastReceiver().onReceive(context, transition(new Intent(), "4"));
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // No job under 5712215 shows the event was dropped at the receiver.
        assertNull(shadowOf(jobs).getPendingJob(5712215));

        // The service gets the event directly, carrying gms_error_code 1000, so this checks the
        // service's own error path apart from the receiver.
        Robolectric.buildService(GeolocationService.class).get().onHandleWork(transition(new Intent(), "4").putExtra("gms_error_code", 1000));
        // No alert is posted under POI key 4.
        assertNull(notifications().getNotification(4));
    }

    /**
     * A voyage notification waiting for the traveller to arrive at the harbour: the dispatcher's action 1212 keeps it
     * as a fence record and sets the alarm for registering the voyage's fences; that alarm starts the service, which
     * registers the fence with its events marked MODE 1; arriving posts the message, POI alerts being off, and uses
     * the record up.
     */
    @Test
    public void voyageFenceAlertsOnArrival() throws Exception {
        // Background location, on top of setUp's fine location, and a high-accuracy location mode
        // are both in place before the alarm path starts the service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The voyage runs from one day ago to two days ahead, so it is under way now.
        long now = System.currentTimeMillis();
        db.execSql("insert into ZVOYAGE (ZIDMTRIP, ZISMAIN, ZNAME, ZSTARTDATE, ZENDDATE) values (77, 1, 'Oslo weekend', "
                + (now - 86400000L) + ", " + (now + 2 * 86400000L) + ")");
        // Notification 6 fires on arriving at the Opera House coordinates and has no time offset,
        // unlike the time-based kind.
        db.execSql("insert into ZSCHEDULENOTIFICATION (ZIDMTRIP, ZMESSAGE, ZOBJECT, ZTRIGGER, ZOBJECTSTATUS, ZACTION, ZLOCATIONDATA) values "
                + "(6, 'Welcome to the harbour', 'specific_location', 'location', 'arriving', 'open_app', '{\"latitude\": 59.9075, \"longitude\": 10.7531}')");
        // Links notification 6 to voyage 77, so the dispatcher below finds it.
        ScheduleNotifications.syncScheduleRelations(context, 77, new JSONArray("[{\"id\": 6}]"));
        Robolectric.buildService(EventIntentService.class).get().onHandleWork(new Intent().putExtra("action", 1212).putExtra("VOYAGE_ID", 77));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm may be set during looper work, so this waits up to about 2 s for it.
        for (int i = 0; i < 100 && alarms.getScheduledAlarms().isEmpty(); i++) settle();
        // The alarm's saved intent goes straight to NotificationReceiver instead of waiting for
        // the alarm time; its effect is a service start, read back below.
        new NotificationReceiver().onReceive(context, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());

        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        set(service, "locationClient", new Fused(context, location(59.91, 10.75)));
        Fences fences = new Fences(context);
        set(get(service, "geofenceManager"), "geofencingClient", fences);
        // The intent NotificationReceiver started is replayed into a service built here, so the
        // service sees the exact extras that the alarm path sent.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        for (int i = 0; i < 100 && fences.added.isEmpty(); i++) settle();
        Geofence fence = fences.added.get(0).getGeofences().get(0);
        // Voyage fences use 500 m, unlike the 10 m floor of POI fences.
        assertTrue(fence.toString(), fence.toString().contains(" 500m,"));

        // Built on the intent saved in the PendingIntent the service registered, so the receiver
        // and the service see the voyage-fence extras rather than a plain POI event.
        Intent arrived = transition(shadowOf(fences.target).getSavedIntent(), fence.getRequestId());
        new GeofenceBroadcastReceiver().onReceive(context, arrived);
        Robolectric.buildService(GeolocationService.class).get().onHandleWork(arrived);
        // A voyage alert's notification id is the hash of the fence's request id.
        Notification posted = notifications().getNotification(fence.getRequestId().hashCode());
        assertEquals("Welcome to the harbour", text(posted, Notification.EXTRA_TEXT));
        // the publisher leaves the alert in the chat store's messages
        Task<QuerySnapshot> published = FirebaseFirestore.getInstance().collection("apps/mtrip_guides/messages").get();
        // One looper round lets the Firestore query Task complete; getResult throws on a Task that
        // has not completed.
        settle();
        // Exactly one stored document, so the publisher wrote once.
        assertEquals(1, published.getResult().getDocuments().size());
        assertEquals("Welcome to the harbour", published.getResult().getDocuments().get(0).get("Body"));
        assertEquals("contextual_notification", published.getResult().getDocuments().get(0).get("type"));
        // After arrival, voyage 77 has no fence record left.
        assertTrue(GeofenceLoader.getGeofenceIds(77, db).isEmpty());
    }

    /** The intent Play services sends through the fences' PendingIntent for an ENTER transition of these request ids. */
    public static Intent transition(Intent intent, String... ids) {
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : ids) {
            // Every id gets the same circular region with a 100 m radius, no expiry and ENTER
            // transitions; only the request id differs.
            Geofence fence = new Geofence.Builder().setRequestId(id).setCircularRegion(59.9, 10.75, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            // A built Geofence is a SafeParcelable, so it can be turned into the byte form that
            // the geofence list extra holds.
            fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        }
        // Copying the given intent keeps its component and extras, so the intent saved in a
        // PendingIntent can become a transition event.
        return new Intent(intent).putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so a failed
        // comparison still shows the text.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void settle() throws InterruptedException {
        // Runs the main looper's queued tasks; the sleep gives work on other threads 20 ms to move
        // on before the next round.
        ShadowLooper.idleMainLooper();
        Thread.sleep(20);
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Play services' fused provider: answers with the last location and keeps the update callback. */
    static final class Fused extends FusedLocationProviderClient {
        /**
         * Returned as it is by getLastLocation; null means no fix is known.
         */
        private final Location last;
        /**
         * Null until the service requests updates; tests read it to push fixes.
         */
        LocationCallback callback;

        Fused(Context context, Location last) {
            super(context);
            this.last = last;
        }

        @Override
        public Task<Location> getLastLocation() {
            return Tasks.forResult(last);
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // Kept so a test can deliver a fix later through onLocationResult.
            this.callback = callback;
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            // Removing updates does nothing here, so the stored callback stays set.
            return Tasks.forResult(null);
        }
    }

    /** Play services' geofencing: removals succeed, added requests and their PendingIntent are kept. */
    static final class Fences extends GeofencingClient {
        /**
         * Each addGeofences request in call order; the tests read index 0.
         */
        final List<GeofencingRequest> added = new ArrayList<>();
        /**
         * The PendingIntent of the latest add, whose saved intent voyageFenceAlertsOnArrival
         * reuses for the arrival event.
         */
        PendingIntent target;

        Fences(Context context) {
            super(context);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent pendingIntent) {
            // Succeeds without recording anything, so the service's removal of old fences always
            // goes on to the add.
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            added.add(request);
            target = pendingIntent;
            return Tasks.forResult(null);
        }
    }
}
