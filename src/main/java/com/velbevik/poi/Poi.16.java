package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {

   public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();
   /**
    * Defaults to 1 until a row is loaded.
    */
   public float rating = 1F;
   public int cityId;
   public String name;
   public int subjectId;
   public int mainColor;
   public String symbol;
   public String phone;
   public int poiId;
   public boolean active;
   public int pictureId;
   public boolean hasReview;
   public int second;

   public static final class DateFlag {
      final boolean flag;
      final Date date;

      public DateFlag(boolean flag, Date date) {
         this.flag = flag;
         this.date = date;
      }
   }

   public static Poi findWithDetails(int poiId, Database database) {
      // Negative ids return null without a query, while 0 is still queried.
      if (poiId < 0) {
         return null;
      } else
         try {
            Cursor cursor = null;
            try {
               // Every '#' in this SQL is replaced with the idAlias fragment for ZPOI.ZIDMTRIP, so
               // no other '#' may appear in the join text.
               String joinCondition = " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end # left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
               joinCondition = joinCondition.replace(
                  "#", SqlFragments.idAlias("ZPOI.ZIDMTRIP"));
               // Results are read by column index, so the projection order must not change. Index
               // 3 is read by its alias instead. Index 4 is the localized column, which becomes
               // the name in place of ZPOI.zname at 6.
               cursor = database.query(
                  "ZPOI",
                  joinCondition,
                  new String[] {
                     "ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude",
                     " ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP", LocalizedColumn.defaultColumn(),
                     "ZPOI.zrating", "ZPOI.zname", "ZCATEGORY.ZIDMTRIP",
                     "ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "ZSubject.ZCOLOR",
                     "zsubject.ZSYMBOL"
                  }, " ZPOI.z_pk=" + poiId + " LIMIT 1", new String[0], (String) null);
               if (cursor != null && cursor.moveToFirst()) {
                  Poi poi = new Poi(cursor.getInt(0));
                  poi.setLatitude(cursor.getDouble(1));
                  poi.setLongitude(cursor.getDouble(2));
                  poi.name = cursor.getString(4);
                  poi.rating = cursor.getFloat(5);
                  poi.subjectId = Database.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
                  // 0 is passed as the fallback color.
                  poi.mainColor = AppUtils.parseColorOrDefault(
                     cursor.getString(9), 0);
                  poi.symbol = cursor.getString(10);
                  return poi;
               }
            } finally {
               if (cursor != null)
                  cursor.close();
            }
         } catch (Throwable e) {
            // Any failure is logged and yields null, which callers cannot tell apart from a
            // missing row.
            AppUtils.logError(e, false);
         }
      return null;
   }

   public static Poi loadLocation(int poiId, Database database) {
      if (poiId < 0) {
         return null;
      } else
         try {
            Cursor cursor = null;
            String selection = " ZPOI.z_pk=" + poiId + " LIMIT 1";
            try {
               cursor = database.query(
                  "ZPOI", null, new String[] {
                     "ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude"
                  }, selection, new String[0], (String) null);
               if (cursor != null && cursor.moveToFirst()) {
                  Poi poi = new Poi(cursor.getInt(0));
                  poi.setLatitude(cursor.getDouble(1));
                  poi.setLongitude(cursor.getDouble(2));
                  return poi;
               }
            } finally {
               if (cursor != null)
                  cursor.close();
            }
         } catch (Throwable e) {
            AppUtils.logError(e, false);
         }
      return null;
   }

   public static boolean refreshUsedInTrip(int poiId, boolean extra, Database database) {
      Cursor cursor = null;
      try {
         ContentValues values = new ContentValues();
         // A ZVISIT row matches this POI through the first identifier that is set. ZPOI > 0 is
         // compared with zidmtrip, then zpoiidshare > 0 with zidshare, and otherwise zpoiidlocal
         // with zidlocal.
         String condition = " case WHEN #.ZPOI>0  then (select zidmtrip from zpoi where z_pk= "
            + poiId
            + ") = #.ZPOI  ELSE  case WHEN #.zpoiidshare>0  then (select zidshare from zpoi where z_pk= "
            + poiId
            + ") = #.zpoiidshare  ELSE (select zidlocal from zpoi where z_pk= "
            + poiId + ") = #" + ".zpoiidlocal  END  END ";
         condition = condition.replace("#", "ZVISIT");
         // The count aggregate always yields a single row holding 0 or 1.
         cursor = database.rawQuery(
            " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM ZVISIT WHERE "
               + condition + " LIMIT 1 ", (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            values.put("ZUSEDINTRIP", cursor.getInt(0));
            if (extra) {
               // When extra is set, the POI is also flagged as manually deleted from the trip.
               values.put("ZMANUALLYDELETEDFROMTRIP", "1");
            }
            // Returns true only if the z_pk row exists and was updated.
            return database.update("ZPOI",
               "z_pk=".concat(String.valueOf(poiId)), values) > 0;
         }
      } catch (Throwable e) {
         AppUtils.logError(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return false;
   }

   public static boolean refreshUsedInTripByMtripId(int poiId, Database database) {
      Cursor cursor = null;
      try {
         ContentValues values = new ContentValues();
         // Here poiId is a zidmtrip and is compared directly with ZVISIT.ZPOI. The share and local
         // ids are looked up by zidmtrip.
         String condition = " case WHEN #.ZPOI>0  then   "
            + poiId
            + "  = #.ZPOI  ELSE  case WHEN #.zpoiidshare>0  then (select zidshare from zpoi where zidmtrip= "
            + poiId
            + ") = #.zpoiidshare  ELSE (select zidlocal from zpoi where zidmtrip= "
            + poiId + ") = #.zpoiidlocal" + "  END  END ";
         condition = condition.replace("#", "ZVISIT");
         cursor = database.rawQuery(
            " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM ZVISIT "
               + " WHERE " + condition + " LIMIT 1 ", (String[]) null);
         if (cursor != null && cursor.moveToFirst()) {
            values.put("ZUSEDINTRIP", cursor.getInt(0));
            // Every ZPOI row carrying this zidmtrip receives the same flag.
            return database.update("ZPOI",
               "zidmtrip=".concat(String.valueOf(poiId)), values) > 0;
         }
      } catch (Throwable e) {
         AppUtils.logError(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return false;
   }

   public static boolean recalculateDays(int poiId, int startDay, int endDay, Database database) {
      // Non-positive days or a negative id clear the trip cache and return false without touching
      // any visits.
      if (endDay <= 0 || startDay <= 0 || poiId < 0) {
         Trip.clearCache();
         return false;
      } else {
         // When the range spans more than one day, the end day is excluded. For example, 2..5
         // covers days 2, 3 and 4. A span of exactly one, such as 2..3, still covers both days.
         if (endDay - startDay > 1) {
            endDay -= 1;
         }

         try {
            Trip trip = Trip.getMain(database);
            int tripId = trip.primaryKey;
            int tripType = PeriodTypeQueries.getAccommodationPeriodType(database);
            boolean success = true;

            // This check runs after the end day is adjusted. The finally block still clears the
            // trip cache on this early return.
            if (endDay - startDay > trip.getDays()) {
               return false;
            }

            if (startDay == endDay) {
               recalculateDay(startDay, tripType, tripId, database);
               return TripVisits.addVisitAfterLast(poiId, startDay, tripType, tripId, null, database);
            }

            // The loop runs the index from startDay-1 and adds one back, so it covers startDay
            // through endDay inclusive.
            for (int day = startDay - 1; day <= endDay - 1; ++day) {
               recalculateDay(day + 1, tripType, tripId, database);
               // The non-short-circuit &= keeps processing the remaining days after a failure; the
               // result is false if any day failed.
               success &= TripVisits.addVisitAfterLast(poiId, day + 1, tripType, tripId, null, database);
            }
            return success;
         } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
         } finally {
            Trip.clearCache();
         }
      }
   }

   private static boolean recalculateDay(int day, int accommodationPeriodType, int tripId, Database database) {
      boolean hasVisit = TripVisits.hasVisitOnDay(day, accommodationPeriodType, tripId, database);
      Trip.touchActiveTrips(database);
      return hasVisit;
   }

   public static boolean computeVisitState(int poiId, Database database) {
      try {
         Trip trip = Trip.getMain(database);
         int tripId = trip.primaryKey;
         int tripType = PeriodTypeQueries.getAccommodationPeriodType(database);
         // The trip's full day count serves as the last day to check.
         int endDay = (int)trip.getDays();
         hasVisitsInPeriod(endDay, tripType, tripId, database);
         boolean visited = false;
         // The visit lookup runs only for a positive id and a positive period type; otherwise the
         // result is false.
         if (poiId > 0 && tripType > 0) {
            visited = TripVisits.visitExists(poiId, endDay, tripType, tripId, database);
         }
         return visited;
      } catch (Throwable e) {
         AppUtils.logError(e, false);
         return false;
      } finally {
         Trip.clearCache();
      }
   }

   private static boolean hasVisitsInPeriod(int endDay, int accommodationPeriodType, int tripId, Database database) {
      // A non-positive endDay returns false without querying.
      if (endDay > 0) {
         try {
            // Covers days 1 through endDay inclusive, limited to visits matching the current
            // user's creator filter.
            String whereClause = " zperiodType=" + accommodationPeriodType + " AND ( zdaynumber between 1 and " + endDay + ")  AND ztrip=" + tripId + " AND " + TripVisits.getCreatorFilter(AppPreferences.getUserId(database.context));
            return database.exists("zvisit", whereClause, (String[])null);
         } catch (Throwable e) {
            AppUtils.logError(e, false);
         }
      }
      return false;
   }

   public static boolean hasFavoritePois(Database database) {
      try {
         Cursor cursor = null;
         try {
            // The query lists favorite, active POIs of the selected guide that are not hidden (a
            // null counts as 0) and not manually deleted (0 or null). The subject or its category
            // must also be flagged for genius. LIMIT 1 makes this an existence test.
            String str = " SELECT ZPOI.Z_PK AS _id,ZPOI.ZFAVORITE AS ZA_ZFAVORITE,ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE,ZPOI.ZRATING AS ZA_ZRATING,ZPOI.ZDURATION AS ZA_ZDURATION, CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( " + LocalizedColumn.select("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END AS ZCATEGORY_ZNAME,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP,ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY # WHERE  zguide.zisselected=1 AND ZPOI.zfavorite=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND (ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 OR ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ) LIMIT 1 ";
            // Every '#' is replaced with the categoryAlias fragment, so the SQL must contain no
            // other '#'.
            str = str.replace("#", SqlFragments.categoryAlias("ZPOI" + "." + "ZCATEGORY"));
            cursor = database.rawQuery(str, (String[])null);
            if (cursor != null && cursor.getCount() > 0) {
               return true;
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         return false;
      } catch (Throwable e) {
         AppUtils.logError(e, false);
      }
      return false;
   }

   public static int getTripPoiId(int poiId, Database database) {
      try {
         Cursor cursor = null;
         try {
            // The id is bound as a parameter. The result is 0 when the row is missing or the query
            // fails.
            cursor = database.query("ZPOI", new String[] { "ZPOI.zidmtrip" }, " ZPOI.z_pk=?", new String[] { String.valueOf(poiId) });
            if (cursor != null && cursor.moveToFirst()) {
               return cursor.getInt(0);
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      } catch (Throwable e) {
         AppUtils.logError(e, false);
      }
      return 0;
   }

   public static Poi findDefaultPoi(Database database) {
      return findPoi(-1, -1, true, database);
   }
}
