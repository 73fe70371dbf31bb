package com.velbevik.dao.model;

import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * The user's own review of a POI of the voyage (ZUSERREVIEW row), written on the device and read
 * back by ReviewQueries for the POI (by share id, or by the POI's zidmtrip) in the main voyage.
 * Saving replaces the user's earlier review of the same POI and voyage.
 */
public class UserReview extends ContentNode {

    /** Z_PK of the POI. */
    public int id;
    public String name;
    public String text;
    public int rating;
    public long createdAt;
    public long updatedAt;
    public int user_id;
    public int poiIdShare;
    /** The voyage's zidmtrip; below 1 the main voyage is taken. */
    public int voyage_id;

    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindInt(1, rating);
        stmt.bindString(2, text);
        stmt.bindInt(3, user_id);
        stmt.bindInt(4, poiIdShare);
        stmt.bindInt(5, voyage_id);
        stmt.bindInt(6, id);
    }

    @Override
    public String getInsertSql() {
        String old = "(SELECT R.%s FROM ZUSERREVIEW R WHERE R.ZUSERID=?3 AND R.ZVOYAGEID=V.ID"
                + " AND R.ZPOIIDSHARE=?4 AND R.ZPOI IS P.ZIDMTRIP LIMIT 1)";
        return "insert or replace into ZUSERREVIEW (Z_PK, ZRATING, ZTEXT, ZUSERID, ZVOYAGEID, ZPOIIDSHARE, ZPOI, ZIDSHARE)"
                + " select " + String.format(old, "Z_PK") + ", ?1, ?2, ?3, V.ID, ?4, P.ZIDMTRIP, " + String.format(old, "ZIDSHARE")
                + " from (select case when cast(?5 as integer)>0 then cast(?5 as integer) else (SELECT ZIDMTRIP FROM ZVOYAGE WHERE ZISMAIN=1 LIMIT 1) end as ID) V"
                + " left join ZPOI P on P.Z_PK=?6";
    }
}
