package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;

import java.util.ArrayList;

/**
 * Ids of the guides of a sku.
 */
public final class GuideIdQuery {

    private GuideIdQuery() {
    }

    /** The ZIDMTRIP of the guides with the sku; only those whose content index was imported when onlyDownloaded. */
    public static ArrayList<Integer> query(Database database, String sku, boolean onlyDownloaded) {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT ZIDMTRIP FROM ZGUIDE WHERE ZSKU=?"
                + (onlyDownloaded ? " AND EXISTS (SELECT 1 FROM ZDATADOWNLOAD WHERE ZFILE='index' AND ZDATADOWNLOAD.ZSKU=ZGUIDE.ZSKU)" : ""),
                new String[]{String.valueOf(sku)})) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }
}
