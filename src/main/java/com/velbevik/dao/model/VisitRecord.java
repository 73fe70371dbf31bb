package com.velbevik.dao.model;

import com.velbevik.dao.model.base.ContentNode;
import com.velbevik.dao.writer.ParamBinder;
import com.velbevik.database.ContentLoader;

/**
 * One visit of a trip day (ZVISIT row): the POI planned in a period of a day, with the booking
 * details of a visit sent by the server. The POI is given by its local pk (poiPk > 0), whose
 * zidmtrip, share id and local id the row then takes, or else by its mtrip and share ids.
 */
public class VisitRecord extends ContentNode {

    public int dayNumber;
    public int periodType;
    public int orderInPeriod;
    /** Z_PK of the POI; 0 or below when the POI is given by its other ids. */
    public int poiPk;
    public int poiMtripId;
    public int poiShareId;
    public String poiLocalId;
    /** Z_PK of the trip. */
    public int tripId;
    public long createdAt;
    public long updatedAt;
    public int creatorId;
    public String reservationCode;
    public String typeOfRoom;
    public String comments;
    public String startTime;
    public int visitDuration;
    public boolean optional;
    public String bookingUrl;
    public String reminder;

    @Override
    public void bindValues(ParamBinder stmt, int parentId, ContentLoader contentLoader) throws Exception {
        stmt.bindInt(1, poiPk);
        stmt.bindInt(2, poiMtripId);
        stmt.bindInt(3, poiShareId);
        stmt.bindString(4, poiLocalId);
        stmt.bindInt(5, dayNumber);
        stmt.bindInt(6, periodType);
        stmt.bindInt(7, orderInPeriod);
        stmt.bindInt(8, tripId);
        stmt.bindLong(9, createdAt);
        stmt.bindLong(10, updatedAt);
        stmt.bindInt(11, creatorId);
        stmt.bindString(12, reservationCode);
        stmt.bindString(13, typeOfRoom);
        stmt.bindString(14, comments);
        stmt.bindString(15, startTime);
        stmt.bindInt(16, visitDuration);
        stmt.bindInt(17, optional ? 1 : 0);
        stmt.bindString(18, bookingUrl);
        stmt.bindString(19, reminder);
    }

    @Override
    public String getInsertSql() {
        // BatchWriter binds ints as text, so ?1+0 makes the pk a number before it is compared with 0.
        String poi = "(select %s from ZPOI where Z_PK=?1)";
        return "insert into ZVISIT (ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZDAYNUMBER, ZPERIODTYPE, ZORDERINPERIOD, ZTRIP,"
                + " ZCREATEDAT, ZUPDATEDAT, ZCREATORID, ZRESERVATION_CODE, ZTYPE_OF_ROOM, ZCOMMENTS, ZSTART_TIME,"
                + " ZVISIT_DURATION, ZISOPTIONEL, ZBOOKING_URL, ZREMINDER)"
                + " select case when ?1+0>0 then " + String.format(poi, "ZIDMTRIP") + " else ?2 end,"
                + " case when ?1+0>0 then " + String.format(poi, "ZIDSHARE") + " else ?3 end,"
                + " case when ?1+0>0 then " + String.format(poi, "ZIDLOCAL") + " else ?4 end,"
                + " ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19";
    }
}
