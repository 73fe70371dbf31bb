package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import java.util.Date;
import java.util.HashMap;
import org.mapsforge.a.a.a_2;

public class Poi extends a_2 {

	private static final int POI_LIMIT = 99;

	public static Cursor queryNearbyPois(a_2 location, Database database) {
		try {
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			String[] columns = new String[] { " ZPOI.Z_PK AS _id",
					"ZPOI.zlatitude AS ZA_ZLATITUDE",
					" ZPOI.zlongitude AS ZA_ZLONGITUDE" };
			String orderBy = GuideUtils.buildGeoExpression(lat, lon) + " DESC , ";
			String tables = "ZSUBJECT";
			String joinClause = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip  left join ZBOUNDINGBOX on ZBOUNDINGBOX.zmodeltype='guide' and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip ";
			String whereClause = " zguide.zisselected=1 and " + "    ZPOI.ZISTRACKING=1 " + " AND ZPOI.ZSUBJECT =zsubject.zidmtrip AND (ZPOI.ZGEOFENCE_NOTIFIED!=1 OR ZPOI.ZGEOFENCE_NOTIFIED is null ) AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1";
			return database.query(tables, joinClause, columns, whereClause
					+ " order by " + orderBy + " ZSUBJECTCONFITEM.zposition LIMIT " + POI_LIMIT, null, null);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public final HashMap<Date, Boolean> dateFlags = new HashMap<Date, Boolean>();

	public static final class DateFlag {
		final boolean flag;
		final Date date;

		public DateFlag(boolean f, Date d) {
			flag = f;
			date = d;
		}
	}

	public static Cursor queryPoisWithFilter(String searchValue, int selectedSubject, String sortType,
			boolean filterTags, Database database) {
		try {
			String mappingSql = LocalizedColumn.localized("CITYAREATRANSLATION.zname",
					" ifnull(CITYAREA.ZNAME,'') ") + " AS ZCITYAREA_ZNAME";
			boolean pricePoi = selectedSubject == 900001;
			int searchLength = !StringUtils.isEmpty(searchValue) ? 1 : 0;
			String joinClause = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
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
					" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
					" AND ul. zcode == ( " +
					" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
					" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
					" ) ==1 " +
					" then LANGUAGE.ZUSERLANGUAGE =1 " +
					" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " +
					" end " +
					" LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryColumn("ZPOI.ZCATEGORY")
					+ SqlFragments.poiIdColumn("ZPOI.ZIDMTRIP")
					+ " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE and CITY.zidmtrip=CITYTRANSLATION.ZMODELID "
					+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
					+ " LEFT JOIN ztrip ON ztrip.zismain=1 "
					+ " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
					" and case when ZPOI.zidmtrip>0 " +
					" then ZPOI.zidmtrip=ZVISIT.ZPOI " +
					" else case when ZPOI.zidshare>0 " +
					" then ZPOI.zidshare=ZVISIT.zpoiidshare " +
					" else ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
					" end " +
					" end " +
					" AND ztrip.zcurrentdaynumber=ZVISIT.zdaynumber " +
					" AND ztrip.zcurrentperiod=ZVISIT.zperiodtype " +
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
					" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
					" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
			String whereClause = " zguide.zisselected=1"
					+ SqlFragments.subjectFilter(selectedSubject, "zsubject.zidmtrip")
					+ " AND ZPOI.zsubject=zsubject.zidmtrip "
					+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ SqlFragments.typeFilter(pricePoi) +
					(searchLength == 0 ? "" : " AND " + SqlFragments.searchFilter(searchValue)) +
					CategoryStat.filterSql(true) ;
			if(filterTags) {
				whereClause += "  AND   (     select ZMODELTAG.zmodelid from ZMODELTAG "
								+" left join ztag on ztag.zidmtrip=zmodeltag.ztag  "
								+" where   ztag.zisselected = 1     and  (CASE WHEN zpoi.zidshare  > 0 THEN ZMODELTAG.ZMODELIDSHARE = zpoi.zidshare ELSE ZMODELTAG.zmodelid = zpoi.zidmtrip END) "
								+" AND ZMODELTAG.zmodeltype ='poi'  "
								+"	limit 1     )>0 ";
			}else if(!pricePoi) {
				whereClause += " and zcategory.ZISSELECTED=1 ";
			}
			String sqlGroupHeader ="";
			whereClause = whereClause + LocalizedColumn.orderBy(sortType, database.context.getString(R.string.Others));
			if (searchLength == 0 && "cityArea.name".equalsIgnoreCase(sortType)) {
				String sectionHeaderQuery = " ("
						+ "SELECT count(distinct( " + LocalizedColumn.localized("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")
						+ " )) " + "FROM " + "ZSUBJECT " + joinClause + " WHERE " + whereClause + " )";
				sectionHeaderQuery += " AS SECTION_COUNT";
				sqlGroupHeader = sectionHeaderQuery;
			} else if (searchLength == 0 && "municipality".equalsIgnoreCase(sortType)) {
				String sectionHeaderQuery = " ("
						+ "SELECT count(distinct(ZPOI.ZMUNICIPALITY)) " + "FROM " + "ZSUBJECT " + joinClause
						+ " WHERE " + whereClause + " )";
				sectionHeaderQuery += " AS SECTION_COUNT";
				sqlGroupHeader = sectionHeaderQuery;
			}else if (searchLength == 0 && "cityArea.name_header".equalsIgnoreCase(sortType)) {
				sqlGroupHeader =" count( coalesce( CITYAREATRANSLATION.zname,CITYAREA.ZNAME,'"+database.context.getString(R.string.Others)+"')) AS ITEM_NUMBER_OF_SECTION "+
					" , sum(( CASE WHEN ZPOI.ZCITYAREA is null THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
			}else if (searchLength == 0 && "municipality_header".equalsIgnoreCase(sortType)) {
				sqlGroupHeader =" count(ZPOI.z_pk) AS ITEM_NUMBER_OF_SECTION "+
					" , sum(( CASE WHEN ifnull( ZPOI.zmunicipality , '') = '' THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
			}			
		
			String[] columns=new String[] {
					sqlGroupHeader,
					mappingSql,
					" coalesce( ZPOI.ZMUNICIPALITY ,'"+database.context.getString(R.string.Others)+"')  AS ZA_ZMUNICIPALITY" 
			};
			if (searchLength == 0 && "cityArea.name_header".equalsIgnoreCase(sortType) ||
					(searchLength == 0 && "municipality_header".equalsIgnoreCase(sortType))) {
				return database.query("ZSUBJECT",
						" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " 
										+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
										+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
										+ " left join zpoi on zpoi.zcity=city.zidmtrip "
										+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
										+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
										+ " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
										+ " select ZLANGUAGECONFITEM.ZLANGUAGE " + " from ZLANGUAGECONFITEM "
										+ " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
										+ " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
										+ " from zguide " + " where  zguide.zguidetype = 'app' " + " limit 1 "
										+ " ) " + " limit 1 ) "
										+ " left join ZLANGUAGE LANGUAGE on case when "
										+ " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
										+ "  AND ul. zcode == ( "
										+ " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  "
										+ " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  "
										+ " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
										+ " ) ==1  " + " then LANGUAGE.ZUSERLANGUAGE =1  "
										+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
										+ " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
									.concat(SqlFragments.categoryColumn("ZPOI.ZCATEGORY"))
									.concat(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"))
									.concat(SqlFragments.poiIdColumn("zpoi.zidmtrip"))
									.concat(" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ")
									.concat(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
									.concat(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")									
									.concat(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
											.concat(pricePoi ? " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=ZPOI.zidmtrip " : ""), 
								columns,							
							whereClause, new String[0], null
										);
			} else {
			columns = new String[] { "ZPOI.Z_PK AS _id",
					"ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP", " CASE WHEN ZVISIT.z_pk>0 THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP",
					"ZPOI.ZLATITUDE AS ZA_ZLATITUDE",	"ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
					"ZPOI.ZRATING AS ZA_ZRATING", "ZPOI.ZPOPULARITYRANK AS ZA_ZPOPULARITYRANK",
					LocalizedColumn.localized("POITRANSLATION.ZNAME",
							"ZPOI.zname") + " AS ZA_ZNAME",
					SqlFragments.pictureColumn() + " AS ZA_ZPICTURE",
					"ZPOI.ZCITYAREA AS ZA_ZCITYAREA",
					"ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
					" CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( "+LocalizedColumn.localized("CATEGORYTRANSLATION.ZNAME","ZCATEGORY.zname")+" ) END AS  ZCATEGORY_ZNAME",
					"ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES",
					"ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE",
					"ZPOI.ZFAVORITE AS ZA_ZFAVORITE",		
					"ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
					"ZPOIVISIT.ZVISITED AS ZPOIVISIT_ZVISITED",
					"ZPOIVISIT.ZTRIP AS ZPOIVISIT_ZTRIP",
					"ZPOI.ZFEATURED AS ZA_ZFEATURED",
					"coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  AS ZSYMBOL",		
					"ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE",
					"ZSUBJECT.ZTYPE AS ZTYPE",
					"PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP" ,		
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID", 
					"ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR",
					"coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) AS ZSYMBOL",										
					" CASE WHEN ZVISIT.z_pk>0 "+ 
					" AND ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER " + 
					" AND ZVISIT.zperiodType=ztrip.ZCURRENTPERIOD THEN 1 ELSE 0 "+ 
					" END AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
					LocalizedColumn.localized(),
					LocalizedColumn.localized("CITYAREATRANSLATION.zname",
							"CITYAREA.zname") + " AS ZCITYAREA_ZNAME",
					" ifnull( ZPOI.zmunicipality , '') AS ZA_ZMUNICIPALITY",
					"ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID",
					" ''  AS ZCATEGORYTRANSLATION_zname",
					sqlGroupHeader
			};
			return database.query("ZSUBJECT", 
					joinClause, columns,
					whereClause, new String[0], null);
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public static boolean hasAccommodationPois(Database database) {
		Cursor cursor = null;
		try {
			String query = " SELECT ZPOI.z_pk FROM zsubject" +
				" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
				" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
				" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
				" left join zpoi on zpoi.zcity=city.zidmtrip " +
				SqlFragments.cityAreaJoinAlt("ZPOI.ZCITYAREA")+
				" WHERE  zsubject.ztype='accommodation'" + 
				" AND zguide.zisselected=1 "+
				" AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
				+ SqlFragments.typeFilter(false) + " LIMIT 1";

			cursor = database.query(query, (String[]) null);
			return cursor != null && cursor.moveToFirst()
					&& cursor.getInt(0) > 0;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}

	public static boolean hasFavoritePoi(Database database) {
		Cursor cursor = null;
		try {
			String query = " SELECT ZPOI.z_pk FROM zguide" +
				" left join zcity city on city.zguide=zguide.zidmtrip " +
				" left join zpoi on zpoi.zcity=city.zidmtrip " +
				" WHERE  zguide.zisselected=1 "+
				" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1 LIMIT 1";

			cursor = database.query(query, (String[]) null);
			return cursor != null && cursor.moveToFirst()
					&& cursor.getInt(0) > 0;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}

	public int poiId;
	public boolean active;
	
	public String phone;

}
