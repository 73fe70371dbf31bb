/*
 * Reads, stores and flags the user's own reviews of points of interest in the local database.
 * findByPoiId loads one review together with the POI name, localized through the selected guide's
 * language setup, and the user's rating, while submit saves a new review and schedules a sync.
 * Local reviews are the ones whose zidmtrip is 0 or empty, and every query and update here filters
 * on that. getUnsuggestedReviews and markAlreadySuggested select the same reviews for one city
 * SKU, so exporting and then marking keeps those reviews out of the next export.
 */
package com.velbevik.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.dao.model.ReviewRecord;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.Date;

/**
 * Plain holder for one review, filled by findByPoiId and getUnsuggestedReviews; each of them sets
 * only some of the fields.
 */
public final class Review {
	public int poiId;
	public String poiName;
	public String text;
	public String userName;
	public Date createdAt;
	public float rating;

	public static Review findByPoiId(final int poiId, final Database database) {
		Cursor c = null;
		try {
			// Spliced into the FROM clause after the language joins and before the review join.
			final String poiJoins = SqlFragments.poiIdFragment("ZPOI.zidmtrip");
			// joins the selected guide's language (user language if configured, default language otherwise)
			final String queryText = " SELECT " + LocalizedColumn.localized("POITRANSLATION.ZNAME", "ZPOI.zname") + " AS ZA_ZNAME, ZREVIEW.ZTEXT,ZUSERRATING.ZRATING,ZREVIEW.ZCREATEDAT  FROM ZPOI " + " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + poiJoins + " LEFT JOIN ZREVIEW ON (  ZPOI.ZIDMTRIP>0 and ZREVIEW.ZPOI = ZPOI.ZIDMTRIP ) or ( ifnull(ZREVIEW.ZPOIIDLOCAL,'')!='' and ZREVIEW.ZPOIIDLOCAL=ZPOI.ZIDLOCAL ) or (  ZPOI.ZIDSHARE>0 and ZREVIEW.ZPOIIDSHARE=ZPOI.ZIDSHARE )  LEFT JOIN ZUSERRATING ON ZUSERRATING.ZPOI=ZPOI.Z_PK  WHERE  (ZREVIEW.zidmtrip=0 OR ifnull( ZREVIEW.zidmtrip , '') = '') AND  ZPOI.Z_PK =" + poiId;
			// The review join matches on the server POI id, the local id or the share id. Because
			// the WHERE accepts an empty zidmtrip, a POI with no review still gives one row with a
			// null text.
			c = database.rawQuery(queryText, null);
			final Review r = new Review();
			// With no row the method falls through and returns null. poiId and userName are never
			// set on the result.
			if (c != null && c.moveToFirst()) {
				r.poiName = c.getString(0);
				r.text = c.getString(1);
				r.rating = c.getFloat(2);
				// stored in seconds; values below 2 mean no date
				final long unixdate = c.getLong(3);
				// For example, 0 or 1 gives a null date, while 1500000000 seconds becomes
				// 1500000000000 ms for Date.
				if (unixdate >= 2L) {
					r.createdAt = new Date(unixdate * 1000L);
				}
				else {
					r.createdAt = null;
				}
				return r;
			}
		}
		catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		finally {
			AppUtils.closeCursor(c);
		}
		return null;
	}

	/**
	 * Returns true unless a step throws. Sync is scheduled only after the save has succeeded.
	 */
	public static boolean submit(final int poiId, final String text, final Context context) {
		boolean bRet = true;
		try {
			final ReviewRecord r = new ReviewRecord();
			r.poiId = poiId;
			r.text = StringUtils.normalize(text);
			// Stored in seconds, as findByPoiId reads it back.
			r.createdAt = System.currentTimeMillis() / 1000L;
			// The display name is the localized "me" string, and userName comes from the stored
			// user profile.
			r.name = context.getString(R.string.me);
			r.userName = AppPreferences.getInstance(context).loadUserInfo(context).name;
			IndexImporter.getInstance(context).save(r, true);
			SyncScheduler.startSync(context, 10);
		}
		catch (Throwable e) {
			AppUtils.logError(e, false);
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Clears the flag only on local reviews whose ZPOI equals poiId. Returns true when at least
	 * one row changed.
	 */
	public static boolean clearFacebookAsk(final Database database, final int poiId) {
		try {
			final ContentValues cv = new ContentValues();
			cv.put("ZUSERASKTOPOSTONFACEBOOK", Boolean.valueOf(false));
			return database.update("zreview", "(zidmtrip=0 OR zidmtrip is null) AND ZPOI=" + String.valueOf(poiId), cv) > 0;
		}
		catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	/**
	 * Sets the flag only on local reviews that have not yet been suggested, so a review that was
	 * already suggested is left alone.
	 */
	public static boolean setFacebookAsk(final Database database, final int poiId) {
		try {
			final ContentValues cv = new ContentValues();
			cv.put("ZUSERASKTOPOSTONFACEBOOK", Boolean.valueOf(true));
			return database.update("zreview", "(zreview.ZALREADYSUGGESTED=0 OR zreview.ZALREADYSUGGESTED is null) AND (zreview.zidmtrip=0 OR zreview.zidmtrip is null) AND ZPOI=" + String.valueOf(poiId), cv) > 0;
		}
		catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	/**
	 * Builds one JSON object per local, unsuggested review whose POI has a server id and belongs
	 * to the city with this SKU.
	 */
	public static org.json.JSONArray getUnsuggestedReviews(final Database database, final String cityId, final String app_poi_id) {
		final org.json.JSONArray data = new org.json.JSONArray();
		Cursor c = null;
		try {
			// The cityId is escaped as a SQL literal, so a null becomes the literal text null,
			// which no SKU matches unless one is stored that way.
			c = database.query("ZREVIEW", " LEFT JOIN ZPOI ON zreview.ZPOI=ZPOI.zidmtrip LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP", new String[] { "ZREVIEW.ztext", "ZREVIEW.zname", "ZPOI.zidmtrip" }, " zcity.ZSKU = " + DatabaseUtils.sqlEscapeString(String.valueOf(cityId)) + " AND (ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND ZPOI.zidmtrip>0", null, null);
			final UserProfile user = AppPreferences.getInstance(database.context).loadUserInfo(database.context);
			while (c != null && c.moveToNext()) {
				try {
					final Review review = new Review();
					review.text = c.getString(0);
					// The name comes from the current user profile and not from the stored review
					// row.
					review.userName = user.name;
					review.poiId = c.getInt(2);
					final Object js = org.json.JSONObject.NULL;
					final org.json.JSONObject j = new org.json.JSONObject();
					j.put("poi_id", review.poiId);
					j.put("name", review.userName);
					j.put("text", review.text);
					// Every entry carries the same app_poi_id.
					j.put("iphone_poi_id", app_poi_id);
					data.put(new org.json.JSONObject(j.toString()));
				}
				catch (org.json.JSONException e) {
					AppUtils.logError(e, false);
				}
			}
		}
		catch (Exception e2) {
			AppUtils.logError(e2, false);
		}
		finally {
			try {
				AppUtils.closeCursor(c);
			}
			catch (Exception e3) {
				AppUtils.logError(e3, false);
			}
		}
		return data;
	}

	public static boolean markAlreadySuggested(final Database database, final String cityId) {
		try {
			final ContentValues cv = new ContentValues();
			cv.put("zalreadysuggested", "1");
			// Uses the same filters as getUnsuggestedReviews, so calling it after an export stops
			// those reviews from being sent again. Returns true when any row was marked.
			return database.update("ZREVIEW", "(ifnull( ZREVIEW.zidmtrip , '') = '' OR zreview.zidmtrip=0) AND (zreview.zalreadysuggested=0 OR zreview.zalreadysuggested is null) AND zreview.ZPOI IN ( SELECT ZPOI.ZIDMTRIP FROM ZREVIEW LEFT JOIN ZPOI ON zreview.ZPOI=ZPOI.zidmtrip LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP WHERE ZPOI.ZIDMTRIP>0 AND zcity.ZSKU =" + DatabaseUtils.sqlEscapeString(String.valueOf(cityId)) + ")", cv) > 0;
		}
		catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return false;
	}
}
