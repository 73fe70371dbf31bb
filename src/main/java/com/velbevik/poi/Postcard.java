/*
 * Holds a postcard's creation time and picture and inserts them as a new zpostcard row.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;

/**
 * A postcard row of the database.
 */
public final class Postcard {
    /**
     * columns
     */
    public long createdAt;
    public String picture;

    /**
     * Create new post card
     */
    public static boolean savePostcard(Database db, Postcard postcard) {
        boolean savedSuccessfully = false;
        try {
            ContentValues values = new ContentValues();
            values.put("ZCREATEDAT", postcard.createdAt);
            values.put("zpicture", postcard.picture);

            // insert returns the new row id; only a positive id counts as success, and any
            // exception is logged and reported as false.
            long primaryId = db.insert("zpostcard", values);
            savedSuccessfully = primaryId > 0;
        } catch (Throwable error) {
            AppUtils.logError(error, false);
        }
        return savedSuccessfully;
    }
}
