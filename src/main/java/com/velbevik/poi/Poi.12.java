package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumns;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {
    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();
    public float rating = 1f;
    public int numberOfVotes;
    public int priceRange;
    public int mtripId;
    public int bookingId;
    public int shareId;
    public int poiId;
    public String name;
    public int subjectId;
    public int mainColor;
    public String symbol;
    public String comments;
    public String reservationCode;
    public String roomType;
    public String phone;
    public String address2;
    public String picture;
    public String categoryName;
    public boolean usedInTrip;
    public String description;
    public String street;
    public String houseNumber;
    public double duration;
    public int categoryId;
    public String localId;
    public String type;
    public boolean active;
    public String description2;
    public String yelpUrl;
    public int cityId2;
    public static final class DateFlag {
        final Date date;
        final boolean flag;

        public DateFlag(boolean flag, Date date) {
            this.flag = flag;
            this.date = date;
        }
    }

    public static ArrayList<Poi> findByCategories(
            ArrayList<Integer> categoryList, Database database) {
        ArrayList<Poi> listItem = new ArrayList<>();
        Cursor c = null;
        try {
            // Every fragment appended to filter ends in " AND ", so the WHERE clause can be
            // continued directly after it.
            String filter = " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ";
            String cat = "";
            for (int categoryId : categoryList) {
                // Category ids are ints, so concatenating them cannot break the SQL; each is
                // followed by " OR ", and the trailing one is cut off below.
                cat = cat + "ZCATEGORY.zidmtrip =" + (categoryId) + " OR ";
            }

            // This guard is required. With an empty list, cat is "" and lastIndexOf returns -1, so
            // substring would throw. An empty list applies no category restriction at all.
            if (categoryList.size() > 0) {
                filter += " ( " + cat.substring(0, cat.lastIndexOf(" OR ")) + " ) AND ";
            }
            // The ZVISIT join matches on the first usable id: mtrip id if > 0, else share id if >
            // 0, else local id. "ZVISIT.z_pk is null" then keeps only places with no visit in the
            // main trip. Rows must also be active, not hidden, not favorite, not manually deleted,
            // and rated at least 3, sorted by popularity rank with the highest first.
            c = database.query("zguide",
                    " left join zcity city on city.zguide=zguide.zidmtrip " +
                        " left join zpoi on zpoi.zcity=city.zidmtrip " +
                        " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                        " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                        SqlFragments.categoryJoin("ZPOI.ZCATEGORY") +
                        " left join ztrip on ztrip.zismain=1 " +
                        " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
                        " and case when ZPOI.zidmtrip>0 " +
                        " then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                        " else case when ZPOI.zidshare>0 " +
                        " then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                        " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
                    LocalizedColumns.POI_COLUMNS,
                    filter + " ZVISIT.z_pk is null  AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) " +
                            " AND (ZPOI.zmanuallydeletedfromtrip=0 " +
                            " OR ZPOI.zmanuallydeletedfromtrip is Null) " +
                    " AND ZA_ZRATING >= 3",
                    new String[]{},
                    " ZPOI.ZPOPULARITYRANK DESC");
            // A null cursor yields an empty list instead of a failure.
            while (c != null && c.moveToNext()) {
                Poi poi = fromQueryCursor(c);
                listItem.add(poi);
            }
        } catch (Throwable ex) {
            // The error is only logged. The caller gets every row read before it, so the result is
            // never null.
            com.velbevik.tools.AppUtils.logError(ex,false);
        } finally {
            AppUtils.closeQuietly(c);
        }
        return listItem;
    }

    public static Poi fromCursor(Cursor cursor) {
        int poiId = Database.getInt(cursor, "_id");
        Poi poi = new Poi(poiId);
        poi.setLatitude(DbColumns.getDouble(cursor, "ZA_ZLATITUDE"));
        poi.setLongitude(DbColumns.getDouble(cursor, "ZA_ZLONGITUDE"));
        poi.duration = DbColumns.getDouble(cursor, "ZA_ZDURATION");
        poi.rating = DbColumns.getFloat(cursor, "ZA_ZRATING");
        poi.name = Database.getString(cursor, "ZA_ZNAME");
        poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
        poi.categoryId = Database.getInt(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
        poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                poi.mainColor = AppUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
        poi.symbol = Database.getString(cursor, "ZSYMBOL");
        poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
        poi.usedInTrip = Database.getInt(cursor, "ZA_ZUSEDINTRIP") == 1;
        poi.numberOfVotes = Database.getInt(cursor, "ZA_ZNUMBEROFVOTES");
        poi.priceRange = Database.getInt(cursor, "ZA_ZPRICERANGE");
        poi.yelpUrl = Database.getString(cursor, "ZA_HAS_YELP");
        poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
        poi.shareId = Database.getInt(cursor, "ZA_ZIDSHARE");
        poi.localId = Database.getString(cursor, "ZA_ZIDLOCAL");
        // This call must stay after mtripId, shareId and localId are set, because it picks the
        // description column from them.
        poi.loadDescription(cursor);
        return poi;
    }
    private void loadDescription(Cursor cursor) {
        // A booking takes its hotel description and nothing else. Otherwise an activity's visit
        // comment comes first. If that is missing or empty, the text follows the same id
        // precedence as the visit join: mtrip, then share, then local.
        if (bookingId > 0) {
            description = Database.getString(cursor, "DESCRIPTION_HOTEL");
        } else {
            if ("activity".equalsIgnoreCase(type)) {
                description = Database.getString(cursor, "visit_comment");
            }
            if (StringUtils.isEmpty(description)) {
                if (mtripId > 0) {
                    description = Database.getString(cursor, "ZDESCRIPTION_POI_ZTEXTHTML");
                } else if (shareId > 0) {
                    description = Database.getString(cursor, "ZDESCRIPTION_POISHARE_ZTEXTHTML");
                } else if (!StringUtils.isEmpty(localId)) {
                    description = Database.getString(cursor, "ZDESCRIPTION_POILOCAL_ZTEXTHTML");
                }
            }
        }
    }

    public  static Poi findVisit(int poiId, boolean getFirst, Database database) {
        // Only negative ids are rejected. An id of 0 still runs the query.
        if (poiId < 0) {
            return null;
        }
        Poi poi = null;
        Cursor cursor = null;
        try {
            // With getFirst, ZVISIT rows are ordered by day number and only one row is kept. A
            // place with no visit still returns one row, with null visit columns. Without
            // getFirst, the day-number test is in the WHERE clause, so a place with no visit on
            // the trip's current day returns no row.
            String sql = "SELECT "
                    + "ZVISIT.zreservation_code" + " as ZVISIT_ZRESERVATION_CODE"
                    + ",ZVISIT.ztype_of_room" + " as ZVISIT_ZTYPE_OF_ROOM"
                    + ",ZVISIT.ZCOMMENTS" + " as ZVISIT_ZCOMMENTS"
                    + ", ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER "
                    + ", ZPOI.ZLATITUDE AS ZA_ZLATITUDE "
                    + ", ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE "
                    + ", ZPOI.ZPHONE AS ZA_ZPHONE "
                    + ", ZPOI.ZSTREET AS ZA_ZSTREET "
                    + ", " + LocalizedColumns.selectColumns()
                    + " , ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP"
                    + " , ZPOI.ZIDSHARE AS ZA_ZIDSHARE "
                    + "FROM ZPOI "
                    + "left join ztrip on ztrip.zismain=1 "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                    + " and case when ZPOI.zidmtrip>0 "
                    + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                    + " else case when ZPOI.zidshare>0 "
                    + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                    + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    + SqlFragments.poiJoin("Zpoi.zidmtrip")
                    + " WHERE ZPOI.z_pk=" + poiId
                    + (getFirst ? " order by ZVISIT.ZDAYNUMBER asc LIMIT 1"
                    : " AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER ");
            cursor = database.rawQuery(sql,
                    (String[]) null);
            if (cursor == null) {
                return null;
            }
            // Only the first row is used. If there are no rows, poi stays null.
            while (cursor.moveToNext()) {// a place may have several visits, take the first
                poi = new Poi(poiId);
                poi.reservationCode = DbColumns.getString(cursor, "ZVISIT_ZRESERVATION_CODE");
                poi.roomType = DbColumns.getString(cursor, "ZVISIT_ZTYPE_OF_ROOM");
                poi.comments = DbColumns.getString(cursor, "ZVISIT_ZCOMMENTS");
                poi.houseNumber = DbColumns.getString(cursor, "ZA_ZHOUSE_NUMBER");
                poi.street = StringUtils.clean(cursor.getString(cursor.getColumnIndex("ZA_ZSTREET")));
                poi.name = StringUtils.clean(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
                poi.phone = StringUtils.clean(cursor.getString(cursor.getColumnIndex("ZA_ZPHONE")));
                // The house number is prefixed only when both parts are present, e.g. "12" and
                // "Main St" give "12 Main St". Otherwise address2 is just the street, which may
                // itself be empty.
                if (StringUtils.isEmpty(poi.houseNumber) || StringUtils.isEmpty(poi.street)) {
                    poi.address2 = poi.street;
                } else {
                    poi.address2 = poi.houseNumber + " " + poi.street;
                }
                double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                double lon = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
                poi.setLatitude(lat);
                poi.setLongitude(lon);
                poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
                poi.shareId = Database.getInt(cursor, "ZA_ZIDSHARE");
                break;
            }
            cursor.close();
        } catch (Throwable ex) {
            // Closing here keeps the cursor from leaking after a failure. A close error is
            // attached to the original exception rather than replacing it.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    ex.addSuppressed(closeError);
                }
            }
            com.velbevik.tools.AppUtils.logError(ex,false);
            // A failure returns null, the same result as a place with no matching row.
            return null;
        }
        return poi;
    }
}
