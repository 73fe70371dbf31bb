package com.velbevik.poi;

import android.database.Cursor;
import android.graphics.Color;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {

	/**
	 * Pairs a flag with a date; both are fixed at construction.
	 */
	public static final class DateFlag {
		final boolean flag;
		final Date date;

		public DateFlag(boolean flag, Date date) {
			this.flag = flag;
			this.date = date;
		}
	}

	/**
	 * Returns the localized name of the POI with this mtrip id in the resolved language. It
	 * returns null when no row matches or when the query throws; errors are logged and the cursor
	 * is always closed.
	 */
	public static String getPoiTitle(int poiId, Database db) {
		String sql = " SELECT "+LocalizedColumn.localizedNameColumn() +
				" FROM ZPOI " +
				" left join zguide on zguide.zisselected=1 " +
				" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
				" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
				" or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
				" and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
				" select ZLANGUAGECONFITEM.ZLANGUAGE " +
				" from ZLANGUAGECONFITEM " +
				" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
				" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
				" from zguide " +
				" where  zguide.zguidetype = 'app' " +
				" limit 1 " +
				" ) " +
				" limit 1 ) " +
				" left join ZLANGUAGE LANGUAGE on case when " +
				" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
				" ul.ZUSERLANGUAGE = 1 " +
				" AND ul. zcode == ( " +
				" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
				" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
				" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
				" ) ==1 " +
				" then LANGUAGE.ZUSERLANGUAGE =1 " +
				" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
				SqlFragments.translationJoin("ZPOI.ZIDMTRIP")+
				" WHERE  ZPOI.zidmtrip= "+poiId;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, (String[]) null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Column 0 is the only selected column, the localized name.
					return cursor.getString(0);
				}
			}
			return null;
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
			return null;
		} finally {
			AppUtils.closeCursor(cursor);
		}

	}
	public static Poi findById(int primaryKey,Database db) {
		// Negative keys return null without querying; zero still runs the query.
		if (primaryKey < 0) {
			return null;
		}

		// LANGUAGEDEFAULT is the default language of the selected guide's config, or of the first
		// 'app' guide if that has none. LANGUAGE is the user language when its code is in the
		// guide's config, otherwise the default. Each description join is keyed by one of the
		// three POI ids in LANGUAGE's code.
		String join = " left join zguide on zguide.zisselected=1 " +
				" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
				" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
				" or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
				" and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
				" select ZLANGUAGECONFITEM.ZLANGUAGE " +
				" from ZLANGUAGECONFITEM " +
				" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
				" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
				" from zguide " +
				" where  zguide.zguidetype = 'app' " +
				" limit 1 " +
				" ) " +
				" limit 1 ) " +
				" left join ZLANGUAGE LANGUAGE on case when " +
				" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
				" ul.ZUSERLANGUAGE = 1 " +
				" AND ul. zcode == ( " +
				" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
				" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
				" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
				" ) ==1 " +
				" then LANGUAGE.ZUSERLANGUAGE =1 " +
				" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
				+ SqlFragments.translationJoin("ZPOI.ZIDMTRIP")
                +
				" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
				" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+

				SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+
				SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
				+

                " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+

                SqlFragments.subjectJoin("zsubject.zidmtrip")
				+" left join ztrip on ztrip.zismain=1 " +
				" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
				" and case when ZPOI.zidmtrip>0 " +
				" then ZPOI.zidmtrip=ZVISIT.ZPOI " +
				" else case when ZPOI.zidshare>0 " +
				" then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                 +" LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE " +
				" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI " +
                " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "+
                " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare " +
				" and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "+
				" left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal " +
				" and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ";

		// Every alias here must match a name read from the cursor below, because columns are
		// fetched by name. Renaming only one side silently breaks that field.
		String[] columns = new String[]{"ZPOI.Z_PK as _id",
                "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
                "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
                "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
                " case WHEN ZVISIT.z_pk>0 then 1 ELSE 0 END as ZA_ZUSEDINTRIP",
				"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
				"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
				"ZPOI.ZRATING as ZA_ZRATING",
				LocalizedColumn.localizedNameColumn(),
				Database.pictureColumn() +" as ZA_ZPICTURE",
				"ZPOI.ZCITYAREA as ZA_ZCITYAREA",
				"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
				"ZPOI.ZSTREET as ZA_ZSTREET",
				"ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER",
				LocalizedColumn.localizedDescriptionColumn(),
				"CITYAREA.ZNAME as ZCITYAREA_ZNAME",
				"ZPOI.ZFAVORITE as ZA_ZFAVORITE",
				"ZPOI.ZISPRIVATE as ZA_ZISPRIVATE",
				"ZPOI.ZPHONE as ZA_ZPHONE",
				"ZPOI.ZADDRESS as ZA_ZADDRESS",
				"ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE",
				"ZPOI.ZFAX as ZA_ZFAX",
				"ZPOI.ZZIP as ZA_ZZIP",
				"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
				"CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
				"ZPOI.ZEMAIL as ZA_ZEMAIL",
				"ZVISIT.Z_PK as ZVISIT_Z_PK",
				"ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
				"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
				"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
				"ZVISIT.ZPOI as ZVISIT_ZPOI",
				"ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
                "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES"
                ,"ZPOI.ZNUMBEROFROOMS as ZA_ZNUMBEROFROOMS",
                "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
                "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
				"ZSUBJECT.ZSYMBOL as ZSYMBOL",
				"ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
				"ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING",
				"ZPOI.ZCITY as ZA_ZCITY",
				"(select ZSOURCE.zurl from zsource " +
						" left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP" +
						" LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF = ZSOURCECONFITEM.ZSOURCECONF " +
						" where  ZSOURCECONFITEM.zvisible=1  AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
				" coalesce(zhoteldescription.ZBODY, "+
				"(select zhoteldescription.ZBODY " +
				" FROM zhoteldescription " +
				" WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE " +
				" AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI) " +
				" ) AS DESCRIPTION_HOTEL ",
				"ZVISIT.zcomments as visit_comment "
				," coalesce(ZDESCRIPTION_POI.ZTEXTHTML, "+
				"(select ZDESCRIPTION.ZTEXTHTML " +
                " FROM ZDESCRIPTION " +
                " WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI " +
                " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
                " ) " +
                ") AS ZDESCRIPTION_POI_ZTEXTHTML "
                ," coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, "+
                "(select ZDESCRIPTION.ZTEXTHTML " +
                " FROM ZDESCRIPTION " +
                " WHERE ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE " +
                " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
                " ) " +
                ") AS ZDESCRIPTION_POISHARE_ZTEXTHTML "
				," coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, "+
				"(select ZDESCRIPTION.ZTEXTHTML " +
				" FROM ZDESCRIPTION " +
				" WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL " +
				" AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
				" ) " +
				") AS ZDESCRIPTION_POILOCAL_ZTEXTHTML "
				," GROUP_CONCAT(" +
				" case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end " +
				" ||' '||" +
				" case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end,'' )  AS ZA_ZADDRESS_PATERN"
				," '' " +
				" AS ZCATEGORYTRANSLATION_zname"

		};

		// The key is an int, so concatenation can only produce a numeric literal. LIMIT 1 rides on
		// the WHERE text because this query takes at most one row.
		String where = "ZPOI.z_pk="+primaryKey+ " LIMIT 1 ";
		String[] whereArgs = new String[0];
		Cursor cursor = null;
		try
		{
			cursor = db.query("ZPOI",
					join,
					columns,
					where,
					whereArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Poi poi =  new Poi(Database.getIntColumn(cursor, "_id"));
					poi.priceRange =Database.getIntColumn(cursor, "ZA_ZPRICERANGE");
					poi.mtripId =Database.getIntColumn(cursor, "ZA_ZIDMTRIP");
                    poi.shareId =Database.getIntColumn(cursor, "ZA_ZIDSHARE");
					double lat = DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE");
					double longi = DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE");
					poi.setLatitude(lat);
					poi.setLongitude(longi);
					poi.zip= Database.getStringColumn(cursor, "ZA_ZZIP");
					poi.street= Database.getStringColumn(cursor, "ZA_ZSTREET");
					poi.houseNumber= Database.getStringColumn(cursor, "ZA_ZHOUSE_NUMBER");
					poi.phone= Database.getStringColumn(cursor, "ZA_ZPHONE");
					poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
					poi.name= Database.getStringColumn(cursor, "ZA_ZNAME");
					poi.picture = Database.getStringColumn(cursor,"ZA_ZPICTURE");
					// These flags are true only when the stored value is exactly 1; 0 or any other
					// value gives false.
					poi.isPrivate = Database.getIntColumn(cursor,"ZA_ZISPRIVATE") == 1;
					poi.favorite2 = Database.getIntColumn(cursor,"ZA_ZFAVORITE") == 1;
					poi.fax = Database.getStringColumn(cursor,"ZA_ZFAX");
					poi.categoryId = Database.getIntColumn(cursor,"ZA_ZCATEGORY_ZIDMTRIP");
					poi.subjectId = Database.getIntColumn(cursor,"ZSUBJECT_ZIDMTRIP");
					// Transparent is the fallback handed to the parser for a missing or unparsable
					// subject color.
					int cl = Color.TRANSPARENT;
					String col = Database.getStringColumn(cursor,
							"ZA_MAINCOLOR");
					cl = AppUtils.parseColorOrDefault(col, cl);

					poi.mainColor = cl;
					poi.symbol = Database.getStringColumn(cursor,"ZSYMBOL");
					poi.showRating = Database.getIntColumn(cursor, "ZSHOW_RATING") == 1;

					poi.zip= Database.getStringColumn(cursor,"ZA_ZZIP");
					poi.municipality= Database.getStringColumn(cursor,"ZA_ZMUNICIPALITY");
					// The query selects '' for this alias, so the blank check sends categoryName
					// to ZCATEGORY_ZNAME.
					String translation = Database.getStringColumn(cursor, "ZCATEGORYTRANSLATION_zname");
					if (!StringUtils.isBlank(translation)) {
						poi.categoryName = translation;
					}else {
						poi.categoryName = Database.getStringColumn(cursor, "ZCATEGORY_ZNAME");
					}

					poi.cityId = Database.getIntColumn(cursor, "ZA_ZCITY");
					poi.cityAreaId = Database.getIntColumn(cursor,"ZA_ZCITYAREA");
					poi.email = Database.getStringColumn(cursor,"ZA_ZEMAIL");
					// The address pattern is "houseNo street", with empty or literal 'null' parts
					// dropped. For example, "12" and "Main St" give "12 Main St", while two empty
					// parts give " " before cleanAddress.
					poi.address2 = StringUtils.cleanAddress(Database.getStringColumn(cursor, "ZA_ZADDRESS_PATERN"));
					poi.localId = Database.getStringColumn(cursor,"ZA_ZIDLOCAL");
					// This is 1 only when a visit in the main trip matched this POI. The match is
					// by mtrip id if positive, else share id if positive, else local id.
					poi.usedInTrip = Database.getIntColumn(cursor,"ZA_ZUSEDINTRIP") == 1;
					poi.homepage = Database.getStringColumn(cursor,"ZA_ZHOMEPAGE");
					poi.numberOfVotes=Database.getIntColumn(cursor,"ZA_ZNUMBEROFVOTES");
					poi.numberOfRooms=Database.getIntColumn(cursor,"ZA_ZNUMBEROFROOMS");
					poi.bookingId=Database.getIntColumn(cursor,"ZA_ZBOOKINGID");
					// The column holds the URL of the first visible 'yelp' source for this POI's
					// mtrip id, or null if none exists.
					poi.yelpUrl=Database.getStringColumn(cursor,"ZA_HAS_YELP");
					// This must run before the finally block closes the cursor, since it reads
					// from the same row.
					poi.loadDescription(cursor);

					return poi;
				}
			}
			return null;
		}catch (Throwable ex) {
			AppUtils.logError(ex, false);
			return null;
		}finally {
			AppUtils.closeCursor(cursor);
		}

	}


	/**
	 * These defaults hold only until set; findById overwrites both from the row.
	 */
	public float rating = 1f;
	public  boolean showRating = true;
	public String name;
	public int mainColor;
	public String symbol;
	public  int subjectId;
	public int mtripId;
	public int priceRange;
    public int shareId;
	public int primaryKey;

	public String zip;
	public String description2;
	public String fax;
	public boolean favorite2;
	public String phone;
	public String picture;
    public boolean usedInTrip;
	public String categoryName;
	public int cityId;
	public int cityAreaId;
	public int categoryId;
	public String email;
	public String address2;
	public String municipality;
	public String localId;
	/**
	 * The map is final, so callers change its entries rather than replace it.
	 */
	public final HashMap<Date,Boolean> dateFlags = new HashMap<Date, Boolean>() ;
	public String homepage;
	public int numberOfVotes;
	public int numberOfRooms;
	public String houseNumber;
	public String street;
	public int bookingId;
	public boolean active;
	public boolean isPrivate;
	public int poiId;
	public String yelpUrl;
}
