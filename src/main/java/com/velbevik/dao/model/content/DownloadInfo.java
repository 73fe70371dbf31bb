package com.velbevik.dao.model.content;

import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.database.ContentLoader;
import com.velbevik.dao.writer.ParamBinder;

import java.util.HashMap;

/**
 * One ZDATADOWNLOAD row: when (timestamp, in seconds) a part of a guide's content was imported
 * or downloaded. A row is identified by its key columns: file type, language, main flag, city,
 * subject, item id and sku. A row saved again with the same key replaces the stored one.
 */
public class DownloadInfo extends ContentNode {

    public long timestamp;
    /** ZIDMTRIP: id of the item (e.g. a picture), -1 for a whole file. */
    public int itemId;
    /** ZCITYID */
    public int parentId;
    /** ZSUBJECT: -1 when the record is for no subject, as the lookups pass. */
    public int subject = -1;
    public String language;
    /** ZFILE: "index", "main", "poi_pictures"... */
    public String type;
    public String sku;
    public boolean isMain;

    // in-memory state of one download run
    public boolean downloaded;
    public boolean isPending;
    public int status;
    public String path;

    public String getKey() {
        return key(type, language, isMain, parentId, subject, itemId, sku);
    }

    private static String key(String type, String language, boolean isMain, int parentId, int subject, int itemId,
                              String sku) {
        return nullToEmpty(type) + "|" + nullToEmpty(language) + "|" + (isMain ? 1 : 0) + "|" + parentId + "|" + subject
                + "|" + itemId + "|" + nullToEmpty(sku);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** True when no record has this key or the stored one is older than timestamp. */
    public static boolean needsUpdate(HashMap<String, DownloadInfo> records, long timestamp, int parentId, String type,
                                      String language, int subject, int itemId, boolean isMain, String sku) {
        DownloadInfo record = records == null ? null
                : records.get(key(type, language, isMain, parentId, subject, itemId, sku));
        return record == null || record.timestamp < timestamp;
    }

    /** True when a record with this key was stored at timestamp or later. */
    public static boolean isDownloaded(HashMap<String, DownloadInfo> records, long timestamp, int parentId, String type,
                                       String language, int subject, int itemId, boolean isMain, String sku) {
        return !needsUpdate(records, timestamp, parentId, type, language, subject, itemId, isMain, sku);
    }

    @Override
    public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {
        stmt.bindString(1, nullToEmpty(type));
        stmt.bindString(2, nullToEmpty(sku));
        stmt.bindInt(3, itemId);
        stmt.bindString(4, nullToEmpty(language));
        stmt.bindInt(5, parentId);
        stmt.bindInt(6, subject);
        stmt.bindInt(7, isMain ? 1 : 0);
        stmt.bindLong(8, timestamp);
    }

    /** Parameters 1-7 are the key: the Z_PK of a stored row with that key is reused. */
    @Override
    public String getInsertSql() {
        return "insert or replace into ZDATADOWNLOAD (Z_PK, ZFILE, ZSKU, ZIDMTRIP, ZLANGUAGE, ZCITYID, ZSUBJECT, ZISMAIN, ZTIMESTAMP)"
                + " select (select Z_PK from ZDATADOWNLOAD where ifnull(ZFILE,'')=?1 and ifnull(ZSKU,'')=?2"
                + " and ZIDMTRIP=?3 and ifnull(ZLANGUAGE,'')=?4 and ZCITYID=?5 and ZSUBJECT=?6 and ZISMAIN=?7 limit 1),"
                + " ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8";
    }
}
