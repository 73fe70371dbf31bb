/*
 * Refreshes the main voyage from the server and notifies listeners through LocalBroadcastManager.
 * runSyncTask reads the main voyage id from the local database and fetches the voyage only when
 * that id is positive. It saves a 200 response body as JSON and then sends the refresh broadcast.
 * sendRefreshBroadcast reuses one static intent, while sendVoyageBroadcast builds a new intent on
 * each call. checkScheduleChanged compares a stored schedule value with the value returned when
 * the voyage's contextual notifications are synced.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;
import android.content.Intent;

import com.velbevik.api.GuideApi;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.ScheduleNotifications;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

import org.json.JSONObject;

public class SyncBroadcasts {

    private static final Intent broadcastIntent = new Intent("ba7.com.mtrip.guides");

    /**
     * Loads the app settings, fetches the main voyage and saves it, then broadcasts the refresh
     * (fbMode 122). On failure, logs the error and broadcasts status 502.
     */
    public static void runSyncTask(final AutoSyncManadgerIntentService service,
                                   final SyncProgressCallback result, final Context context, boolean clear) {
        SyncBroadcasts.class.getName();
        new Diagnostics();
        SharePostDao db = SharePostDao.getInstance(context);
        try {
            // Load settings
            AppSettings.getInstance();
            int voyageId = VoyageQueries.getMainVoyageId(db);
            // A main voyage id of 0 or less gives a null answer, so nothing is saved but the
            // refresh broadcast is still sent.
            ApiResponse<String> answer = voyageId > 0 ? GuideApi.getVoyage(context, voyageId, -1L) : null;
            if (answer != null && answer.statusCode == 200) {
                VoyageSync.saveVoyageData(db, new JSONObject(answer.body), voyageId, true, result);
            }
            sendRefreshBroadcast(context);
        } catch (Throwable e) {
            // Because Throwable is caught, a JSON parse error or a failure while saving ends in
            // status 502 with request code 16 instead of the refresh broadcast.
            AppUtils.logError(e, false);
            // emptyHook runs only when clear is set and the callback reports that it is no longer
            // running.
            if (clear && !result.isRunning())
                VoyageSync.emptyHook();
            service.broadcastStatus(broadcastIntent, 502, 16);
        }
    }

    public static void checkScheduleChanged(Context context, int voyageId, Database db, org.json.JSONObject voyageObject) {
        // The key is per voyage; for example, voyage 7 reads SCHEDULE_LNUD_7. A missing key reads
        // as 0, so any nonzero value returned below triggers the enqueue. This method never writes
        // the key.
        long storedMax = AppPreferences.getInstance(db.context).getLong(String.format("SCHEDULE_LNUD_%d", voyageId), 0L);
        long imaxdt = ScheduleNotifications.syncScheduleRelations(db.context, voyageId, voyageObject.optJSONArray("contextual_notifications"));

        // If the schedule timestamp differs from the stored one, refresh the voyage's events
        if (imaxdt != storedMax)
            EventIntentService.enqueueVoyageAction(context, voyageId);
    }

    public static void sendRefreshBroadcast(Context context) {
        // The extras are written onto the shared static intent, so these values replace whatever
        // an earlier use of broadcastIntent left in fbMode and rq_code.
        broadcastIntent.putExtra("fbMode", 122);
        broadcastIntent.putExtra("rq_code", 16);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static void sendVoyageBroadcast(Context context, int voyageId) {
        Intent i = new Intent("ba7.com.mtrip.guides");
        i.putExtra("fbMode", 8);
        i.putExtra("VOYAGE_ID", voyageId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

}
