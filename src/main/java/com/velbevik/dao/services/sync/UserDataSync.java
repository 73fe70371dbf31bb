/*
 * Runs user data syncs through the service's task queue. Each method enqueues work, drains the
 * queue with drainTasks, and maps the exit code to a status broadcast on one shared static intent,
 * using request code 14 for syncUserData and 12 for syncUserFlags. syncUserData pulls the user's
 * POIs and favorites and writes them in two separate database transactions. syncUserFlags calls
 * queuePictureUploads and then enqueues a favorites sync whose result sets the task's succeeded
 * flag.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;
import android.content.Intent;

import com.velbevik.api.TripSync;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;

public final class UserDataSync {

    private static final Intent syncIntent = new Intent("ba9.com.mtrip.guides");

    /**
     * Downloads the user's POIs and favorites and stores them locally.
     */
    public static void syncUserData(AutoSyncManadgerIntentService service) {
        service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public void run() {
                try {
                    Context context = service.getApplicationContext();
                    Database db = SharePostDao.getInstance(service.getApplicationContext());
                    org.json.JSONObject data = TripSync.fetchUserFavorites(context, db);
                    // A null fetch ends the task with nothing written.
                    if (data == null) return;
                    // The POIs are committed in their own transaction before the favorites are
                    // read, so a later failure in the favorites loop leaves them saved.
                    db.beginTransaction();
                    DataDownloader.saveDescriptions(data.optJSONArray("user_pois"), db, 1, 0, null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    org.json.JSONArray arrays = data.optJSONArray("favorites");
                    // A favorites array of length 0 stops here, with the POIs already committed.
                    if (arrays.length() <= 0) return;
                    // All favorite marks share one transaction. The finally block ends it, so a
                    // JSONException from getJSONObject ends it without marking success, and the
                    // exception is logged by the outer catch.
                    db.beginTransaction();
                    try {
                    for (int i = 0; i < arrays.length(); ++i) {
                        org.json.JSONObject favoriteItem = arrays.getJSONObject(i);
                        int poiId = favoriteItem.optInt("poi_id");
                        // Entries with a positive poi_id are marked by zidmtrip; all others are
                        // looked up by user_poi_id.
                        if (poiId > 0) Poi.markFavoriteByMtripId(db, poiId);
                        else Poi.markFavoriteByShareId(db, favoriteItem.optInt("user_poi_id"));
                    }
                    db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        });
        // A status is broadcast only while the service is still running: exit code -1 sends
        // 122, other non-zero codes send 121, and 0 sends 125, all with request code 14.
        int exitCode = service.drainTasks(syncIntent, true);
        if (service.isRunning()) {
            if (exitCode == -1) service.broadcastStatus(syncIntent, 122, 14);
            else {
                if (exitCode != 0) service.broadcastStatus(syncIntent, 121, 14);
                else service.broadcastStatus(syncIntent, 125, 14);
            }
        }
    }

    /**
     * Syncs the user's flags with the server and broadcasts the outcome.
     */
    public static void syncUserFlags(AutoSyncManadgerIntentService service) {
        TripSync.queuePictureUploads(SharePostDao.getInstance(service.getApplicationContext()), service);
        service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public void run() {
                // succeeded is true only when syncFavorites returns exactly 1; any other return
                // value sets it to false.
                succeeded = TripSync.syncFavorites(
                        SharePostDao.getInstance(service.getApplicationContext()), service.getApplicationContext()) == 1;
            }
        });
        // Same exit code mapping as syncUserData: -1 sends 122, other non-zero codes send 121, and
        // 0 sends 125, here with request code 12.
        int ret = service.drainTasks(syncIntent, true);
        if (service.isRunning()) {
            if (ret == -1)
                service.broadcastStatus(syncIntent, 122, 12);
            else {
                if (ret != 0) service.broadcastStatus(syncIntent, 121, 12);
                else service.broadcastStatus(syncIntent, 125, 12);
            }
        }
    }
}
