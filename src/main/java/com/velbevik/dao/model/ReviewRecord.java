package com.velbevik.dao.model;

import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * A review written on the device (ZREVIEW row with no ZIDMTRIP until the server has it), sent
 * later by the suggestion upload.
 */
public class ReviewRecord extends ContentNode {

    /** zidmtrip of the POI (ZREVIEW.ZPOI). */
    public int poiId;
    public String poiName;
    public String text;
    /** The author's name as shown with the review. */
    public String name;
    public String userName;
    public long createdAt;
    public float rating;

    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindInt(1, poiId);
        stmt.bindString(2, text);
        stmt.bindString(3, name);
        stmt.bindLong(4, createdAt);
        stmt.bindDouble(5, rating);
    }

    @Override
    public String getInsertSql() {
        return "insert into ZREVIEW (ZPOI, ZTEXT, ZNAME, ZCREATEDAT, ZUPDATEDAT, ZRATING) select ?1, ?2, ?3, ?4, ?4, ?5";
    }
}
