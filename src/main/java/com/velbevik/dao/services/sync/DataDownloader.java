/*
 * Fetches and installs the offline data of a travel guide: wallpaper, user documents, index
 * databases, wiki archive, pictures, map, street and metro route data, and weather. The archive
 * steps can instead copy bundled data through OfflineStorageUtils when pLoadLocal is set. Remote
 * archives go through the private downloadFile, which uses a client derived from FileDownloader's
 * OkHttp client and adds a progress interceptor. ProgressResponseBody counts the bytes read and
 * calls a ProgressListener, and that listener forwards the counts to the caller's
 * ProgressReporter. Paths, preferences and database access come from shared singletons
 * (StoragePaths, AppPreferences, IndexImporter, SharePostDao). The POI save methods write
 * descriptions and user relations straight into SQLite tables.
 */
package com.velbevik.dao.services.sync;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.api.FileDownloader;
import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.relation.ModelRelationWriter;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.model.PoiRecord;
import com.velbevik.dao.model.content.ContentListItem;
import com.velbevik.dao.model.content.DownloadInfo;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.guides.R;
import com.velbevik.image.Completable;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.Description;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.ProgressReporter;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.weather.WeatherLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Holds only static members. Most download methods share one shape: the work runs inside try,
 * exceptions are logged and usually turned into false, and finally sends one Analytics.logDownload
 * event. Because of that, the event is sent even when the method returns early from inside try.
 */
public final class DataDownloader {

    /**
     * Downloads the wallpaper of a guide; a failed download is still reported as valid.
     */
    public static boolean downloadWallpaper(ApiResult pApiResult, Completable pProgressReporter, Context pContext) {
        boolean isValid = false;
        try {
            String name = StoragePaths.getInstance(pContext).getWallpaperName(pApiResult.guideName);
            String url = GuideCatalog.buildUrl(name, "graphics", pContext);
            String fileName = StoragePaths.getInstance(pContext).getWallpaperName(pApiResult.guideName);
            // Both the URL and the local file use the same wallpaper name, so the file in the
            // download dir mirrors the remote name under the "graphics" segment.
            String destination = StoragePaths.getInstance(pContext).getDownloadDir() + "/" + fileName;
            FileDownloader.download(url, destination, pContext);
            isValid = true;
        } catch (Exception ignored) {
            isValid = true;
            AppUtils.logError(ignored, false);
        } finally {
            // The progress flag sent with the event is the reporter's isComplete, not isActive as
            // in the other methods.
            Analytics.logDownload("Wallpaper_" + pApiResult.guideName, isValid, pProgressReporter.isComplete(), pContext, null);
        }
        return isValid;
    }

    /**
     * Downloads the user-attached documents listed in the JSON session file for user id -1,
     * skipping files that already exist with content, and returns false only when an exception
     * escapes.
     */
    public static boolean downloadDocuments(ApiResult pApiResult, SyncProgressCallback pProgressReporter, Database pDatabase) {
        boolean isValid = false;
        try {
            AppSettings.isTablet();
            Context ctx = pDatabase.context;
            String url;
            File usersFile = new File(StoragePaths.getInstance(ctx).getUserDocumentsPath(-1));
            if (!usersFile.exists()) {
                // No documents file means nothing to fetch, so the user-document flag is simply
                // cleared and the step counts as successful.
                AppPreferences.setUserDocFlag(ctx, -1, false);
            } else {
                org.json.JSONArray res = StringUtils.readSession(usersFile);
                String local = StoragePaths.getInstance(ctx).getDownloadDir();
                for (int i = 0; i < res.length(); i++) {
                    org.json.JSONObject docObj = res.getJSONObject(i);
                    if (docObj.has("url")) {
                        // The local name comes only from the id. For example, id 12 becomes
                        // "doc_12" in the download dir, and an entry without an id gets optInt's
                        // default 0, giving "doc_0".
                        String name = "doc_" + docObj.optInt("id");

                        url = docObj.optString("url");
                        String destination = local + "/" + name;

                        File localFile = new File(destination);
                        // A file is fetched again only when it is missing or zero bytes long, so
                        // an interrupted run resumes with the files still missing and does not
                        // download everything again.
                        if ((!localFile.exists() || localFile.length() <= 0)
                                && !StringUtils.isEmpty(name)
                                && !StringUtils.isEmpty(url)) {
                            FileDownloader.download(url, destination, ctx);
                        }
                    }
                }
                // The flag is cleared only after the loop finishes. If an exception stops the
                // loop, the flag keeps its previous value.
                AppPreferences.setUserDocFlag(ctx, -1, false);
            }
            isValid = true;
        } catch (Exception ignored) {
            AppUtils.logError(ignored, true);
            isValid = false;
        } finally {
            Analytics.logDownload("Document_" + pApiResult.guideName, isValid, pProgressReporter.isActive(), pDatabase.context, null);
        }
        return isValid;
    }


    /**
     * Writes POI descriptions from a server JSON array. Each element is saved as a Poi, its HTML
     * description is upserted into ZDESCRIPTION keyed by the share id, and its user relations are
     * rebuilt. pCurProgress is the starting step, and pTotal is the step count passed to the
     * progress callback.
     */
    public static void saveDescriptions(org.json.JSONArray pRes, Database pDb, int pTotal, int pCurProgress, SyncProgressCallback progress) {
        if (pRes == null) {
            return;
        }
        ContentValues cv = null;
        try {
            cv = new ContentValues();
            String step = pDb.context.getString(R.string.Extracting_data);
            Poi poi;
            int max = pRes.length();
            // The same two-slot array is reused for every progress call and holds the total and
            // the current step.
            double[] info = new double[2];
            info[0] = pTotal;
            info[1] = pCurProgress;
            for (int idx = 0; idx < max; ++idx) {
                // A callback that is no longer active stops the loop between elements. Rows
                // already written stay in the database.
                if (progress != null && !progress.isActive()) {
                    break;
                }
                org.json.JSONObject desc = pRes.optJSONObject(idx);
                int type = desc.optInt("category_id");
                int iddescription = desc.optInt("id");
                // An element that is not a JSON object makes desc null, and the resulting
                // exception ends the whole loop through the Throwable catch.
                poi = new Poi(desc);
                poi.cityId = desc.optInt("city_id");
                poi.shareId = iddescription;
                poi.categoryId = type;
                Poi.persistPoi(poi, false, false, pDb.context);
                String html = desc.optString("description");
                cv.clear();

                // An empty description does not leave the old text in place. The else branch
                // deletes every description stored for this share id.
                if (!StringUtils.isEmpty(html)) {

                    cv.put("ZTEXTHTML", html);
                    StringUtils.isEmpty("en");
                    cv.put("ZLANGUAGE", "en");
                    cv.put("zpoiidshare", iddescription);

                    SharePostDao.setTimestamps(true, cv);
                    // This is an upsert: the update runs first, and an insert follows only when no
                    // row matched. ZCREATEDAT is added only for the insert, so existing rows keep
                    // their creation time.
                    int nb = pDb.update("ZDESCRIPTION", "ZDESCRIPTION.zpoiidshare=" + iddescription, cv);
                    if (nb <= 0) {
                        cv.put("ZCREATEDAT", StringUtils.currentTimestamp());
                        pDb.insert("ZDESCRIPTION", cv);
                    }
                } else {
                    Description.deleteDescriptions(-1, -1, iddescription, null, pDb);
                }

                // A missing "user_poi_relations" key leaves stored relations untouched. An empty
                // array deletes them all and inserts none.
                org.json.JSONArray userRelations = desc.optJSONArray("user_poi_relations");
                if (userRelations != null) {
                    int nb = userRelations.length();
                    // The old relations are removed first so the new list fully replaces them
                    // rather than merging.
                    pDb.delete("ZUSER_POI_RELATIONS", "ZPOI_SHARE_ID=" + iddescription);
                    for (int idy = 0; idy < nb; ++idy) {
                        if (progress != null && !progress.isActive()) {
                            break;
                        }
                        org.json.JSONObject userRelObj = userRelations.optJSONObject(idy);
                        int relationId = userRelObj.optInt("model_id");
                        // The third argument is the 1-based position in the server array, so the
                        // first relation gets 1.
                        ModelRelationWriter.insertRelation(iddescription, relationId, idy + 1, pDb);
                    }
                }

                if (progress != null) {
                    info[0] = pTotal;
                    info[1] = pCurProgress;
                    progress.publishProgress(info, step, null);
                    // The counter only advances when a callback exists. The value published is the
                    // one before the increment, so the first element reports the starting
                    // pCurProgress.
                    pCurProgress++;
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Saves POI records that were already parsed. Each record goes through IndexImporter and then
     * gets the same ZDESCRIPTION upsert or delete as saveDescriptions, with a flush after every
     * record. Any exception ends the loop and is logged.
     */
    public static void saveLocalPoiDescriptions(PoiRecord[] pListPoi, Database pDb, int pTotal) {
        if (pListPoi == null) {
            return;
        }
        ContentValues cv = null;
        try {

            cv = new ContentValues();
            String step = pDb.context.getString(R.string.Extracting_data);

            int max = pListPoi.length;
            double[] info = new double[2];
            info[0] = pTotal;
            info[1] = 0;
            for (PoiRecord poiRecord : pListPoi) {
                // Records without a share id take their own id as the share id and are marked as
                // not yet stored. For example, id 57 with shareId 0 becomes shareId 57 and id -1
                // before savePoi runs.
                if (poiRecord.shareId <= 0) {
                    poiRecord.shareId = poiRecord.id;
                    poiRecord.id = -1;
                }

                IndexImporter.getInstance(pDb.context).savePoi(poiRecord, false);
                String html = poiRecord.description;
                cv.clear();

                if (!StringUtils.isEmpty(html)) {

                    cv.put("ZTEXTHTML", html);
                    StringUtils.isEmpty("en");
                    cv.put("ZLANGUAGE", "en");
                    cv.put("zpoiidshare", poiRecord.shareId);

                    SharePostDao.setTimestamps(true, cv);
                    int nb = pDb.update("ZDESCRIPTION", "ZDESCRIPTION.zpoiidshare=" + poiRecord.shareId, cv);
                    if (nb <= 0) {
                        cv.put("ZCREATEDAT", StringUtils.currentTimestamp());
                        pDb.insert("ZDESCRIPTION", cv);
                    }
                } else {
                    Description.deleteDescriptions(-1, -1, poiRecord.shareId, null, pDb);
                }
                // Flushing per record keeps each saved POI in the importer's output even if a
                // later record throws.
                IndexImporter.getInstance(pDb.context).flush();
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Installs the index databases of a guide in up to three steps and returns true only when
     * every step that ran succeeded. A null result returns true without logging.
     */
    public static boolean downloadTripDatabase(ApiResult pApiResult, ProgressReporter pProgressReporter, Context pContext) {
        if (pApiResult == null) {
            return true;
        }
        boolean isValid = false;
        String stepLabel = "";
        try {
            AppPreferences pPrefs = AppPreferences.getInstance(pContext);
            IndexImporter importer = IndexImporter.getInstance(pContext);

            // This value becomes the progress weight passed to the guide index import. It is 20
            // when the base index step is skipped and 40 after it runs.
            int maxProgress = 20;
            // pre-install the base guide index
            if (!pApiResult.isSilent && !GuideQueries.isGuideComplete(SharePostDao.getInstance(pContext), "mtrip_guides", true, false, true)) {
                // The base "mtrip_guides" index is imported only for non-silent downloads whose
                // base guide is not yet complete. Otherwise step 1 counts as passed.
                isValid = importer.importIndex(
                        new String[]{pPrefs.locale.getLanguage()},
                        "mtrip_guides", true, StoragePaths.getInstance(pContext).getIndexDir(), pApiResult.isPreview,
                        AppSettings.isTablet(), false, !pApiResult.isPartial,
                        pProgressReporter,
                        pApiResult,
                        new double[]{40, 1});
                if (!isValid) {
                    stepLabel += " 1: mtrip_guides";
                }
                maxProgress = 40;
            } else {
                isValid = true;
            }
            // guides index
            boolean isComplete = true;
            // When the guide index is already installed, step 2 is skipped and treated as
            // complete.
            if (!pApiResult.isIndexInstalled()) {
                isComplete = importer.importIndex(
                        new String[]{pPrefs.locale.getLanguage()},
                        pApiResult.guideName, false, StoragePaths.getInstance(pContext).getIndexDir(), pApiResult.isPreview,
                        AppSettings.isTablet(), pApiResult.isSilent, !pApiResult.isPartial,
                        pProgressReporter,
                        pApiResult,
                        new double[]{maxProgress, 1});
            }
            // The non-short-circuit & combines both results. For example, step 1 true and step 2
            // false gives false.
            isValid = isValid & isComplete;
            if (!isValid) {
                // Plain assignment here replaces any text from step 1, so the label then names
                // step 2 and the result's string form.
                stepLabel = " 2: " + pApiResult.toString();
            }
            if (isValid) {
                // The guide is marked downloaded only after both imports pass. A false return from
                // the marker makes the whole result false.
                isValid = OfflineStorageUtils.markGuideDownloaded(pApiResult.guideName, pContext);
                if (!isValid) {
                    stepLabel += " 3: setupDatabase ";
                }
            }

        } catch (Exception e) {
            isValid = false;
            // The flag handed to logError is true only for non-silent downloads while the internet
            // is reachable.
            AppUtils.logError(e, !pApiResult.isSilent && AppUtils.isInternetReachable(pContext));
        } finally {
            // Silent downloads send no analytics event, in the error case as well.
            if (!pApiResult.isSilent) {
                Analytics.logDownload((pApiResult.isPreview ? "trip_db_pre_" : "trip_db_") + pApiResult.guideName,
                        isValid,
                        pProgressReporter.isActive(), pContext, stepLabel);
            }
        }
        return isValid;
    }

    /**
     * Gets the wiki archive, either by download or by a local copy. On success it writes a
     * preference key so the wiki is not checked again, and writes the config marker when the wiki
     * is available.
     */
    public static boolean downloadWikiData(ApiResult pApiResult, ProgressReporter pProgressReporter, Context pContext, boolean pLoadLocal) {
        boolean isValid = true;
        try {
            if (!pLoadLocal) {
                // pContinueIf404 is true here, so a 404 leaves the result true even though nothing
                // is saved or extracted.
                isValid = downloadFile("https://downloads.example/Guides_data/" + pApiResult.guideName+"/wikipedia.zip",
                        StoragePaths.getInstance(pContext).getWikiDir() + "/" + StoragePaths.getWikiArchiveName(pApiResult.isPreview), pProgressReporter, pApiResult, true);
            } else {
                isValid = OfflineStorageUtils.copyWikiExpansion(pContext, pProgressReporter);
            }

            if (isValid) {
                try {
                    // The key is built per guide, for example "KY_DO_NOT_CHECK_WIKI_n" followed by
                    // the guide name. A failure while writing it turns the whole step into a
                    // failure.
                    AppPreferences.getInstance(pContext).writeBoolean("KY_DO_NOT_CHECK_WIKI_n" + pApiResult.guideName, true);
                    if (GuideUtils.isWikiAvailable(pContext, true, pApiResult.guideName)) {
                        GuideUtils.writeConfigMarker(pContext);
                    }
                } catch (Exception ignored) {
                    AppUtils.logError(ignored, AppUtils.isInternetReachable(pContext));
                    isValid = false;
                }
            }
        } catch (Exception ignored) {
            AppUtils.logError(ignored, AppUtils.isInternetReachable(pContext));
            isValid = false;
        } finally {
            Analytics.logDownload("wiki_" + pApiResult.guideName, isValid,
                        pProgressReporter.isActive(), pContext, null);
        }
        return isValid;
    }


    /**
     * Downloads uri to file and extracts it as an archive, reporting byte progress to handle. It
     * returns true for an empty uri, and true for a 404 when pContinueIf404 is set. It returns
     * false for any other failed save or exception.
     */
    private static boolean downloadFile(String uri, String file, final ProgressReporter handle, final ApiResult apiResult, boolean pContinueIf404) {
        if (StringUtils.isEmpty(uri)) {
            return true;
        }
        boolean isValid = true;
        try {
            Request request = new Request.Builder()
                    .url(uri)
                    .tag(Object.class, "DL_DATA_QUERY")
                    .build();
            // The listener drops the final call, where done is true. Its array carries, in order,
            // the second argument (the content length from ProgressResponseBody), the first (total
            // bytes read so far), and the third (the computed read rate), each cast to int.
            final ProgressListener listener = new ProgressListener() {
                boolean firstUpdate = true;

                @Override
                public void onProgress(long progressBytes, long bytesRead, long timeRemaining,
                                       boolean done) {
                    ProgressReporter curHandler = handle;
                    if (curHandler == null) {
                        return;
                    }
                    if (!done) {
                        curHandler.publishProgress(new double[]{(int) bytesRead, (int) progressBytes, (int) timeRemaining}, null, apiResult);
                    }
                }
            };
            // A separate client is built per call so the progress interceptor applies only to this
            // request. try-with-resources closes the response after saving and extracting.
            try (Response res = FileDownloader.getClient().newBuilder()
                    .addNetworkInterceptor(new ProgressInterceptor(listener))
                    .build().newCall(request).execute()) {
                // Extraction runs only after saveResponse reports success. Its result is not
                // checked, so the outcome here depends only on the save.
                if (StringUtils.saveResponse(res, file)) {
                    // extract the archive
                    StringUtils.extractArchive(file, handle, apiResult);
                } else if (res.code() != 404 || !pContinueIf404) {
                    // a missing optional file is skipped; any other failure is reported
                    isValid = false;
                }
            }
        } catch (Exception e) {
            isValid = false;
            AppUtils.logError(e, false);
        }
        return isValid;
    }

    /**
     * Same as the five-argument form, with any 404 counted as a failure.
     */
    private static boolean downloadFile(String uri, String file, ProgressReporter handle, ApiResult apiResult) {
        return downloadFile(uri, file, handle, apiResult, false);
    }

    /**
     * Wraps a response body so every read from its source updates a byte counter and may notify
     * the listener. Length and media type pass through from the wrapped body.
     */
    static final class ProgressResponseBody extends ResponseBody {

        final ResponseBody delegate;
        final ProgressListener listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is created once and cached. Repeated calls return the same
            // stream, so the counters keep running across calls.
            if (bufferedSource == null) {
                BufferedSource source = delegate.source();
                bufferedSource = Okio.buffer(new ForwardingSource(source) {
                    long totalBytesRead = 0L;
                    long lastUpdate = 0L;
                    int readTimes = 0;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        // The count and notification run after the real read, and -1 marks the end
                        // of the stream.
                        long bytesRead = super.read(sink, byteCount);
                        if (listener != null) {
                            readTimes += 1;
                            // start is taken after super.read returns, so the time later stored in
                            // lastUpdate covers only this method's own work, including any
                            // listener call, not the network read.
                            long start = System.currentTimeMillis();
                            long speed = 0;
                            // count of reads / duration of the previous read
                            if (lastUpdate > 0 && readTimes >= 0) {
                                // Worked example: 12 reads with a stored elapsed time of 400 ms
                                // gives 1000 * 12 / 400 = 30.
                                speed = 1000L * readTimes / lastUpdate;
                            }

                            // read() returns the number of bytes read, or -1 if this source is exhausted.
                            totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                            // Notification needs the previous call's stored elapsed time to be at
                            // least 300 ms. The first read, with lastUpdate 0, never notifies, and
                            // the end-of-stream call passes done only if this threshold is met.
                            if (lastUpdate >= 300) {
                                listener.onProgress(totalBytesRead, delegate.contentLength(), speed,
                                        bytesRead == -1);
                            }

                            lastUpdate = System.currentTimeMillis() - start;
                        }
                        return bytesRead;
                    }
                });
            }
            return bufferedSource;
        }
    }

    /**
     * In the shown calls, the arguments arrive as total bytes read so far, content length,
     * computed read rate, and end of stream, whatever the parameter names say.
     */
    interface ProgressListener {
        void onProgress(long progressBytes, long bytesRead, long timeRemaining, boolean isComplete);
    }

    /**
     * Fetches each picture listed for the guide that has no download record yet, and writes a
     * download record for every image it processes. With pLoadLocal it copies bundled pictures
     * instead.
     */
    public static boolean downloadPictures(ApiResult pApiResult, ProgressReporter pProgressReporter, Context pContext, boolean pLoadLocal) {
        boolean isValid = true;

        String url = "";
        try {

            if (!pLoadLocal) {
                long startTimeSec = StringUtils.nowSeconds();
                isValid = true;

                // This return, like the null-list return below, still runs finally, which writes
                // the picture marker and logs the event.
                if (!GuideUtils.needsPictures(pContext, pApiResult.guideName)) {
                    return true;
                }

                IndexImporter importer = IndexImporter.getInstance(pContext);
                ArrayList<ContentListItem> listImages = importer.loadList(pApiResult.guideName);
                if (listImages == null) {
                    return isValid;
                }

                // The existing download records let images fetched on an earlier run be skipped.
                HashMap<String, DownloadInfo> listDld = importer.loadIndex(pApiResult.guideName);

                // The total is the image count, and the counter is raised before publishing, so
                // the first image reports 1 of n.
                double[] progress = new double[]{listImages.size(), 0};
                for (ContentListItem image : listImages) {
                    progress[1] = progress[1] + 1;
                    try {
                        pProgressReporter.publishProgress(progress, pContext.getString(R.string.Extracting_data), pApiResult);


                        // Skipped images still count toward progress but leave isValid as set by
                        // the previous image.
                        if (DownloadInfo.isDownloaded(listDld, 1L, -1, "poi_pictures", "", -1, image.id, false, pApiResult.guideName)) {
                            continue;
                        }
                        String folder = StoragePaths.getInstance(pContext).getPicturesDir();
                        // In preview mode the short-circuit skips the download entirely and the
                        // image counts as successful. Otherwise each image is saved to the same
                        // file name from resources and then extracted.
                        if (!pApiResult.isPreview && !downloadFile(image.url, folder + "/" + (pApiResult.isPreview ? pContext.getString(R.string.dataNamePreview) : pContext.getString(R.string.dataName)), pProgressReporter, pApiResult)) {
                            isValid = false;
                        } else {
                            isValid = true;
                        }
                        if (!isValid) {
                            url += "\n" + image.toString();
                        }

                        DownloadInfo dInfo = new DownloadInfo();
                        // A failed image is still recorded, with timestamp -1 instead of the start
                        // time of this run.
                        dInfo.timestamp = (isValid ? startTimeSec : -1);
                        dInfo.path = "";
                        dInfo.isPending = false;
                        dInfo.parentId = -1;
                        dInfo.itemId = image.id;
                        dInfo.type = "poi_pictures";
                        dInfo.sku = pApiResult.guideName;
                        importer.saveDownloadRecord(dInfo);
                        importer.flush();
                    } catch (Exception e) {
                        // An exception for one image stops the loop, and its message is added to
                        // the text sent with the analytics event.
                        url += "\n" + e.getMessage();
                        AppUtils.logError(e, false);
                        break;
                    }
                }

            } else {
                isValid = OfflineStorageUtils.copyPictures(pApiResult.guideName, pContext, pProgressReporter);
            }

        } catch (Exception ignored) {
            url += "\n" + ignored.getMessage();
            AppUtils.logError(ignored, false);
        } finally {
            // isValid holds the outcome of the last image handled, and the picture marker is
            // written only when that is true.
            if (isValid) {
                GuideUtils.writePicMarker(pContext);
            }
            // The event reports success only if the internet is also reachable at this point.
            Analytics.logDownload((pApiResult.isPreview ? "picture_pre_" : "picture_") + pApiResult.guideName,
                    isValid && AppUtils.isInternetReachable(pContext),
                    pProgressReporter.isActive(), pContext, url);
        }
        return true;

    }

    /**
     * Installs the map data of a guide, by download or by local copy, then confirms it with
     * GuideUtils.isMapDownloaded. pIdx only distinguishes the analytics event name. A null result
     * returns true without logging.
     */
    public static boolean downloadMap(ApiResult pApiResult, ProgressReporter pProgressReporter, Context pContext, int pIdx, boolean pLoadLocal) {


        String url = "";
        boolean isUpdated = false;
        if (pApiResult == null) {
            return true;
        }
        try {


            String name;
            ArrayList<String> fileList = new ArrayList<>();
            String dataDir;
            StoragePaths paths = StoragePaths.getInstance(pContext);
            if (pLoadLocal) {
                isUpdated = OfflineStorageUtils.copyMtripV3Data(pApiResult.guideName, pContext, pProgressReporter);
            } else {
                dataDir = paths.getMapDir();
                // The archive is saved as map.zip in the map dir and extracted by downloadFile.
                name = "https://downloads.example/Guides_data_android/" + pApiResult.guideName+"/map.zip";
                isUpdated = downloadFile(name,
                        dataDir + "/map.zip",
                        pProgressReporter, pApiResult);
                if (!isUpdated) {
                    url += " \n  can't download " + name;
                }
            }


            if (isUpdated) {
                // A successful transfer still fails the step if the map check does not find the
                // data afterwards.
                isUpdated = GuideUtils.isMapDownloaded(pContext, pApiResult.guideName);
            }
        } catch (Exception e) {
            url += " \n  can't dl map " + pApiResult.toString() + "-" + e.getMessage();
            AppUtils.logError(e, true);
            isUpdated = false;
        } finally {
            Analytics.logDownload("map_" + pApiResult.guideName + "_" + pIdx, isUpdated,
                    pProgressReporter.isActive(), pContext, url);
        }
        return isUpdated;

    }

    /**
     * Installs the street route data of a guide's city into that city's directory and returns
     * whether the street files exist afterwards. Every return inside try still logs analytics
     * through finally.
     */
    public static boolean downloadStreets(ApiResult pApiResult, ProgressReporter pProgressReporter, Context pContext, boolean pLoadLocal) {
        boolean isUpdated = true;
        String name;

        try {
            // The local copy branch returns before any city lookup, so it does not depend on the
            // guide's city rows.
            if (pLoadLocal) {
                isUpdated = OfflineStorageUtils.copyStreetData(pApiResult.guideName, pContext, pProgressReporter);
                return isUpdated;
            }
            SharePostDao da = SharePostDao.getInstance(pContext);

            // If every city of the guide already has street files, nothing is downloaded and the
            // step passes.
            if (GuideUtils.allCitiesHaveStreetFiles(pContext, pApiResult.guideName, da)) {
                return true;
            }
            String sku = CityQueries.findCitySkuByGuide(da, pApiResult.guideName);

            // Without a city SKU there is no target directory, so the step fails.
            if (sku == null) {
                isUpdated = false;
                return isUpdated;
            }
            // true selects the street route URL. downloadMetro passes false for the metro URL.
            name = StreetQueries.getRouteDataUrl(SharePostDao.getInstance(pContext), pApiResult.guideName, true);
            // The archive path is r_db inside the city directory, the same path downloadMetro
            // uses.
            String tarName = StoragePaths.getInstance(pContext).getCityDir(sku) + "/r_db";

            isUpdated = downloadFile(name, tarName, pProgressReporter, pApiResult);
            if (!isUpdated) {
                return isUpdated;
            }
            isUpdated = GuideUtils.hasStreetFiles(pContext, sku);


        } catch (Exception e) {
            isUpdated = false;
            AppUtils.logError(e, true);
        } finally {
            Analytics.logDownload("street_" + pApiResult.guideName, isUpdated,
                    pProgressReporter.isActive(), pContext, null);

        }
        return isUpdated;

    }

    /**
     * Installs metro route data the same way downloadStreets installs street data, checked with
     * GuideUtils.hasMetroFiles.
     */
    public static boolean downloadMetro(ApiResult pApiResult, ProgressReporter pProgressReporter, Context pContext, boolean pLoadLocal) {
        boolean isUpdated = false;
        try {

            SharePostDao da = SharePostDao.getInstance(pContext);
            // Unlike downloadStreets, the "already present" check and the SKU lookup run before
            // the local copy branch, so a guide whose cities all have metro files skips the copy
            // too.
            if (GuideUtils.allCitiesHaveMetroFiles(pContext, pApiResult.guideName, da)) {
                return true;
            }
            String sku = CityQueries.findCitySkuByGuide(da, pApiResult.guideName);
            if (pLoadLocal) {
                isUpdated = OfflineStorageUtils.copyMetroData(pApiResult.guideName, pContext, pProgressReporter);
                return isUpdated;
            }
            String name = StreetQueries.getRouteDataUrl(SharePostDao.getInstance(pContext), pApiResult.guideName, false);
            String tarName = StoragePaths.getInstance(pContext).getCityDir(sku) + "/r_db";
            isUpdated = downloadFile(name, tarName, pProgressReporter, pApiResult);
            if (!isUpdated) {
                return isUpdated;
            }

            isUpdated = GuideUtils.hasMetroFiles(pContext, sku);

        } catch (Exception e) {
            isUpdated = false;
            AppUtils.logError(e, true);
        } finally {
            Analytics.logDownload("metro_" + pApiResult.guideName, isUpdated,
                    pProgressReporter.isActive(), pContext, null);

        }
        return isUpdated;

    }


    /**
     * Loads weather for the guide through WeatherLoader, and a non-null result counts as success
     * for the analytics event.
     */
    public static boolean downloadWeather(ApiResult pApiResult, ProgressReporter pProgressReporter, Context pContext) {
        boolean isValid = false;
        String url = "";
        try {
            SharePostDao prov = SharePostDao.getInstance(pContext);
            isValid = WeatherLoader.load(null, prov, pApiResult.guideName, pContext) != null;

        } catch (Exception e) {
            isValid = false;
            AppUtils.logError(e, true);
        } finally {
            Analytics.logDownload("weather_" + pApiResult.guideName, isValid,
                    pProgressReporter.isActive(), pContext, url);

        }

        return true;

    }

    /**
     * Derives an integer code from the normalized code string, the kind of data and an index. For
     * example, a picture with index 1 gives hash + 2 + 300 + 1, that is hash + 303; non-picture
     * data with index 1 gives hash + 403. Overflow wraps as usual for Java int addition.
     */
    public static Integer computeRequestCode(String iata, boolean isPicture, int pIdx) {
        return Integer.valueOf(StringUtils.normalize(iata).hashCode() + 2 + (isPicture ? 300 : 400) + pIdx);
    }


    /**
     * Reads the "data_default_size" asset as JSON and returns its "default" object. Any read or
     * parse error is logged and yields null.
     */
    public static org.json.JSONObject loadDefaultSize(Context pContext) {
        org.json.JSONObject listObj = null;
        try {
            InputStream ins = pContext.getAssets().open("data_default_size");
            String json = StringUtils.readStream(ins);
            org.json.JSONObject defaultRes = new org.json.JSONObject(json);
            listObj = defaultRes.getJSONObject("default");
        } catch (Exception e) {
            AppUtils.logError(e, true);
        }
        return listObj;
    }

}
