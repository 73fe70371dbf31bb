package com.velbevik.poi;
import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * POI data holder.
 */
public class Poi extends org.mapsforge.a.a.a_2 {
	/**
	 * Maps a date to a flag; a date appears at most once.
	 */
	public final HashMap<Date, Boolean> dateFlags = new HashMap<>();


	public static final class DateFlag {
		final boolean flag;
		final Date    date;

		public DateFlag(boolean flag, Date date) {
			this.flag = flag;
			this.date = date;
		}
	}

	/**
	 * Default rating used until a value is read from the database.
	 */
	public float  rating = 1.0f;
	public String picture;
	public String categoryName;
	public double  duration;
	public String name;

	public String phone;

	public int numberOfVotes;
	public int categoryId;
	public boolean usedInTrip;

	public boolean active;
	public int poiId;
	public String description2;

	public boolean favorite2;

	public static ArrayList<Poi> listPois(Database database) {
		ArrayList<Poi> list = new ArrayList<>();

		// Picks LANGUAGEDEFAULT from the guide's default language, falling back to the default of
		// the 'app' guide. LANGUAGE is the user language when it is among the guide's languages,
		// otherwise that default.
		String sql = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( " + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + SqlFragments.subjectJoin("zsubject.zidmtrip") + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY");
		// Keeps active, non-hidden favorites (NULL ZHIDDEN counts as visible) that were not
		// manually deleted, are flagged for genius, and have no visit in the main trip.
		String str = "zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ( ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 ) OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  ))  AND ZVISIT.z_pk is null ";

		// On any failure the error is logged and the rows read so far are returned, so callers may
		// get an empty or partial list.
		try (Cursor cursor = database.query("zguide", sql , LocalizedColumn.POI_COLUMNS, str , new String[0], null)) {
			while (cursor != null && cursor.moveToNext()) {
				list.add(fromCursor2(cursor));
			}
		} catch (Throwable e) {
			AppUtils.logException(e, false);
		}
		return list;
	}

	/**
	 * Fills only id, position, duration, rating, category name and id, trip and favorite flags,
	 * and vote count; the other fields keep their defaults. Flags are true only when the column is
	 * exactly 1.
	 */
	private static Poi fromCursor2(Cursor cursor) {
		Poi poi = new Poi(Database.getInt(cursor, "_id"));
		poi.setLatitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE"));
		poi.setLongitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
		poi.duration = DbColumns.getDoubleColumn(cursor, "ZA_ZDURATION");
		// Replaces the 1.0 default with the stored rating.
		poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
		poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
		poi.usedInTrip = Database.getInt(cursor, "ZA_ZUSEDINTRIP") == 1;
		poi.favorite2 = Database.getInt(cursor, "ZA_ZFAVORITE") == 1;
		poi.numberOfVotes = Database.getInt(cursor, "ZA_ZNUMBEROFVOTES");
		poi.categoryId = Database.getInt(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
		return poi;
	}

	/**
	 * Same favorite and genius rules as listPois, but hidden POIs and POIs already in the main
	 * trip are not excluded.
	 */
	public static ArrayList<Poi> loadGeniusFavorites(Database database) {
		ArrayList<Poi> pois = new ArrayList<>();
		String sql = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( " + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +SqlFragments.categoryJoin("ZPOI.ZCATEGORY") +" LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF ";
		String str = "zguide.zisselected=1 " + " AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " + " AND ZPOI.ZISACTIVE=1 " + " AND ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 " + " OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  )) " + "AND ZPOI.zfavorite=1" + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)";
		try (Cursor cursor = database.query("zguide", sql, LocalizedColumn.POI_COLUMNS, str , new String[0], null)) {
			while (cursor != null && cursor.moveToNext()) {
				pois.add(fromCursor2(cursor));
			}
		} catch (Throwable th) {
			AppUtils.logException(th, false);
		}
		return pois;
	}

	/**
	 * Builds the category filter inline; for categories [4, 7] the group reads "
	 * ZCATEGORY.zidmtrip = 4 OR  ZCATEGORY.zidmtrip = 7". Bounds are inclusive, and Java prints a
	 * double with a decimal, so downlimit 10 becomes "ZA_ZNUMBEROFVOTES>= 10.0".
	 */
	public static ArrayList<Poi> loadPopularInRange(ArrayList<Integer> popularCategories, double downlimit, double uplimit, Database database) {
		Poi.class.getName();
		new Diagnostics();
		ArrayList<Poi> pois = new ArrayList<>();
		String strcat;
		String sql;
		String qrysql;
		Cursor cursor = null;
		try {
			strcat = " zguide.zisselected=1 " + " AND ZPOI.ZISACTIVE=1 "+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " AND ( ";
			for(int i : popularCategories) {
				strcat+= " ZCATEGORY.zidmtrip = " + i +" OR ";
			}
			// The trailing " OR " is cut only when at least one category was added; the closing
			// parenthesis is appended later in qrysql.
			if(popularCategories.size()>0) {
				strcat = strcat.substring(0, strcat.lastIndexOf(" OR "));
			}
			// The ZVISIT join looks up a visit in the main trip by mtrip id when positive, else by
			// share id when positive, else by local id. Combined with "ZVISIT.z_pk is null" in the
			// filter, only POIs not yet in the main trip remain.
			sql = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip " + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( " + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " ;
			// ZA_ZFAVORITE also accepts NULL because "<> 1" on NULL is not true in SQL, which
			// would drop POIs without a favorite value. Only POIs rated 3 or more with no visit in
			// the main trip pass.
			qrysql = strcat + ") AND ZVISIT.z_pk is null AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ZA_ZRATING >= 3" + " AND ZA_ZNUMBEROFVOTES>= "+ downlimit + " AND ZA_ZNUMBEROFVOTES <= "+ uplimit;
			cursor = database.query("zguide",sql, LocalizedColumn.POI_COLUMNS, qrysql , new String[0] , " ZPOI.ZRATING DESC");
			while (cursor != null && cursor.moveToNext()) {
				pois.add(fromCursor2(cursor));
			}
		} catch (Throwable th) {
			AppUtils.logException(th, false);
		} finally {
			// The cursor is closed here even when the query or reading fails.
			AppUtils.closeCursor(cursor);
		}
		return pois;
	}

	/**
	 * Unlike loadPopularInRange, both vote bounds are exclusive, and any POI with more than
	 * minnovote votes passes regardless of the range. Results are ordered by popularity rank, not
	 * rating.
	 */
	public static ArrayList<Poi> loadPopularOutsideRange(ArrayList<Integer> popularCategories, double downlimit, double uplimit, double minnovote, Database database) {
		ArrayList<Poi> pois = new ArrayList<>();
		String strcat;
		String sql;
		String qrysql;
		Cursor cursor = null;
		try {
			strcat = " zguide.zisselected=1 " + " AND ZPOI.ZISACTIVE=1 "+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " AND ( ";
			for(int i : popularCategories) {
				strcat+= " ZCATEGORY.zidmtrip = " + i +" OR ";
			}
			if(popularCategories.size()>0) {
				strcat = strcat.substring(0, strcat.lastIndexOf(" OR "));
			}
			sql = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip " + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( " + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY");
			qrysql = strcat + ") AND ZVISIT.z_pk is null AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ZA_ZRATING >= 3" + " AND ((ZA_ZNUMBEROFVOTES> "+ downlimit + " AND ZA_ZNUMBEROFVOTES < "+ uplimit + ") OR ZA_ZNUMBEROFVOTES > "+ minnovote +")";
			cursor = database.query("zguide", sql , LocalizedColumn.POI_COLUMNS, qrysql , new String[0] , " ZPOI.ZPOPULARITYRANK DESC");
			while (cursor != null && cursor.moveToNext()) {
				pois.add(fromCursor2(cursor));
			}
		} catch (Throwable th) {
			AppUtils.logException(th, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return pois;
	}

}
