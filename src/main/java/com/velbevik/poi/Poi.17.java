package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.LocationUtils;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {

    public final HashMap<Date, Boolean> dateFlags = new HashMap<>();

    public int mtripId;
    public int cityAreaId;
    public int subjectId;
    public String name;
    public String description2;
    public String comments;
    public String picture;
    public int pictureId;
    /**
     * Default used until a loader overwrites it from ZA_ZRATING.
     */
    public float rating = 1;
    public int priceRange;
    public int durationMinutes;
    public boolean isHidden;
    public boolean hasReview;
    public boolean active;
    public boolean favorite;

    public String symbol;
    public String type;

    // details of the visit this POI belongs to
    public String startTime;
    public String reservationCode;
    public String roomType;

    public int categoryId;

    public boolean usedInTrip;
    public boolean favorite2;

    /**
     * Only loadCurrentPoi assigns this; other loaders keep the default.
     */
    public boolean showRating = true;

    public int mainColor;

    public int sortOrder2;
    public Date updateDate;
    public int cityId2;
    public String municipality;
    public String brand;
    public int poiId;
    public String categoryName;

    public int creatorId;
    public String yelpUrl;

    /**
     * loadAccommodation stores the ZVISIT primary key here.
     */
    public int rowStart;

    /**
     * Loads the accommodation POI of one trip day, joined with its visit details. Returns null
     * when there is no matching row, when the cursor is null, or on any error, which is logged
     * rather than thrown.
     */
    public static Poi loadAccommodation(int dayNumber, int tripId, boolean isCurrentTrip, Database database) {
        Cursor cursor;
        Poi poi;
        // With isCurrentTrip the trip is picked by ztrip.zismain=1 and the day by
        // ZCURRENTDAYNUMBER, so tripId and dayNumber are ignored and a negative tripId is allowed.
        // Otherwise a negative tripId returns null before any query runs.
        if(tripId < 0 && !isCurrentTrip) {
            return null;
        }

        try {
            // The POI is matched by the first id the visit carries: ZVISIT.ZPOI when it is
            // positive, else zpoiidshare when positive, else zpoiidlocal. Text uses the user
            // language when it belongs to the guide's language configuration; otherwise it uses
            // the guide's default language, or the default of the 'app' guide.
            cursor = database.query("ztrip", new StringBuilder().append(" LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ")
                    .append("LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=ZVISIT.ZPERIODTYPE ").
                            append(" LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ").
                            append(" left join zcity city on city.zidmtrip=zpoi.zcity ").
                            append(" left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ").
                            append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ").
                            append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ").
                            append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ").
                            append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ").
                            append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ").
                            append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ").
                            append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ").
                            append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ").
                            append(SqlFragments.categoryJoin("ZPOI.ZCATEGORY")).
                            append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")).
                            toString(), LocalizedColumn.poiColumns
                    , new StringBuilder().append(isCurrentTrip ? " ztrip.zismain=1 " : "ztrip.z_pk=" + tripId).append(" AND zperiodtype.ZISACCOMMODATION=1 AND ZVISIT.zdaynumber="+(isCurrentTrip?"ztrip.ZCURRENTDAYNUMBER":String.valueOf(dayNumber))).toString(),
                    new String[0], "ZVISIT.zdaynumber LIMIT 1");
            if(cursor == null) {
                return null;
            }

            try {
                if (cursor.moveToNext()) {
                    poi = new Poi(Database.getInt(cursor, "_id"));
                    poi.setLatitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE"));
                    poi.setLongitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
                    poi.name = Database.getString(cursor, "ZA_ZNAME");
                    poi.categoryId = Database.getInt(cursor, "ZCATEGORY_ZNAME");
                    poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
                    poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
                    poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
                    poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
                    poi.symbol = Database.getString(cursor, "ZSYMBOL");
                    poi.type = Database.getString(cursor, "ZTYPE");
                    poi.municipality = Database.getString(cursor, "ZA_ZMUNICIPALITY");

                    // Visit details
                    poi.startTime = Database.getString(cursor, "ZVISIT_ZSTART_TIME");
                    poi.comments = Database.getString(cursor, "ZVISIT_ZCOMMENTS");
                    poi.reservationCode = Database.getString(cursor, "ZVISIT_ZRESERVATION_CODE");
                    poi.roomType = Database.getString(cursor, "ZVISIT_ZTYPE_OF_ROOM");
                    poi.pictureId = Database.getInt(cursor, "ZA_ZPICTURE_IDMTRIP");
                    poi.yelpUrl = Database.getString(cursor, "ZA_HAS_YELP");
                    // The visit row's key, distinct from the POI's own _id.
                    poi.rowStart = Database.getInt(cursor, "ZVISIT_Z_PK");
                    poi.creatorId = Database.getInt(cursor, "ZVISIT_ZCREATORID");
                } else {
                    poi = null;
                }
            } catch (Throwable readError) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                }

                throw readError;
            }

            // Only reached on success; the error path has already closed the cursor.
            cursor.close();
            return poi;
        }catch(Throwable ex){
            AppUtils.logException(ex, false);
            return null;
        }
    }

    /**
     * Loads the accommodation POI for the current day of the main, non-template trip, in the
     * selected guide's language. Returns null on no row, null cursor or error.
     */
    public static Poi loadCurrentPoi(Database database){
        Cursor cursor = null;
        Poi poi;

        try {
            // Column name handed to subjectConfJoin as the subject id to join on.
            final String PLACEHOLDER = "zsubject.zidmtrip";
            // The Yelp subquery reads ZGUIDE from the outer query, so it depends on the join to
            // the selected guide below.
            StringBuilder sql = (new StringBuilder()).append(" SELECT ").append(" ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ").append(",ZPOI.Z_PK AS _id").append(",ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ").append(",ZPOI.ZRATING AS ZA_ZRATING ").append(", ").append(LocalizedColumn.localized("POITRANSLATION.ZNAME", "ZPOI.zname")).append(" AS ZA_ZNAME ").append(',').append(SqlFragments.pictureColumn()).append(" AS ZA_ZPICTURE").append(",ZPOI.ZLATITUDE AS ZA_ZLATITUDE").append(",ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE").append(",  ") //
            .append(" ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP").append(",ZPOI.ZSUBJECT AS ZA_ZSUBJECT").append(",ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP") //
            .append(",ZSUBJECT.ZSYMBOL AS ZSYMBOL").append(",ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR ").append(",(select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF ").append(" WHERE  ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND ( ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ").append(" FROM ztrip ").append(" left join zguide on zguide.zisselected=1 ").append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ").append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ").append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1").append("  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==").append("1 ").append(" then LANGUAGE.ZUSERLANGUAGE =").append("1").append("  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ").append(" left join zcity city on city.zguide=zguide.zidmtrip ").append(" LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ").append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZVISIT.zperiodtype ").append(" LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk ").append("   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ").
                            append(" and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end ").append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ").append(SqlFragments.subjectConfJoin(PLACEHOLDER)).append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")).append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ").append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ").append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ").append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ");
            // Requiring ZSUBJECTCONFITEM to match the guide's configuration here drops rows whose
            // subject has no configuration item, even though the join is a left join.
            sql.append(" WHERE ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1 AND zperiodtype.ZISACCOMMODATION=1 AND ZVISIT.zdaynumber= ztrip.ZCURRENTDAYNUMBER ORDER BY ZVISIT.zdaynumber LIMIT 1 ");

            cursor = database.rawQuery(sql.toString(), (String[]) null);
            if(cursor == null) return null;

            try {
                if (cursor.moveToNext()) {
                    poi = new Poi(Database.getInt(cursor, "_id"));
                    poi.setLatitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE"));
                    poi.setLongitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
                    poi.name = Database.getString(cursor, "ZA_ZNAME");
                    poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
                    poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
                    poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
                    poi.mainColor = AppUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
                    poi.symbol = Database.getString(cursor, "ZSYMBOL");
                    poi.yelpUrl = Database.getString(cursor, "ZA_HAS_YELP");
                    // True only when the column holds exactly 1; a null or absent value turns the
                    // default true into false.
                    poi.showRating = Database.getInt(cursor, "ZSHOW_RATING") == 1;
                } else {
                    poi = null;
                }
            } catch (Throwable readError) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                }

                throw readError;
            }

            cursor.close();
            return poi;
        }catch (Throwable e){
            AppUtils.logException(e,false);
        }

        return null;
    }

    /**
     * Builds a POI from one row of a list cursor. Optional columns fall back to null, 0 or -1.
     * 'from' must not be null, because Calendar.setTime dereferences it.
     */
    public static Poi fromCursor(double days, final Date from, final Date to, boolean isTripOrTimeline, Cursor cursor, Database db) {
        boolean flag;
        String picture = null;
        boolean usedInCurrentPeriod = false;
        int id = Database.getInt(cursor, "_id");
        // The picture column is optional; when it is absent, picture stays null.
        int columnIndex = cursor.getColumnIndex("ZA_ZPICTURE");
        if(columnIndex >= 0) {
            picture = cursor.getString(columnIndex);
        }

        // The variable holds the column index first and then the value; it is 0 when the column is
        // absent.
        int price = cursor.getColumnIndex("ZA_ZPRICERANGE");
        if(price >= 0) {
            price = cursor.getInt(price);
        }
        else {
            price = 0;
        }

        Poi poi = new Poi(id);
        poi.name = Database.getString(cursor, "ZA_ZNAME");
        poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
        poi.picture = picture;
        poi.priceRange = price;
        poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
        poi.yelpUrl = Database.getString(cursor, "ZA_HAS_YELP");
        poi.brand =  Database.getString(cursor, "ZCITYAREA_ZNAME");
        poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
        poi.symbol = Database.getString(cursor, "ZSYMBOL");
        poi.municipality = Database.getString(cursor, "ZA_ZMUNICIPALITY");
        poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
        if(Database.getInt(cursor, "ZA_ZUSEDINTRIP") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.usedInTrip = flag;
        if(Database.getInt(cursor, "ZA_ZFAVORITE") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.favorite2 = flag;
        if(Database.getInt(cursor, "ZPOIVISIT_ZVISITED") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.isHidden = flag;
        poi.sortOrder2 = Database.getInt(cursor, "ZPOIVISIT_ZTRIP");
        poi.type = Database.getString(cursor, "ZTYPE");
        if(Database.getInt(cursor, "ZSHOW_PICTURE") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.active = flag;
        poi.pictureId = Database.getInt(cursor, "ZA_ZPICTURE_IDMTRIP");
        if(Database.getInt(cursor, "ZA_ZFEATURED") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.favorite = flag;
        columnIndex = cursor.getColumnIndex("ZA_ZDISTANCE");
        // -1 stands for "no distance column" and is passed on to setDistances unchanged.
        double distance = -1;
        if(columnIndex != -1) {
            distance = LocationUtils.convertDistance(cursor.getDouble(columnIndex));
        }

        poi.setDistances(db.context, distance, isTripOrTimeline);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        if(Database.getInt(cursor, "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") == 1) {
            usedInCurrentPeriod = true;
        }

        // Holds 1 or 0 from ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD.
        poi.durationMinutes = usedInCurrentPeriod ? 1 : 0;
        poi.creatorId = Database.getInt(cursor, "ZVISIT_ZCREATORID");
        poi.mainColor = AppUtils.parseColor(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
        // walk day by day from 'from' and keep the first date that findOpening matches
        int day = 0;
        // Runs ceil(days) times, starting with 'from' itself. For example, days = 2.5 checks from,
        // from+1 and from+2. When days <= 0 or no date matches, updateDate stays null.
        for(; ((double)day) < days; ++day) {
            Date date = calendar.getTime();
            DateFlag dateFlag = poi.findOpening(date, to, db);
            if(dateFlag != null && dateFlag.flag) {
                poi.updateDate = date;
                break;
            }

            // Field 5 is Calendar.DATE, so this advances one calendar day and rolls over month and
            // year ends.
            calendar.add(5, 1);
        }


        return poi;
    }

    /**
     * Pairs a flag with a date; fromCursor reads only the flag.
     */
    public static final class DateFlag {
        final boolean flag;

        final Date date;


        public DateFlag(boolean flag1, Date date1) {
            flag = flag1;
            date = date1;

        }
    }
}
