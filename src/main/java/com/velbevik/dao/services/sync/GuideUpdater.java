/*
 * Uploads user content for a guide, imports guide indexes, and switches POIs between hidden and
 * visible in the local database. runSync queues upload tasks on the service (corrections and
 * pictures once, then suggestions, rating and review for each city SKU of the configured guide),
 * runs the queue and reports a status. updateContent makes the same uploads directly while
 * reporting {total, step} progress pairs to a callback. Unless the result is offline, it then
 * imports the shared index and possibly the guide's own index before cleaning up the database.
 * showGuidePois and setPoiVisibility rewrite ZHIDDEN on zpoi rows that belong to one guide SKU's
 * cities.
 */
package com.velbevik.dao.services.sync;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.api.SuggestionUploader;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.time.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public class GuideUpdater {

    public static void runSync(final AutoSyncManadgerIntentService service) {

        // One uploader instance from the service is captured by every task queued below.
        final SuggestionUploader uploader = service.getSyncHelper();

        uploader.running = true;

        SharePostDao dao = SharePostDao.getInstance(service.getApplicationContext());

        // Config has to be loaded before AppConfig.guideId is read on the next step.
        AppConfig.load(service.getApplicationContext());

        ArrayList<String> guides = CityQueries.listCitySkus(dao, AppConfig.guideId);


        // The two guide-wide uploads are queued ahead of any per-city work.
        service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public void run() {
                succeeded = uploader.uploadCorrections();
                succeeded = true;
            }
        });

        service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
            @Override
            public void run() {
                succeeded = uploader.uploadPictures();
                succeeded = true;
            }
        });


        for (final String sku : guides) {

            // Cancellation only stops further cities from being queued; tasks already queued stay.
            // Uncancelled, 4 cities give 2 + 3×4 = 14 tasks.
            if(AutoSyncManadgerIntentService.isCancelled())
                break;

            service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
                @Override
                public void run() {
                    succeeded = uploader.uploadSuggestions(sku);
                    succeeded = true;
                }
            });

            service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
                @Override
                public void run() {
                    succeeded = uploader.uploadRating(sku);
                    succeeded = true;
                }
            });

            service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
                @Override
                public void run() {
                    succeeded = uploader.uploadReview(sku);
                    succeeded = true;
                }
            });
        }


        // The status returned by processing the queue drives the switch below.
        int status = service.processQueue();

        boolean running = service.isRunning();

        // A status is sent only while the service is still running. Queue status -1 maps to 122, 0
        // to 125 and anything else to 121.
        if(running) {

            switch (status) {
                case -1:
                    service.sendStatus(122, -1);
                    break;

                case 0:
                    service.sendStatus(125, -1);
                    break;

                default:
                    service.sendStatus(121, -1);
            }
        }
    }

    /**
     * Removes the poi_pictures download record for the SKU, then unhides every hidden POI in the
     * guide's cities. Returns true only if at least one row changed; any throwable is logged and
     * gives false.
     */
    static public boolean showGuidePois(Database db, String sku) {

        boolean r = false;

        try {

            ContentValues v = new ContentValues();

            db.execSQL(" delete from ZDATADOWNLOAD  where  zfile = ?  and ZSKU = ? ", new String[]{"poi_pictures",sku});


            // The subquery limits rows to cities whose guide has this SKU. Single quotes are
            // doubled, so a'b becomes 'a''b', and the clause starts with "and" so it can follow a
            // base condition.
            String WHERE = " and zcity in ( select zcity.zidmtrip from zguide  left join zcity on zcity.zguide=zguide.zidmtrip  where zguide.zsku='" + String.valueOf(sku).replace("'", "''") + "')";


            v.put("ZHIDDEN", "0");

            int rows = db.update("zpoi", " ZHIDDEN=1 " + WHERE, v);

            if (rows > 0)
                r = true;


        } catch (Throwable t) {

            AppUtils.logError(t, false);

            return false;
        }


        return r;

    }

    /**
     * With visible true, hides every POI with a positive zidmtrip in the guide's cities and then
     * unhides only the ids in poiIds, returning true when a listed POI changed. With visible
     * false, it unhides all of the guide's POIs through showGuidePois and returns false.
     */
    static public boolean setPoiVisibility(Database db, String poiIds, String sku, boolean visible ) {

        boolean r = false;

        try {

            ContentValues v = new ContentValues();

            String WHERE = " and zcity in ( select zcity.zidmtrip from zguide  left join zcity on zcity.zguide=zguide.zidmtrip  where zguide.zsku='" + String.valueOf(sku).replace("'", "''") + "')";

            if (visible) {

                // The ids are parsed before any update, so a non-numeric id throws before rows
                // change and the catch only logs it.
                String idList = toIdList(poiIds);

                v.put("ZHIDDEN", "1");

                // Hiding everything first, then unhiding the listed ids, leaves only those ids
                // visible among POIs with a positive zidmtrip.
                db.update("zpoi", "zidmtrip>0 and ZHIDDEN!=1" + WHERE, v);

                // The same ContentValues is reused, with ZHIDDEN replaced for the second update.
                v.put("ZHIDDEN", "0");


                int rows = db.update("zpoi", " ZHIDDEN!=0 " + WHERE + " and zidmtrip in (" + idList + ")", v);

                if (rows > 0)
                    r = true;

            } else {

                showGuidePois(db, sku);
            }

        } catch (Throwable t) {

            AppUtils.logError(t, false);
        }


        return r;
    }

    /**
     * Builds a comma-separated list of longs for an SQL IN clause: " 3, ,7" gives "3,7". Blank
     * entries are skipped, and each entry passes through Long.parseLong, which throws on
     * non-numbers. Null input returns the text null, which in an IN list matches no row.
     */
    private static String toIdList(String ids) {
        if (ids == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            String t = id.trim();
            if (t.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(Long.parseLong(t));
        }
        return sb.toString();
    }

    /**
     * Returns true on early exits (recent refresh, offline result), when offUrls is false, or
     * after a successful import. Returns false when an import fails or throws, or when any other
     * throwable is logged.
     */
    static public boolean updateContent(ApiResult result, Context context, SyncProgressCallback callback, boolean offUrls, boolean force) {

        boolean synced = false;

        AppPreferences prefs = AppPreferences.getInstance(context);

        SharePostDao dao = null;

        try {
            dao = SharePostDao.getInstance(context);

            try {

                String message = context.getString(R.string.Updating_Content);
                callback.onResult(new double[]{18d, 0d}, message, result);

                // skip the update when the guide was refreshed within the last day
                if (!force && TimeUtils.daysBetween(GuideQueries.getLatestTimestamp(dao, result.sku), System.currentTimeMillis()) <= 1) {

                    // Returning here still runs the finally block, so the user-update time is
                    // stamped.
                    return true;
                }

                int progress = 18;

                int guideProgress;

                if (!result.isUpToDate()) {

                    SuggestionUploader sync = new SuggestionUploader(context, dao);

                    sync.running = true;

                    callback.onResult(new double[]{18d, 1d}, message, result);

                    callback.onResult(new double[]{18d, 2d}, message, result);

                    sync.uploadPictures();

                    callback.onResult(new double[]{18d, 3d}, message, result);

                    sync.uploadCorrections();

                    callback.onResult(new double[]{18d, 4d}, message, result);

                    ArrayList<String> skus = CityQueries.listCitySkus(dao, result.sku);

                    int guideQueueSize = 5;

                    // With 3 city SKUs the progress total is 18 + 3×5 = 33.
                    progress = 18 + skus.size() * guideQueueSize;

                    // Steps 1–4 were used by the uploads above; each later callback
                    // post-increments, so it gets the next step.
                    guideProgress = 5;

                    callback.onResult(new double[]{progress, guideProgress++}, message, result);

                    for (String guide : skus) {

                        // These checks before each upload end the loop when the callback stops
                        // running or the network drops; uploads already made stay done.
                        if (!callback.isRunning() || !AppUtils.isNetworkConnected(context))
                            break;

                        callback.onResult(new double[]{progress, guideProgress++}, message, result);

                        sync.uploadSuggestions(guide);


                        if (!callback.isRunning() || !AppUtils.isNetworkConnected(context))
                            break;

                        callback.onResult(new double[]{progress, guideProgress++}, message, result);

                        sync.uploadRating(guide);


                        if (!callback.isRunning() || !AppUtils.isNetworkConnected(context))
                            break;

                        callback.onResult(new double[]{progress, guideProgress++}, message, result);

                        sync.uploadReview(guide);
                    }
                } else {

                    // When up to date, nothing is uploaded and step counting starts at 1.
                    guideProgress = 1;
                }


                // An offline result skips all imports after the uploads.
                if (result.offline) {

                    return true;
                }

                GuideUpdater.class.getName();

                new Diagnostics();


                if (offUrls) {

                    try {

                        IndexImporter importer = IndexImporter.getInstance(context);

                        // Each import phase adds 20 to the total, e.g. 33 becomes 53, then 73 if
                        // the guide's own index is also imported.
                        progress += 20;

                        callback.onResult(new double[]{progress, guideProgress++}, message, result);

                        // The shared mtrip_guides index is imported first, in the device language,
                        // with its own progress pair.
                        boolean imported = importer.importIndex(new String[]{prefs.locale.getLanguage()}, "mtrip_guides", true, StoragePaths.forContext(context).dataDir(),
                                result.offline, AppSettings.isTablet(), result.fullSync, !result.noImages, callback, result, new double[]{progress, guideProgress++});


                        // The guide's own index is imported only while its downloaded flag in
                        // preferences is false and the result is not up to date.
                        if (prefs.getBoolean(AppConfig.getDownloadedKey(result.sku), false) == false && !result.isUpToDate()) {

                            progress += 20;

                            callback.onResult(new double[]{progress, guideProgress++}, message, result);

                            if (!result.isUpToDate()) {

                                boolean r = importer.importIndex(new String[]{prefs.locale.getLanguage()}, result.sku, false, StoragePaths.forContext(context).dataDir(),
                                        result.offline, AppSettings.isTablet(), result.fullSync, !result.noImages, callback, result, new double[]{progress, guideProgress++});

                                // Both imports have to succeed for the combined result to be true.
                                imported = imported && r;
                            }
                        }

                        if (imported == false) {

                            return false;
                        }

                        callback.onResult(new double[]{progress, guideProgress}, message, result);

                        if (imported)
                            DatabaseMaintenance.cleanup(dao);

                    } catch (Exception e) {

                        AppUtils.logError(e, false);

                        return false;
                    }
                }



                AppSettings.isTablet();

                // Both values equal progress, so the step matches the total in this final report.
                callback.onResult(new double[]{progress, progress}, message, result);

                return true;


            } catch (Throwable t) {

                AppUtils.logError(t, true);

            }
            finally {

                // Stamps the user-update time in seconds for result.sku on every exit from the
                // inner try, including early returns and errors.
                GuideQueries.setUserUpdate(System.currentTimeMillis() / 1000L, result.sku, dao);
            }

        } catch (Throwable t) {

            // Reached mainly when getInstance fails; the inner finally is then never entered.
            AppUtils.logError(t, true);
        }

        return synced;

    }

}
