/*
 * Journal sync for the signed-in user that runs only when the user id is positive and the network
 * is up. syncTripsAndMedia works in stages: it deletes on the server the journals removed locally,
 * pulls and merges the main journal, and uploads pending pictures to S3 when asked. It then
 * updates the pulled journal on the server or creates a new one, saving the returned journal
 * locally. syncTripList separately pulls the whole journal list into the local store. Both methods
 * log errors instead of throwing.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;
import android.database.Cursor;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.velbevik.api.JournalApi;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.Database;
import com.velbevik.database.JsonMapper;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.journal.Journal;
import com.velbevik.dao.model.journal.JournalSyncBatch;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.S3Uploader;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.util.Locale;

public final class TripDataSync {

    /**
     * Syncs the user's journals with the server and, when requested, uploads pending journal pictures.
     */
    public static void syncTripsAndMedia(Context context, boolean imagesOnly) {
        // Holds any Exception from the main try so it can be logged after the try; every stage
        // after the failing point is skipped.
        Exception dbException = null;
        try {
            Database db = SharePostDao.getInstance(context);
            if (AppPreferences.getInstance(context).loadUserInfo(context).userId <= 0
                    || !AppUtils.isNetworkConnected(context)) return;

            // 1. Process removed journals
            for (Integer shareId : JournalStore.getRemovedShareIds(db)) {
                ApiResponse httpResponse = JournalApi.deleteJournal(shareId, db.context);
                // The local row is deleted only when the server reports success or 404. A null
                // response or any other failure keeps the row for a later run.
                if (httpResponse == null || !httpResponse.isSuccessful() && httpResponse.statusCode != 404)
                    continue;
                JournalStore.deleteByShareIdClause(shareId, db);
            }

            // 2. Download remote journal
            int remoteId = JournalStore.getMainShareIdValue(db);
            Journal journalFromApi = null;
            ApiResponse httpResponse = JournalApi.getJournal(remoteId, context);
            // An empty body, or a literal {} compared ignoring case, leaves journalFromApi null,
            // so the create path runs later. A 404 for a positive remote id deletes that local
            // journal.
            if (httpResponse != null && httpResponse.isSuccessful()
                    && !StringUtils.isEmpty((String) httpResponse.body)
                    && !((String) httpResponse.body).equalsIgnoreCase("{}")) {
                Journal data = JsonMapper.getMapper().readValue((String) httpResponse.body, Journal.class);
                journalFromApi = JournalStore.syncJournal(data, db);
            } else if (httpResponse != null && httpResponse.statusCode == 404 && remoteId > 0)
                JournalStore.deleteByShareId(remoteId, db);

            // 3. Upload pending photos if requested
            if (!imagesOnly || !JournalStore.hasUnsynced(db)) return;
            // Reached only when imagesOnly is true and unsynced entries exist; otherwise the
            // method has already returned, so the server update or create stage also runs only on
            // these calls.
            try {
                Cursor cursor = JournalEntries.queryPictureEntries(db);
                // This works like try-with-resources: on any Throwable the cursor is closed, a
                // close failure is attached as suppressed, and the original is rethrown. The outer
                // catch logs an Exception, so the last stage still runs.
                try {
                    while (cursor != null && cursor.moveToNext()) {
                        String imageRaw = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                        String entryUuid = cursor.getString(cursor.getColumnIndex("_id"));
                        // The key holds the user id and the file name, lower-cased with the
                        // root locale. For example, user 42 and "IMG_1.JPG" give
                        // "user_pictures/42/journal/img_1.jpg", while the local file is still
                        // looked up with the original case.
                        String objectKey = ("user_pictures/" + AppPreferences.getInstance(context).loadUserInfo(context).userId
                                + "/journal/" + imageRaw).toLowerCase(Locale.ROOT);
                        File file = new File(StoragePaths.getInstance(context).getFile(imageRaw));
                        // An entry is marked uploaded only when upload returns non-null; otherwise
                        // it stays pending for a later run.
                        if (S3Uploader.upload(context,
                                "cdn.guidesapp.example", objectKey, file, CannedAccessControlList.PublicRead) != null)
                            JournalEntries.markUploaded(entryUuid, db);
                    }
                } catch (Throwable e) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    }
                    throw e;
                }
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }

            // 4. Upsert journal on server
            if (journalFromApi != null && journalFromApi.id > 0) {
                // Update path: sends the local sync session for the pulled journal's id. A
                // non-empty, non-{} body is saved as the local copy, and a 404 removes the journal
                // both by local id and by share id.
                httpResponse = JournalApi.updateJournal(journalFromApi.id, JournalStore.getSyncDataSession(db), context);
                if ((httpResponse != null && httpResponse.isSuccessful()
                        && !StringUtils.isEmpty((String) httpResponse.body)
                        && !((String) httpResponse.body).equalsIgnoreCase("{}"))) {
                    Journal jSyncPt = JsonMapper.getMapper().readValue((String) httpResponse.body, Journal.class);
                    JournalStore.saveJournal(jSyncPt, db);
                } else if (httpResponse != null && httpResponse.statusCode == 404) {
                    JournalStore.deleteByLocalId(journalFromApi.idLocal, db);
                    JournalStore.deleteByShareIdClause(journalFromApi.id, db);
                }
            } else {
                // Create path, taken when the pull gave no journal or an id of 0 or less. Only a
                // non-empty, non-{} body is saved.
                httpResponse = JournalApi.createJournal(context, JournalStore.getSyncDataSession(db));
                if (httpResponse != null && httpResponse.isSuccessful()
                        && !StringUtils.isEmpty((String) httpResponse.body)
                        && !((String) httpResponse.body).equalsIgnoreCase("{}")) {
                    Journal jSyncPt = JsonMapper.getMapper().readValue((String) httpResponse.body, Journal.class);
                    JournalStore.saveJournal(jSyncPt, db);
                }
            }
        } catch (Exception e) {
            dbException = e;
        }

        if (dbException != null) AppUtils.logError(dbException, false);
    }

    /**
     * Downloads the user's journal list and stores it locally.
     */
    public static void syncTripList(Context context) {
        try {
            if (AppPreferences.getInstance(context).loadUserInfo(context).userId <= 0
                    || !AppUtils.isNetworkConnected(context)) return;
            ApiResponse httpResponse = JournalApi.getJournals(context);

            if (httpResponse != null && httpResponse.isSuccessful()
                    && !StringUtils.isEmpty((String) httpResponse.body)
                    && !((String) httpResponse.body).equalsIgnoreCase("{}")) {
                // The whole list is parsed as one JournalSyncBatch and merged in a single call. An
                // empty or {} body stores nothing.
                JournalSyncBatch jSyncPt = JsonMapper.getMapper().readValue((String) httpResponse.body, JournalSyncBatch.class);
                JournalStore.syncJournalBatch(jSyncPt, SharePostDao.getInstance(context));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

}
