/*
 * Runs a started Android service that gets fused location fixes and passes them to the rest of the
 * app as local broadcasts on the "ba4.com.mtrip.guides" action, each tagged with an "fbMode" value
 * and a "LOCATION_SERVICE_REQUEST_CODE" extra. Activities call the static helpers, which check
 * permissions and settings and then start the service with a mode and a request code.
 * onStartCommand hands each command to a runnable on a private handler thread. handleCommand
 * queues intents that carry a request code and asks for the last known fix, and handleLastLocation
 * then answers at once, restarts live updates or stops the service. The live callback answers
 * queued intents, runs destination and geofence checks, and lowers or stops updates according to
 * the GPS_MODE, geofence and tracking preferences; the pending list, priority and handlingLocation
 * are shared by both paths.
 */
package com.velbevik.dao.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.services.GeofenceErrorListener;
import com.velbevik.services.GeofenceRestartListener;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implements ResultCallback so that onResult receives geofencing Status results; only failures are
 * acted on.
 */
public class LocationService extends Service implements ResultCallback {
    /**
     * Template Intent; broadcastResult sends a fresh copy of it on every call, so values from one
     * broadcast never ride along with another.
     */
    private static final Intent guideBroadcastIntent = new Intent("ba4.com.mtrip.guides");
    /**
     * Start intents with a positive request code wait here until the next live fix answers them;
     * stopLocationUpdates and onDestroy drop them unanswered.
     */
    private final List<Intent> pendingIntents = Collections.synchronizedList(new ArrayList<>());
    protected ArrayList<Geofence> geofences = new ArrayList<>();
    FusedLocationProviderClient locationClient;
    /**
     * Gets each fix that passes the movement test through updateGeofences; request code 399221
     * clears its stored location.
     */
    GeofenceManager geofenceHelper;
    /**
     * Used by request code 3992213 to remove the geofences registered through its pending intent.
     */
    com.velbevik.services.GeofenceManager geofenceManager;
    private AsyncTask<Location, Void, Void> destinationTask;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private Handler handler;
    /**
     * Start commands run on this thread's looper instead of the main thread; onDestroy quits it
     * and sets it to null.
     */
    private volatile HandlerThread handlerThread;
    private NotificationManager notificationManager;

    /**
     * The previous fix, used by the callback's 10-unit movement test; null until the first fix
     * arrives.
     */
    private Location lastLocation = null;
    /**
     * Priority of the current locationRequest, or -1 after stopLocationUpdates, so other code can
     * tell whether high accuracy is active.
     */
    int priority;
    /**
     * True while the callback is storing and broadcasting a fix; handleLastLocation checks it
     * before writing LocationProvider.
     */
    boolean handlingLocation = false;

    public LocationService() {
    }

    /**
     * The stop works by starting the service: onStartCommand sees mode 1253256 and calls stopSelf,
     * so the caller needs no reference to the running instance. The stop is honoured only when a
     * location permission is held, because onStartCommand checks that first.
     */
    public static void requestStop(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("fbMode", 1253256);
        context.startService(intent);
    }

    /**
     * Answers from LocationProvider's cached fix when one exists and checkArrival accepts it,
     * without calling Play services. Otherwise it posts 145 and asks the fused client for its last
     * location, and the result goes to LastLocationSuccessListener bound to the activity. With
     * neither fine nor coarse permission it returns after posting 145, and onComplete is never
     * called.
     */
    public static void requestLastLocation(BaseMtripActivity activity, final OnSuccessListener<Location> onComplete, final int requestCode) {
        Location cachedLocation = LocationProvider.getInstance().getLastLocation();

        if (cachedLocation != null && activity.checkArrival(cachedLocation, SharePostDao.getInstance(activity.getApplicationContext()), false)) {
            LocationProvider.getInstance().setLocation(cachedLocation);
            onComplete.onSuccess(cachedLocation);
            return;
        } else {
            //send message to view we're waiting gps
            activity.postEmptyMessage(145);
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity.getApplicationContext());
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(activity, new LastLocationSuccessListener(activity, requestCode, onComplete));
    }

    /**
     * Returns true only after the permission and optional GPS checks pass and a start or a
     * settings check has been issued; false means the user is being asked and the caller should
     * wait. A silent check returning 1148 leads to a second request that may show a dialog, for
     * background or foreground permission as forbackgroung says, using code 5151 for caller code
     * 3992 and 51 for any other code. A 1149 answer is broadcast locally with mode 1253252 and the
     * caller's code.
     */
    public static boolean ensureLocationEnabled(BaseMtripActivity activity, boolean showDialog, int requestCode, boolean forbackgroung) {
        if (activity == null) return false;

        if (activity.requestLocationPermission(false, 51) == 1148) {

            int PERMISSION_RESULT = forbackgroung ? activity.requestBackgroundLocationPermission(showDialog, requestCode == 3992 ? 5151 : 51) : activity.requestLocationPermission(showDialog, requestCode == 3992 ? 5151 : 51);

            if (PERMISSION_RESULT == 1149) {
                Intent infoIntent = new Intent("ba4.com.mtrip.guides");
                infoIntent.putExtra("fbMode", 1253252);
                infoIntent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(infoIntent);
            }

            return false; //still small chance to receive answer from user
        }

        if (showDialog) {
            if (activity.showGpsDialogIfDisabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
                return false; //still small chance to change GPS setting from activity
            }
        }

        // Only the map screens asking with 39924 go through a settings check for a 2 s / 1 s
        // high-accuracy request: SettingsSuccessListener handles success and
        // SettingsFailureListener handles failure. Every other case starts the service directly.
        if ((activity instanceof MapViewActivity || activity instanceof MapViewRoutingActivity) && requestCode == 39924) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(2000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            SettingsClient client = LocationServices.getSettingsClient(activity);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnSuccessListener(activity, new SettingsSuccessListener(activity, showDialog, requestCode));
            task.addOnFailureListener(activity, new SettingsFailureListener(activity));
        } else {
            startWithRequest(activity, showDialog, requestCode);
        }

        return true;
    }

    /**
     * Uses the same gate as ensureLocationEnabled, but always for background permission and with
     * dialogs shown, and a 1149 result is broadcast with request code 8. It never starts the
     * service; it only reports whether location can be used right now.
     */
    public static boolean canUseLocation(BaseMtripActivity activity) {
        if (activity == null) return false;

        if (activity.requestBackgroundLocationPermission(false, 51) == 1148) {
            if (activity.requestBackgroundLocationPermission(true, 51) == 1149) {
                Intent infoIntent = new Intent("ba4.com.mtrip.guides");
                infoIntent.putExtra("fbMode", 1253252);
                infoIntent.putExtra("LOCATION_SERVICE_REQUEST_CODE", 8);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(infoIntent);
            }
            return false; //still small chance to receive answer from user
        }

        if (activity.showGpsDialogIfDisabled(8)) {
            return false; //still small chance to change GPS setting from activity
        }

        return true;
    }

    /**
     * showDialog picks the mode: 1253252343 when set, 125325 when not, and handleCommand treats
     * both as location requests. Any exception from startService is only logged, so the caller
     * cannot tell that the start failed.
     */
    private static void startWithRequest(Context context, boolean showDialog, int requestCode) {
        try {
            Intent locationIntent = new Intent(context, LocationService.class);
            locationIntent.putExtra("fbMode", showDialog ? 1253252343 : 125325);
            locationIntent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
            context.startService(locationIntent);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handlerThread = new HandlerThread("MyCustomService.HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        final Context ctx = this.getApplicationContext();
        this.geofenceHelper = new GeofenceManager(ctx);
        this.geofenceManager = new com.velbevik.services.GeofenceManager(ctx);

        this.locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Receives every live fix. It updates LocationProvider and lastLocation and answers the
        // intents queued since the last fix. Afterwards, even if that failed, it checks how far
        // the fix moved and decides whether to keep, downgrade or stop updates.
        this.locationCallback = new LocationCallback() {
            @Override
            public final void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                if (locationResult != null) {

                    try {
                        Location location = locationResult.getLastLocation();

                        // While the wait screen is up, each fix also posts an ongoing
                        // high-priority notification under the fixed id 12345678, so each new one
                        // replaces the previous one.
                        if (isGpsWaiting()) {
                            if (notificationManager == null)
                                notificationManager = NotificationHelper.getNotificationManager(getApplicationContext(), getString(R.string.Alert), "ALERT_CHANNEL_1", false);
                            String coords = location == null ? "Unknown location" : "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
                            androidx.core.app.NotificationCompat.Builder nBuilder = NotificationHelper.createBuilder("Location Updated: " + DateFormat.getDateTimeInstance().format(new Date()), coords, "ALERT_CHANNEL_1", getApplicationContext(), null);
                            nBuilder.setOngoing(true);
                            nBuilder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH);
                            notificationManager.notify(12345678, nBuilder.setSmallIcon(R.mipmap.icon).setContentText(coords).build());
                        }

                        final int gpsMode = AppPreferences.getInstance(getApplicationContext()).readInt("GPS_MODE", 121120);
                        // Captured before the update below, so the movement test in finally
                        // compares the new fix with the previous fix and not with itself.
                        final Location lastPosition = LocationService.this.lastLocation;

                        new Diagnostics((byte) 0);
                        new StringBuilder("  onLocationChanged ").append(location);

                        try {
                            handlingLocation = true;
                            LocationProvider.getInstance().setLocation(location);
                            LocationService.this.lastLocation = LocationProvider.getInstance().getLastLocation();

                            // Copies the queue and then clears it, so each queued intent is
                            // answered at most once; intents queued after the copy wait for the
                            // next fix.
                            List<Intent> pendingIntents = getPendingIntents();
                            List<Intent> intents = new ArrayList<>(pendingIntents);
                            getPendingIntents().clear();

                            if (intents.size() > 0) {
                                List<Integer> requestCodesUsed = new ArrayList<>();

                                for (int i = 0; i < intents.size(); i++) {
                                    Intent pendingIntent = intents.get(i);
                                    int rc = pendingIntent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);

                                    // At most one broadcast goes out per request code per fix.
                                    // Example: with the default GPS_MODE 121120 and queued codes
                                    // 45535, 45535 and 7, the first 45535 is broadcast, the second
                                    // is skipped as already used, and 7 is dropped unanswered
                                    // because only 45535 and 45525 pass in that mode. The queue is
                                    // empty afterwards.
                                    if (requestCodesUsed.contains(rc)) continue;

                                    if (gpsMode != 121120 || rc == 45535 || rc == 45525) {
                                        requestCodesUsed.add(rc);
                                        broadcastResult(pendingIntent.getIntExtra("fbMode", -1), rc, LocationService.this.lastLocation);
                                    }
                                }
                            } else if(gpsMode != 121120){
                                // With nothing queued, a non-default GPS_MODE still gets every fix
                                // broadcast as mode 125325 with request code -1.
                                broadcastResult(125325, -1, location);
                            }

                        } catch (Exception e0) {
                            AppUtils.logError(e0, false);
                        } finally {
                            handlingLocation = false;
                            // Destination and geofence checks run on the first fix, and after that
                            // only when the new fix is more than 10, in
                            // LocationUtils.distanceBetween's units, away from the previous fix.
                            if (lastPosition == null || LocationUtils.distanceBetween(lastPosition.getLatitude(),
                                    lastPosition.getLongitude(),
                                    location.getLatitude(),
                                    location.getLongitude())
                                    > 10) {
                                checkDestinationReached(location);
                                geofenceHelper.updateGeofences(location);
                            }

                            AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());

                            // In the default GPS mode, updates stop entirely when neither
                            // geofencing nor tracking is on. If either is on and the request is
                            // still high accuracy, it is swapped for balanced power accuracy, so
                            // high accuracy lasts only until the first fix. Non-default modes keep
                            // the current request.
                            final boolean gps_modeEditing = prefs.readInt("GPS_MODE", 121120) == 121120;

                            if (gps_modeEditing && !prefs.getBoolean("IS_GEOFENCE_ACTIVED", false) && !prefs.getBoolean("HAS_TRACKING_ACTIVED", false))
                                stopLocationUpdates();
                            else if (gps_modeEditing && priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                                createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                restartLocationUpdates();
                            }
                        }

                } catch(Exception e0) {
                    AppUtils.logError(e0, false);
                }

            }
        }
    }

    ;

        // The service starts at high accuracy and the callback may lower it later. The request is
        // only built here; updates begin when restartLocationUpdates registers it.
        createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if(isGpsWaiting())
    this.notificationManager = NotificationHelper.getNotificationManager(getApplicationContext(),getString(R.string.Alert),"ALERT_CHANNEL_1", false);
}

    @Override
public int onStartCommand(Intent intent, int flags, final int startId) {

        new Diagnostics();

        try {

        if (AppUtils.hasAnyLocationPermission(this)) {

final Intent intentl = intent;

// A null intent, which Android passes when it recreates a sticky service, maps to mode -1.
final int infoIntent = intentl == null ?  - 1 : intentl.getIntExtra("fbMode", -1);

        // The stop mode is handled here directly, so it does not wait behind commands already
        // queued on the handler thread.
        if (infoIntent == 1253256) {
        stopSelf();
        return START_NOT_STICKY;
        }

        // The work is posted to the handler thread, so onStartCommand returns quickly on the main
        // thread.
        handler.post(new StartCommandRunnable(this, infoIntent, intentl));

        } else {
        // Without any location permission the command is ignored and Android is told not to
        // recreate the service.
        return START_NOT_STICKY;
        }

        } catch (Exception e) {
        AppUtils.logError(e, false);
        }

        //We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
        }

/**
 * Binding is not supported; clients reach the service only through start intents and read its
 * local broadcasts.
 */
@Nullable
@Override
public IBinder onBind(Intent intent) {
        return null;
        }

@Override
public void onDestroy() {
        // Tears down in order: stops updates and drops queued requests, cancels the geofence tasks
        // and detaches their pending intents and contexts, then removes queued handler work before
        // quitting the thread, so no posted command runs against the torn-down service.
        super.onDestroy();
        stopLocationUpdates();

        if(getPendingIntents() !=null){
        getPendingIntents().clear();
        }
        if(geofences !=null){
        geofences.clear();
        }

        if(this.destinationTask !=null){
        this.destinationTask.cancel(true);
        }

        this.destinationTask = null;
        this.locationRequest = null;
        this.handler.removeCallbacksAndMessages(null);

        if(geofenceHelper !=null){
            if(geofenceHelper.fetchTask !=null){
                geofenceHelper.fetchTask.cancel(true);
            }

            geofenceHelper.pendingIntent = null;
        geofenceHelper.context = null;
        geofenceHelper = null;
        }

        if(geofenceManager !=null){
            if(geofenceManager.loadTask !=null){
                geofenceManager.loadTask.cancel(true);
            }

            geofenceManager.geofencePendingIntent = null;
        geofenceManager.context = null;
        geofenceManager = null;
        }

        if(handlerThread !=null){
        handlerThread.quit();
        }

        this.handlerThread = null;
        this.handler = null;
        }

    public static void noOp(){

        }

/**
 * On failure the status code picks a message string, IS_GEOFENCE_AS_ISSUE is set, and the Status
 * itself, which is Parcelable, is broadcast with 233542343 as both mode and request code.
 */
@Override
public void onResult(@NonNull Result result) {
        Status status = (Status)result;
        if(!status.isSuccess()){
        StringBuilder stringBuilder = new StringBuilder("sendStatus ");
        Context context = this.getApplicationContext();
        String errorCodeForDebugging = "";
        switch(status.getStatusCode()){

        case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
        errorCodeForDebugging += context.getResources().getString(R.string.geofence_not_available);
        break;
        case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
        errorCodeForDebugging += context.getResources().getString(R.string.geofence_too_many_geofences);
        break;
        case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
        errorCodeForDebugging += context.getResources().getString(R.string.geofence_too_many_pending_intents);
        break;
        default:
        errorCodeForDebugging += context.getResources().getString(R.string.unknown_geofence_error);

        }
        stringBuilder.append(errorCodeForDebugging);
        if(status !=null){
        AppPreferences.getInstance(getApplicationContext()).writeBoolean("IS_GEOFENCE_AS_ISSUE", true);
        broadcastResult(233542343, 233542343, status);
        }

        }

        }
private boolean isGpsWaiting(){
        return WaitingGPSFragment.isWaiting();
        }

/**
 * Returns the shared list itself, not a copy. Callers add to it and clear it through this
 * reference, and the list's own synchronization guards each single call.
 */
final synchronized List<Intent> getPendingIntents(){
        return pendingIntents;
        }

/**
 * Builds a new Intent from the template on each call. A null parcelable leaves the
 * BRODCAST_INFO_INTENT extra absent, so receivers get only the mode and code. It is sent through
 * the overridden sendBroadcast, so it stays a local broadcast.
 */
private void broadcastResult(int infoIntent, int requestCode, Parcelable parcelable) {
        Intent guideBroadcastIntent = new Intent(LocationService.guideBroadcastIntent);
        guideBroadcastIntent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
        guideBroadcastIntent.putExtra("fbMode", infoIntent);
        if(parcelable ==null){
        guideBroadcastIntent.removeExtra("BRODCAST_INFO_INTENT");
        }else{
        guideBroadcastIntent.putExtra("BRODCAST_INFO_INTENT", parcelable);
        }
        this.sendBroadcast(guideBroadcastIntent);
        }

/**
 * AppSettings.reset runs on every call. The background destination test runs only for a non-null,
 * valid fix while the network is connected.
 */
private void checkDestinationReached(Location location){
        AppSettings.reset();
        if(location != null && AppUtils.isNetworkConnected(getApplicationContext())){

        if(!GeoUtils.isValidCoordinate(location.getLatitude(), location.getLongitude())) return;

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){

@Override
protected Boolean doInBackground(Void[] objects) {
        try{
        final boolean isAtDestination = BoundingBox.containsLocation(SharePostDao.getInstance(getApplicationContext()), location);
        Context ctx = getApplicationContext();
        AppPreferences pref = AppPreferences.getInstance(ctx);
        // cur_sub_userAtDestination_trilio changes only on transitions, and each change resets
        // KEY_HAS_NOTIF_SENDED to false. Example: -1 with the fix inside gives 1, the next fix
        // outside gives 2, and inside again gives 1. Repeated fixes on the same side change
        // nothing, and -1 with the fix outside stays -1. A full sync is requested on every
        // successful run.
        if(isAtDestination){
        if(pref.readInt("cur_sub_userAtDestination_trilio", -1) != 1){
        pref.writeInt("cur_sub_userAtDestination_trilio", 1);
        pref.writeBoolean("KEY_HAS_NOTIF_SENDED", false);
        }
        }else if(pref.readInt("cur_sub_userAtDestination_trilio", -1) == 1){
        pref.writeInt("cur_sub_userAtDestination_trilio", 2);
        pref.writeBoolean("KEY_HAS_NOTIF_SENDED", false);
        }
        SyncScheduler.requestFullSync(ctx);
        return isAtDestination;
        }catch(Exception e0){
        // Any failure, including one from the sync request, is logged and counted as not at the
        // destination; onPostExecute does nothing with the result.
        AppUtils.logError(e0, false);
        return false;
        }
        }

@Override
protected void onPostExecute(Boolean isAtDestination) {
        super.onPostExecute(isAtDestination);
        }
        };

        task.execute();
        }
        }

/**
 * Builds a request for 2 s updates with a 1 s fastest interval but does not register it. The
 * priority is kept in the field so that the callback and handleLastLocation can compare against
 * high accuracy.
 */
private void createLocationRequest(int priority){
        this.locationRequest = LocationRequest.create();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(priority);
        this.priority = priority;
        }

/**
 * A priority of -1 marks updates as stopped, so request code 2 in handleLastLocation sees high
 * accuracy as inactive. Queued intents are dropped unanswered, because no further fix will arrive
 * to answer them.
 */
private void stopLocationUpdates(){
        this.priority = -1;
        locationClient.removeLocationUpdates(locationCallback);
        getPendingIntents().clear();
        }

/**
 * Removes the callback and then registers it again with the current locationRequest. Fixes are
 * then delivered on the Looper of the thread that calls this.
 */
final void restartLocationUpdates(){
        locationClient.removeLocationUpdates(locationCallback);
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }

/**
 * Overridden so that every broadcast from this service, broadcastResult included, goes through
 * LocalBroadcastManager and reaches only receivers registered inside this app.
 */
@Override
public void sendBroadcast(Intent intent){

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

/**
 * Applies the same stop rule as the location callback: the default GPS_MODE with geofencing and
 * tracking both off stops updates, and anything else registers the current request again.
 */
final void refreshLocationUpdates(){
        AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
        if(prefs.readInt("GPS_MODE", 121120) == 121120 && !prefs.getBoolean("IS_GEOFENCE_ACTIVED", false) && !prefs.getBoolean("HAS_TRACKING_ACTIVED", false))
        stopLocationUpdates();
        else
        restartLocationUpdates();
        }

    /**
     * An invalid fix falls back to ensureLocationEnabled with dialogs on, and the listener is not
     * called. A valid fix may post 145 through postArg, and is then stored and passed to the
     * listener only if checkArrival accepts it and a listener was given.
     */
    static void onActivityLastLocation(BaseMtripActivity activity, int requestCode, boolean hideWaitingMessage,
            OnSuccessListener<Location> listener, Location location) {
        if (!LocationUtils.isValid(location)) {
            ensureLocationEnabled(activity, true, requestCode, false);
            return;
        }
        if (hideWaitingMessage) {
            activity.postArg(145);
        }
        if (activity.checkArrival(location, SharePostDao.getInstance(activity.getApplicationContext()), true) && listener != null) {
            LocationProvider.getInstance().setLocation(location);
            listener.onSuccess(location);
        }
    }

    /**
     * Skips the start for a null activity or one that is already finishing.
     */
    static void startServiceIfActive(BaseMtripActivity activity, boolean showDialog, int requestCode) {
        if (activity != null && !activity.isFinishing()) {
            startWithRequest(activity, showDialog, requestCode);
        }
    }

    /**
     * Opens the system dialog under request code 55, so the activity's result callback gets the
     * user's answer under 55. Other status codes get no handling.
     */
    static void resolveSettingsFailure(BaseMtripActivity activity, Exception exception) {
        // 6: location settings can be fixed by showing the user a dialog
        if (((ApiException) exception).getStatusCode() == 6) {
            try {
                ((ResolvableApiException) exception).startResolutionForResult(activity, 55);
            } catch (IntentSender.SendIntentException ignored) {
                // the resolution dialog could not be shown
            }
        }
    }

    /**
     * Acts only on modes 1253252343, 125325 and 233342343; any other mode, -1 included, does
     * nothing. Only intents with a positive request code are queued for the live callback. All
     * three modes then ask for the last known location, which goes to LocationSuccessListener, or
     * to LastLocationFailureListener on failure.
     */
    static void handleCommand(LocationService service, int infoIntent, Intent intent) {
        Diagnostics diagnostics = new Diagnostics();
        if (infoIntent == 1253252343 || infoIntent == 125325 || infoIntent == 233342343) {
            int requestCode = -1;
            if (intent != null) {
                requestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
            }
            if (intent != null && requestCode > 0) {
                service.getPendingIntents().add(intent);
            }
            service.locationClient.getLastLocation().addOnSuccessListener(new LocationSuccessListener(service, diagnostics, requestCode, intent))
                    .addOnFailureListener(new LastLocationFailureListener(service));
        }
    }

    /**
     * Dispatches on the request code. Codes 121120, 3992213, 399221 and 399441 return early and
     * the service keeps running; code 2 and every other code go on to the general path and its
     * final check.
     */
    static void handleLastLocation(LocationService service, int requestCode, Intent intent, Location location) {
        try {
            // Code 2 applies the update rule again only when high accuracy is not active, then
            // continues to the general path.
            if (requestCode == 2 && service.priority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
                service.refreshLocationUpdates();
            }
            // 121120 refreshes updates and broadcasts mode 1253252343 with no location extra.
            if (requestCode == 121120) {
                service.refreshLocationUpdates();
                service.broadcastResult(1253252343, 121120, null);
                return;
            }
            // 3992213 removes every geofence registered through the manager's pending intent, and
            // on success GeofenceRestartListener gets the LOCATION_SERVICE_REQUEST_CODE_VI value.
            // Live updates restart whatever the removal's outcome.
            if (requestCode == 3992213) {
                if (service.geofenceManager == null) {
                    return;
                }
                com.velbevik.services.GeofenceManager manager = service.geofenceManager;
                int viRequestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE_VI", -1);
                new Diagnostics();
                try {
                    manager.geofencingClient.removeGeofences(manager.getPendingIntent())
                            .addOnSuccessListener(new GeofenceRestartListener(manager, viRequestCode))
                            .addOnFailureListener(new GeofenceErrorListener(manager));
                } catch (Exception e0) {
                    AppUtils.logError(e0, false);
                }
                service.restartLocationUpdates();
                return;
            }
            // 399221 clears the helper's stored location and the IS_GEOFENCE_REGISTRED flag, so
            // the helper has no previous location when the next fix reaches updateGeofences.
            if (requestCode == 399221) {
                if (service.geofenceHelper == null) {
                    return;
                }
                service.geofenceHelper.lastLocation = null;
                AppPreferences.getInstance(service.getApplicationContext()).writeBoolean("IS_GEOFENCE_REGISTRED", false);
                service.restartLocationUpdates();
                return;
            }
            if (requestCode == 399441) {
                service.refreshLocationUpdates();
                return;
            }
            // && binds tighter than ||: a broadcast goes out for any code other than 45525 and
            // 45535, and for those two only once the fix is valid. Example: 45535 with an invalid
            // fix skips the broadcast, the check below restarts live updates, and the queued
            // intent is answered by the callback on the next fix, since 45535 passes its GPS_MODE
            // filter.
            if (LocationUtils.isValid(location) || requestCode != 45525 && requestCode != 45535) {
                new StringBuilder("  onLocationChanged ").append(location);
                try {
                    // While the callback is storing a fresh fix, the last-known fix does not
                    // overwrite it, and the broadcast carries whatever LocationProvider then
                    // holds.
                    if (!service.handlingLocation) {
                        LocationProvider.getInstance().setLocation(location);
                    }
                    service.broadcastResult(1253252343, requestCode, LocationProvider.getInstance().getLastLocation());
                } catch (Exception e0) {
                    AppUtils.logError(e0, false);
                }
            }
            // 39924, and 45525 or 45535 still waiting for a valid fix, keep the service running
            // with live updates. Every other request code ends by stopping the service.
            if (requestCode == 39924 || !LocationUtils.isValid(location) && (requestCode == 45525 || requestCode == 45535)) {
                service.restartLocationUpdates();
                return;
            }
            service.stopSelf();
        } catch (Exception e0) {
            AppUtils.logError(e0, false);
        }
    }
        }
