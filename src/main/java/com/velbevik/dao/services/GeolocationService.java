/*
 * Handles geofence transitions delivered as intents: it either hands the whole event to
 * NotificationReceiver (MODE 1) or, on an enter transition, records which POIs were entered and
 * posts an alert notification. Geofence request ids are parsed as POI primary keys; before
 * marking, every POI's ZGEOFENCE_POSITION is cleared, so the positions written afterwards number
 * only the POIs of the current event. A single POI gets its own notification that opens that POI,
 * while several POIs share one notification listing up to three names and opening a list screen.
 * Any exception, including a request id that is not an integer, is logged and the work ends.
 */
package com.velbevik.dao.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.Poi;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;

import java.util.List;

public class GeolocationService extends JobIntentService {

    /**
     * All work goes through job id 5712215; callers pass the intent that carries the geofencing
     * event and, optionally, the MODE extra.
     */
    public static void enqueueWork(Context context, Intent work) {
        final int JOB_ID = 5712215;
        enqueueWork(context, GeolocationService.class, JOB_ID, work);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        try {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // An event with an error code is dropped without logging.
            if (geofencingEvent.hasError()) { return; }

            int mode = intent.getIntExtra("MODE", -1);
            // Mode 1 skips the database marking and notifications below entirely; any other value,
            // including a missing extra (-1), takes the default path.
            if (mode == 1) {
                NotificationReceiver.handleGeofenceEvent(geofencingEvent, getApplicationContext());
                return;
            }

            int transition = geofencingEvent.getGeofenceTransition();
            // Exit and dwell transitions fall through and do nothing on the default path.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                List<Geofence> alertedGeofences = geofencingEvent.getTriggeringGeofences();
                String queryGeofenceReset = "UPDATE ZPOI  SET ZGEOFENCE_POSITION = null  WHERE ZGEOFENCE_POSITION not null";
                String queryGuideUnSelect = "update zsubject set ZISSELECTEDBYUSER=1";
                // The reset has to run before any marking, because the marking query derives the
                // next position from the current maximum; the second statement sets
                // ZISSELECTEDBYUSER to 1 on every ZSUBJECT row.
                SharePostDao.getInstance(getApplicationContext()).execSql(queryGeofenceReset);
                SharePostDao.getInstance(getApplicationContext()).execSql(queryGuideUnSelect);
                // Joined with the body and tail, each marking query sets one POI's position to the
                // current maximum plus one and flags it as notified; after the reset the first
                // marked POI gets coalesce(null,0)+1 = 1, the next 2, and so on.
                String query_tpl_txt_head = "UPDATE ZPOI  SET  ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0) ";
                String query_tpl_txt_body = " FROM ZPOI ) +1 , ZGEOFENCE_NOTIFIED=1 ";

                String query_tpl_txt_tail = " WHERE  ZPOI.z_pk=";
                Location currentLocEmmited = null;
                // May be null, in which case the title carries no distance.
                currentLocEmmited = LocationProvider.getInstance().getLastLocation();
                if (alertedGeofences.size() == 1) {
                    Geofence geofence = alertedGeofences.get(0);
                    // geofence request ids are POI primary keys
                    int poi_pk = Integer.valueOf(geofence.getRequestId());
                    // Non-positive keys are neither marked nor notified.
                    if (poi_pk > 0)  {
                        String query = query_tpl_txt_head + query_tpl_txt_body + query_tpl_txt_tail +poi_pk;
                        SharePostDao.getInstance(getApplicationContext()).execSql(query);
                        Poi poi = Poi.findWithDetails(poi_pk, SharePostDao.getInstance(getApplicationContext()));
                        if (poi != null && !StringUtils.isEmpty(poi.name)) {
                            String title = poi.name;
                            if (currentLocEmmited != null) {
                                double distance = LocationUtils.distanceBetween(currentLocEmmited.getLatitude(),currentLocEmmited.getLongitude()
                                        ,poi.getLatitude(),poi.getLongitude());
                                // append the distance when it exceeds 0.1
                                if (distance > 0.1) {
                                    title = title + " " + getString(R.string.at)+" "+ LocationUtils.formatDistance(
                                            getApplicationContext(),distance,AppPreferences.isMetricDistance(getApplicationContext()));

                                }
                            }

                            Context context = getApplicationContext();

                            Intent contentIntent = new Intent(context, BrowseResultPoiGeofenceActivity.class);
                            contentIntent.putExtra("fbMode", 399);
                            contentIntent.putExtra("_id", poi_pk);
                            int subject_pk = Poi.getSubjectId(poi_pk, SharePostDao.getInstance(getApplicationContext()));
                            contentIntent.putExtra("ZSUBJECT_ZIDMTRIP",subject_pk);
                            // Because poi_pk is positive here, the id equals the key, so a second
                            // alert for the same POI replaces its earlier notification instead of
                            // stacking.
                            int notificationId = Math.max(1, poi_pk);
                            contentIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID",notificationId);
                            // Key and subject joined by ###; for example POI 42 in subject 7 gives
                            // 42###7.
                            String notification_info = poi_pk + "###" + subject_pk;
                            contentIntent.putExtra("BRODCAST_INFO_INTENT", notification_info);

                            contentIntent.setAction(Intent.ACTION_VIEW);
                            contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            int requestID = notificationId;
                            // Using the POI key as request code keeps the PendingIntents of
                            // different POIs apart, and FLAG_UPDATE_CURRENT refreshes the extras
                            // when the same POI alerts again.
                            PendingIntent slgen = PendingIntent.getActivity(context, requestID, contentIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationHelper.getNotificationManager(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1", false)
                                    .notify(notificationId, NotificationHelper.createBuilder(getString(R.string.New_Location_Found),title, "ALERT_CHANNEL_1",context
                                            ,slgen).build());
                        }

                    }
                }  else if (alertedGeofences.size() > 0) {
                    String title = "";
                    StringBuilder sbBody = new StringBuilder();
                    // Every positive key is marked, but at most first_count names are collected:
                    // the first becomes the title, later ones go to the body, with no newline
                    // after the third. For names A, B, C, D the title is A, the body is B,
                    // newline, C, and D is marked but never looked up; a POI with an empty name
                    // does not use up a slot.
                    int first_count =3;
                    int i_first_count = 0;
                    for (Geofence geofence : alertedGeofences) {
                        String geoFenceName = geofence.getRequestId();
                        int poi_pk = Integer.valueOf(geoFenceName);
                        if (poi_pk > 0)  {
                            String query = query_tpl_txt_head + query_tpl_txt_body +query_tpl_txt_tail +poi_pk;

                            SharePostDao.getInstance(getApplicationContext()).execSql(query);
                            if (i_first_count < first_count) {
                                Poi poi = Poi.findWithDetails(Integer.valueOf(geoFenceName),SharePostDao.getInstance(getApplicationContext()));
                                if (poi != null && !StringUtils.isEmpty(poi.name)) {
                                    if (StringUtils.isEmpty(title)) {
                                        title = title + poi.name;
                                    }
                                    else {
                                        sbBody.append(poi.name);
                                        sbBody.append(i_first_count + 1 == first_count ? "" : "\n");
                                    }
                                    i_first_count++;

                                }
                            }
                        }
                    }

                    String informNewPoi = title;
                    String body = sbBody.toString();
                    Context context = getApplicationContext();
                    int mode_all_pois = 399;
                    Class content_activity_class = GuideBrowserGeofenceListActivity.class;

                    Intent contentIntent = new Intent(context, content_activity_class);
                    contentIntent.putExtra("fbMode",mode_all_pois);
                    // The id is always 900011, so each multi-POI alert replaces the previous one,
                    // and its PendingIntent request code reuses that id.
                    int notificationId = Math.max(1, 900011);

                    contentIntent.setAction(Intent.ACTION_VIEW);
                    contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    NotificationHelper.getNotificationManager(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1", false)
                            .notify(notificationId, NotificationHelper.createBigTextBuilder(getString(R.string.New_Location_Found),informNewPoi
                                    ,informNewPoi +"\n"+body,"ALERT_CHANNEL_1",context
                                    , PendingIntent.getActivity(context, notificationId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build());
                }

            }

        } catch (Exception ex) {
            // Errors are logged and swallowed, so onHandleWork returns normally and the work
            // counts as done.
            AppUtils.logError(ex, false);
        }

    }
}
