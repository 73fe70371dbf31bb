package com.velbevik.dao.model.notification;

import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * A contextual (voyage) notification scheduled on the device: the guide, the obfuscated message
 * and action texts (AppPreferences.getRawValue), the window in which it may be shown and its
 * scheduler type. Stored as one ZNOTIFICATIONDATA row; nid is its Z_PK once read back.
 */
public class NotificationData extends ContentNode {

    public int nid;
    public String sku;
    public String message;
    public int userId;
    public int voyageId;
    public long startTime;
    public long endTime;
    public String actionData;
    public String type;

    @Override
    public void bindValues(ParamBinder stmt, int id, ContentLoader contentLoader) throws Exception {
        stmt.bindString(1, sku);
        stmt.bindString(2, message);
        stmt.bindInt(3, userId);
        stmt.bindInt(4, voyageId);
        stmt.bindLong(5, startTime);
        stmt.bindLong(6, endTime);
        stmt.bindString(7, actionData);
        stmt.bindString(8, type);
    }

    @Override
    public String getInsertSql() {
        return "insert into ZNOTIFICATIONDATA (ZSKU, ZMESSAGE, ZUSERID, ZVOYAGEID, ZSTARTTIME, ZENDTIME, ZACTIONDATA, ZTYPE)"
                + " values (?,?,?,?,?,?,?,?)";
    }
}
