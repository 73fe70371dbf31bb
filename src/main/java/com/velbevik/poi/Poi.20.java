package com.velbevik.poi;
import android.database.Cursor;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Poi extends org.mapsforge.a.a.a_2 {
	private ArrayList<PoiPrice> photos;
	private ArrayList<Note> items;
	private HashMap<String, ArrayList<String>> attributeMap;
	private String hint;
	public String featureText;
	private String mapSnippet;
	private String mapTitle;
	public int subjectId;
	public int durationMinutes;
	public int pictureId;
	public String type;
	public String yelpUrl;
	public boolean active;
	public String symbol;
	public String brand;
	public String municipality;
	public int cityId;
	public boolean favorite;
	public String phone;
	public int sortOrder2;
	public boolean isHidden;
	public boolean favorite2;
	public String categoryName;
	public String name;
	public int mtripId;
	public int poiId;
	public String description2;
	public String address2;
	public int creatorId;

	public String picture;
	public float rating = 1.0F;
	public int priceRange;
	public int mainColor;
	public boolean usedInTrip;
	public String distanceText;
	public String description;
	public final HashMap<Date, Boolean> dateFlags = new HashMap<>();

	// Groups the hotel facility names of the given POI by facility type, in the selected language.
	private static HashMap<String, ArrayList<String>> loadFacilities(Database database, int id) {
		HashMap<String, ArrayList<String>> facilities = new HashMap<String, ArrayList<String>>();
		// Resolves LANGUAGE. If the language configuration of the selected guide includes a
		// language with the user-language flag, that language is used. Otherwise the
		// configuration's default language is used.
		String lang = " left join zguide on zguide.zisselected=1 " +
				" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " +
				"and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1" +
				" " + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
				" left join ZLANGUAGE LANGUAGE on " + "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF " +
				"and ul.zcode=zlanguage.zcode " + ") LIMIT 1  ) ==1  " + "then LANGUAGE.ZUSERLANGUAGE =" + "1"+
				"  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end";

		String join = lang + "  " + "LEFT JOIN ZPOIHOTELFACILITY ON ZPOIHOTELFACILITY.ZPOI=ZPOI.zidmtrip " +
				"LEFT JOIN ZHOTELFACILITYTRANSLATION ON ZPOIHOTELFACILITY.zhotelfacility=ZHOTELFACILITYTRANSLATION.zhotelfacility " +
				"LEFT JOIN ZHOTELFACILITY ON ZPOIHOTELFACILITY.zhotelfacility=zhotelfacility.zidmtrip " +
				"LEFT JOIN ZFACILITYTYPE ON ZHOTELFACILITY.zfacilitytype=ZFACILITYTYPE.zidmtrip " +
				"LEFT JOIN ZFACILITYTYPETRANSLATION ON ZFACILITYTYPE.zidmtrip=ZFACILITYTYPETRANSLATION.ZFACILITYTYPE";

		// The language conditions in the WHERE clause drop every row without a translation in the
		// resolved language, so those outer joins act as inner joins. Rows come back ordered by
		// facility type id, then by name.
		try (Cursor cursor = database.query("ZPOI", join, new String[] { "ZHOTELFACILITYTRANSLATION.zname", "ZFACILITYTYPETRANSLATION.zname" }, "ZPOI.zidmtrip=" + id + " AND ZFACILITYTYPETRANSLATION.zlanguage=language.zcode" + " AND ZHOTELFACILITYTRANSLATION.zlanguage=language.zcode ", null, "ZFACILITYTYPETRANSLATION.zidmtrip,ZFACILITYTYPETRANSLATION.zname", true)) {
			while (cursor != null && cursor.moveToNext()) {
				String facilityName = cursor.getString(0);
				String categoryName2 = cursor.getString(1);
				// The first facility seen for a type creates its list, and later ones are
				// appended, so names keep the cursor's order.
				if (facilities.containsKey(categoryName2)) {
					facilities.get(categoryName2).add(facilityName);
					continue;
				}
				ArrayList<String> ll = new ArrayList<String>();
				ll.add(facilityName);
				facilities.put(categoryName2, ll);
			}
		} catch (Exception e) {
			// On a query error the error is logged and the facilities read so far are still
			// returned. They may be none.
			AppUtils.logError(e, false);
		}
		return facilities;
	}
	public final void release() {
		// After release, these collections and texts are null.
		if (items != null) { items.clear(); items = null; }
		if (photos != null) { photos.clear(); photos = null; }
		if (attributeMap != null) { attributeMap.clear(); attributeMap = null; }
		description = null;
		mapTitle = null;
		featureText = null;
		mapSnippet = null;
		hint = null;
	}
	public final String getDescription() {
		// A null phone yields "tel:null".
		return "tel:" + phone;
	}
	/**
	 * A creator id of zero or below matches anything. For example, 5 with 0 gives true, 5 with 5
	 * gives true, and 5 with 7 gives false.
	 */
	public final boolean isCompatible(int otherId) {
		return this.creatorId <= 0 || otherId <= 0 || this.creatorId == otherId;
	}
	/**
	 * The values are positional, so a reader relies on this index order. Booleans are stored as 1
	 * or 0, except active at index 17, which stays a Boolean.
	 */
	public final Object[] toValues() {
		Object[] values = new Object[23];
		values[0] = this.poiId;
		values[1] = this.name;
		values[2] = this.rating;
		values[3] = this.picture;
		values[4] = this.priceRange;
		values[5] = this.categoryName;
		values[6] = this.distanceText;
		values[7] = this.usedInTrip ? 1 : 0;
		values[8] = this.subjectId;
		values[9] = this.mtripId;
		values[10] = this.favorite2 ? 1 : 0;
		values[11] = this.isHidden ? 1 : 0;
		values[12] = this.sortOrder2;
		values[13] = this.brand;
		values[14] = this.municipality;
		values[15] = this.favorite ? 1 : 0;
		values[16] = this.symbol;
		values[17] = this.active;
		values[18] = this.yelpUrl;
		values[19] = this.type;
		values[20] = this.pictureId;
		values[21] = this.durationMinutes;
		values[22] = this.mainColor;
		return values;
	}
	public final MarkerOptions toMarkerOptions(BitmapDescriptor icon, boolean transit) {
		// The snippet is a comma-separated list with a constant -1 in the sixth slot. For example,
		// poiId 12, rating 4.5, subjectId 3, mainColor 0, symbol "A", transit false, name "Museum"
		// and mtripId 40 give "12,4.5,3,0,A,-1,Museum,40".
		return new MarkerOptions().position(new LatLng(getLatitude(), getLongitude())).icon(icon).snippet(new StringBuilder().append(poiId).append(",").append(rating).append(",").append(subjectId).append(",").append(mainColor).append(",").append(symbol).append(",-1,").append(transit ? picture : name).append(",").append(mtripId).toString()).title(name);
	}
	public static String subjectColumns() {
		// The alias keeps this id apart from other ZIDMTRIP columns in the same select.
		return " ZSUBJECT.ZIDMTRIP" + " AS  ZSUBJECT_ZIDMTRIP";
	}
	public static final class DateFlag {
		public DateFlag(boolean poi, Date availableDates) {
			super();
			flag = poi;
			date = availableDates;
		}
		final boolean flag;
		final Date date;
	}
}
