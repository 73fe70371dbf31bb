/*
 * Moves a user's itinerary, their own points of interest, those points' pictures and their
 * favorites between the local database and a remote web service. Every request starts from the
 * same JSON: device info, the selected guide's SKU and location, and the user's authentication
 * token. That JSON is encrypted with a key built from three string resources and Base64-encoded.
 * The fetch methods return the parsed reply or null. The save methods return -1 on an exception,
 * the raw HTTP status for any other reply, and 1 once a 200 body is parsed. Import methods write
 * the server data back into local tables. Picture uploads are queued as tasks on the sync service
 * and run later.
 */
package com.velbevik.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.velbevik.database.Database;
import com.velbevik.database.ImageUtils;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.http.HeaderAction;
import com.velbevik.http.HttpUtils;
import com.velbevik.http.PartAction;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripSummary;
import com.velbevik.poi.TripVisits;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.S3Uploader;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every member is static, so calls share only the database and preferences passed
 * in or looked up.
 */
public class TripSync {
		
	/**
	 * Reports support unconditionally; no device or account condition is checked.
	 */
	public static boolean isSupported() {
		return true;
	}

	/**
	 * Returns the parsed body on 200, a marker object {"result":203} on 203, and null for any
	 * other status or any exception, so callers can tell a 203 apart from a failure.
	 */
	public static JSONObject fetchUserItineraries(Context context, Database database) {
		TripSync.class.getName();
		new Diagnostics((short) 0);
		JSONObject jResponse = null;
		JSONObject myData;

		try {

			myData = new JSONObject();
			myData.put("device_type", AppPreferences.getInstance(context).deviceInfo);
			myData.put("udid", AppUtils.getFlightNotificationId(context));

			// send guide in use
			Object[] guideData = GuideQueries.getSelectedGuideSummary(database);
			// At least three entries are required, though only index 0 (location) and index 1
			// (SKU) are read; when the check fails, the request is still sent without guide
			// fields.
			if (guideData != null && guideData.length >= 3) {
				myData.put("guide_sku", guideData[1]);
				myData.put("location", guideData[0]);
			}

			// authentication token
			myData.put("authentication_token", AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context));

			// The JSON is encrypted and then Base64-encoded so that it can be sent as a text query
			// value.
			String request = Base64Utils.encode(StringUtils.encrypt(myData.toString().getBytes(StandardCharsets.UTF_8),
					StringUtils.buildKey(context.getString(R.string.LPUOKTYJRTHERGYT_sk), context.getString(R.string.LPUOKTYJRTHERGYT_em), context.getString(R.string.LPUOKTYJRTHERGYT_ss))));

			// create request data for itineraries
			ApiResponse response = HttpUtils.queryData("https://www.guideapp.example/get_user_itineraries_with_user_pois", request, context);

			if (response.statusCode == 200) {
				// create JSONOBject with result
				String strResponse = (String) response.body;
				// A 200 body that is not valid JSON throws here; the error is logged and null is
				// returned.
				jResponse = new JSONObject(strResponse);
			} else if (response.statusCode == 203) {
				jResponse = new JSONObject("{\"result\" : 203}");
			}
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		}

		return jResponse;
	}

	/**
	 * Overwrites the locally stored trip with the server's summary and marks it main and active,
	 * with its position reset to day 1, period 1. It then inserts the summary's visits. Returns
	 * true only when every step completes; any exception is logged and gives false.
	 */
	public static boolean importTrip(TripSummary tripData, Database database) {
		boolean res = false;
		try {
			Trip trip = Trip.loadByShareId(tripData.shareId, database);
			int poiShareId;
			int dayNumber;
			int orderInPeriod;
			int userPoiId;
			int periodType;

			trip.currentDay = 1;
			trip.currentPeriod = 1;
			trip.name = tripData.name;
			// The summary's dates are converted from epoch milliseconds to local time before being
			// stored.
			trip.setStartDate(StringUtils.toLocalTime(tripData.startDate.getTime(), true));
			trip.setEndDate(StringUtils.toLocalTime(tripData.endDate.getTime(), true));

			trip.isMain = true;
			trip.isActive = true;
			trip.shareId = tripData.shareId;
			trip.userId = tripData.userId;
			// Only a non-empty web page value is appended to the site's trip path; otherwise the
			// trip keeps whatever web page it already had.
			if (tripData.webPage != null && tripData.webPage.length() > 0) {
				trip.webPage = "https://www.guideapp.example/trip/" + tripData.webPage;
			}
			Trip.removeOrphanVisits(database);
			Trip.save(trip, false, true, database);

			int visits = tripData.visits.length();
			// The primary key is looked up after the save, so the visits point at the row that was
			// just written.
			int tripId = Trip.findPrimaryKey(trip.shareId, database);

			// All visit inserts share one transaction, and endTransaction in the finally block
			// commits only if setTransactionSuccessful was reached. A failure partway through
			// rolls back every visit, but the trip row saved above stays.
			database.beginTransaction();
			try {
			for (int i = 0; i < visits; i++) {
				// A visit entry that is not a JSON object yields null here, and the next optInt
				// call throws; that rolls back the visits and makes the method return false.
				JSONObject jVisit = tripData.visits.optJSONObject(i);

				// Keys that are missing or not numeric default to 0 through optInt.
				poiShareId = jVisit.optInt("poi_id");
				userPoiId = jVisit.optInt("user_poi_id");
				dayNumber = jVisit.optInt("day_number");
				periodType = jVisit.optInt("period_type_id");
				orderInPeriod = jVisit.optInt("order_in_period");

				TripVisits.addPoiVisit(poiShareId, userPoiId, dayNumber, periodType, orderInPeriod, tripId, database);
			}
			database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			res = true;
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		}
		return res;
	}

	/**
	 * For each POI in the array, parses the POI, saves its picture records, and then saves the POI
	 * itself. A failure inside one POI is logged and the loop moves on to the next. A null array
	 * returns at once, with no index flush and no download.
	 */
	public static void importPoisAndPictures(SimpleDateFormat format, Database database, JSONArray pois, Context context, CancelCheck canceler) {

		if (pois == null) {
			return;
		}

		int pictureTotal;
		int size = pois.length();
		new Diagnostics('\0');
		// The cancel check runs before each POI, so a cancel request stops the loop between items.
		for (int i = 0; i < size && canceler.isRunning(); i++) {

			try {
				Poi poi;

				JSONObject jPoi = pois.getJSONObject(i);
				// The POI is parsed before its pictures but saved only after them, so a picture
				// failure does not stop the POI from being saved.
				poi = Poi.fromJson(jPoi);
				JSONArray pictures = jPoi.optJSONArray("pictures");

				// loop for pictures
				if (pictures != null) {
					try {
						pictureTotal = pictures.length();

						// Cancellation is also checked before each picture. If it fires in the
						// middle of a POI's pictures, that POI is still saved, and then the outer
						// loop stops.
						for (int j = 0; j < pictureTotal && canceler.isRunning(); j++) {
							DatabaseMaintenance picture = new DatabaseMaintenance();
							JSONObject pictureJSon = pictures.optJSONObject(j);
							picture.poiId = pictureJSon.optInt("poi_id");
							picture.userPoiId = pictureJSon.optInt("user_poi_id");
							// A date that the given format cannot parse throws here, which skips
							// the remaining pictures of this POI.
							picture.date = format.parse(pictureJSon.optString("date_picture"));
							picture.userId = pictureJSon.optInt("user_id");
							picture.id = pictureJSon.optInt("id");
							picture.fileName = pictureJSon.optString("image_file_name");
							picture.setLatitude(pictureJSon.optDouble("latitude"));
							picture.setLongitude(pictureJSon.optDouble("longitude"));

							// An explicit position wins; otherwise is_main is mapped to 1 and
							// anything else to 0. For example, {"is_main":true} with no position
							// stores 1.
							if (pictureJSon.has("position")) {
								picture.position = pictureJSon.optInt("position");
							} else {
								picture.position = pictureJSon.optBoolean("is_main") ? 1 : 0;
							}

							DatabaseMaintenance.save(picture, false, database);
						}
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}

				// save the POI
				Poi.savePoi(poi, false, null, false, database);

			} catch (Exception e) {
				AppUtils.logError(e, false);
			}
		}

		try {
			// The index is flushed once, after all POIs; a flush failure is logged and the
			// download still starts.
			IndexImporter.getInstance(database.context).flush();
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		}

		// Configuration is reloaded before the download so that the guide id and settings reflect
		// the current preferences.
		AppConfig.load(context);

		DownloadLauncher.startDownload(context, AppConfig.guideId, AppConfig.isEnabled(context), AppConfig.getSpeedHackValue(context), true, false);
	}

	/**
	 * Walks the pending-upload cursor and enqueues one upload task per picture file name; the
	 * uploads run later on the service. Returns true after the walk, even if the service stopped
	 * partway, and false only on an exception. The cursor is closed by try-with-resources.
	 */
	public static boolean queuePictureUploads(Database database, AutoSyncManadgerIntentService service) {
		try {
			try (Cursor cursor = DatabaseMaintenance.queryPendingUploads(database)) {
				while (cursor != null && cursor.moveToNext() && service.isRunning()) {
					String fileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
					service.enqueueTask(new AutoSyncManadgerIntentService.Task2("") {
						@Override
						public final void run() {
							// The task ignores the boolean result of the upload.
							uploadPicture(fileName, service.getApplicationContext());
						}
					});
				}
			}
			return true;

		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		}
		return false;
	}

	private static boolean uploadPicture(String fileName, Context context) {
		boolean ok = false;
		try {
			if (fileName != null && fileName.length() > 0) {
				Object result = S3Uploader.upload(context, "cdn.guideapp.example", "user_pictures/" + AppPreferences.getUserId(context) + "/" + fileName,
						new File(ImageUtils.resolvePath(fileName, context)), CannedAccessControlList.PublicRead);

				ok = result != null;

			}
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		}
		return ok;
	}

	/**
	 * Sends the main trip to the server with its visits, deleted objects, user POIs, pictures and
	 * favorites. The header value and the body are encrypted with the same key set, which differs
	 * from the one used by the fetch methods. On 200, the server's ids for new objects are written
	 * back locally.
	 */
	public static int saveItinerary(Database database) {
		Context context = database.context;
		int result = -1;
		JSONObject jData;
		int poiId;

		try {

			jData = new JSONObject();
			jData.put("device_type", AppPreferences.getInstance(context).deviceInfo);
			jData.put("udid", AppUtils.getFlightNotificationId(context));

			// send guide in use
			Object[] guideData = GuideQueries.getSelectedGuideSummary(database);
			if (guideData != null && guideData.length >= 3) {
				jData.put("guide_sku", guideData[1]);
				jData.put("location", guideData[0]);
			}

			// authentication token
			jData.put("authentication_token", AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context));

			// Kept as raw bytes here; it is Base64-encoded later for the request header.
			byte[] dic = StringUtils.encrypt(jData.toString().getBytes(StandardCharsets.UTF_8),
					StringUtils.buildKey(context.getString(R.string.WYRJSFGHAERYHTHA_sk), context.getString(R.string.WYRJSFGHAERYHTHA_em), context.getString(R.string.WYRJSFGHAERYHTHA_ss)));

			// send the JSON itinerary
			JSONObject itinerary = new JSONObject();

			// save Itinerary informations
			JSONObject jTrip = new JSONObject();

			Trip trip = Trip.getMain(database);

			// A trip the server already knows is sent by its share id. A new trip is sent by its
			// local id, so the server can create it and return trip_id.
			if (trip.shareId > 0) {
				jTrip.put("id", trip.shareId);
			} else {
				jTrip.put("id_local", trip.localId);
			}
			// createdAt is converted to local time before being reduced to seconds, while the
			// start and end dates are divided directly. For example, a start date of 1,500,000 ms
			// is sent as "1500".
			jTrip.put("created_at", String.valueOf(StringUtils.toLocalTime(trip.createdAt, true) / 1000));
			// An unnamed trip is sent under a localized default name that includes the selected
			// guide's name.
			jTrip.put("name", trip.name == null ? database.context.getString(R.string.My_Itinerary___STRING, GuideQueries.getSelectedGuideName(database)) : trip.name);
			jTrip.put("start_date", String.valueOf(trip.startDate / 1000));
			jTrip.put("end_date", String.valueOf(trip.endDate / 1000));
			jTrip.put("user_id", AppPreferences.getUserId(database.context));

			itinerary.put("trip", jTrip);

			// save the visits
			try (Cursor periodTypes = TripVisits.getVisitPeriodTypes(database)) {
				JSONArray visits = new JSONArray();
				while (periodTypes != null && periodTypes.moveToNext()) {
					JSONObject jVisit = new JSONObject();
					jVisit.put("id", periodTypes.getInt(periodTypes.getColumnIndex("ZVISIT_Z_PK")));
					jVisit.put("day_number", periodTypes.getInt(periodTypes.getColumnIndex("ZVISIT_ZDAYNUMBER")));
					jVisit.put("order_in_period", periodTypes.getInt(periodTypes.getColumnIndex("ZVISIT_ZORDERINPERIOD")));

					poiId = periodTypes.getInt(periodTypes.getColumnIndex("ZA_ZIDMTRIP"));

					// The POI id is chosen in order: catalog id as poi_id, then share id as
					// user_poi_id, then the local id string. For example, a catalog id of 0 and a
					// share id of 42 give user_poi_id 42.
					if (poiId > 0) {
						jVisit.put("poi_id", poiId);
					} else {
						poiId = periodTypes.getInt(periodTypes.getColumnIndex("ZA_ZIDSHARE"));
						if (poiId > 0) {
							jVisit.put("user_poi_id", poiId);
						} else {
							jVisit.put("poi_local_id", periodTypes.getString(periodTypes.getColumnIndex("ZA_ZIDLOCAL")));
						}
					}

					jVisit.put("period_type_id", periodTypes.getInt(periodTypes.getColumnIndex("ZVISIT_ZPERIODTYPE")));

					visits.put(jVisit);
				}

				if (visits.length() > 0) {
					jTrip.put("visits", visits);
				}
			} catch (Exception ex) {
				AppUtils.logError(ex, false);
			}

			// Deleted objects stuff
			JSONArray jDeletedObjects = new JSONArray();
			// Deleted-object records are read in z_pk order and attached only when at least one
			// exists.
			try (Cursor delObjCursor = database.query("ZDELETEDOBJECTS", LocalizedColumn.deletedObjectColumns, null, null, "z_pk")) {
				while (delObjCursor != null && delObjCursor.moveToNext()) {
					JSONObject jDeletedObject = new JSONObject();
					jDeletedObject.put("id", delObjCursor.getInt(delObjCursor.getColumnIndex("ZDELETEDOBJECTS_ZOBJECTSHAREID")));
					jDeletedObject.put("object_class", delObjCursor.getString(delObjCursor.getColumnIndex("ZDELETEDOBJECTS_ZOBJECTCLASS")));

					jDeletedObjects.put(jDeletedObject);
				}

			} catch (Exception ex) {
				AppUtils.logError(ex, false);
			}
			if (jDeletedObjects.length() > 0) {
				itinerary.put("user_deleted_objects", jDeletedObjects);
			}

			// pois and pictures
			itinerary.put("user_pois", Poi.loadPoiJsonArray(database));
			itinerary.put("user_poi_pictures", DatabaseMaintenance.queryAllPictures(database));

			// favorites
			putUserFavorites(database, itinerary);

			byte[] data = StringUtils.encrypt(itinerary.toString().getBytes(StandardCharsets.UTF_8),
					StringUtils.buildKey(context.getString(R.string.WYRJSFGHAERYHTHA_sk), context.getString(R.string.WYRJSFGHAERYHTHA_em), context.getString(R.string.WYRJSFGHAERYHTHA_ss)));
			final ApiResponse response = HttpUtils.requestWithBody("https://www.guideapp.example/save_user_itinerary", true, new PartAction(MultipartBody.Part.createFormData("user_data[data]", Base64Utils.encode(data))), new HeaderAction("X-mTrip-Dict", Base64Utils.encode(dic)), context);
			// The result starts as the HTTP status; only a 200 reply with a non-null body changes
			// it further.
			switch (result = response.statusCode) {
			case HttpURLConnection.HTTP_OK: {
				String strResponse = (String) response.body;
				if (strResponse != null) {
					JSONObject jResponse = new JSONObject(strResponse);

					// get trip id & store if itinerary is new
					if (trip.shareId <= 0) {
						trip.shareId = jResponse.optInt("trip_id");
						trip.webPage = jResponse.optString("trip_url");
						Trip.saveAndCache(trip, false, database);
					}

					// get poi id & store if poi is new
					JSONObject jPoiIds = jResponse.optJSONObject("user_poi_ids");

					// user_poi_ids maps each local id to the server's share id, and each matching
					// ZPOI row gets that share id. Single quotes in the local id are doubled so
					// that it stays inside the SQL string literal.
					if (jPoiIds != null) {
						Iterator id = jPoiIds.keys();
						ContentValues cv = new ContentValues();
						try {
							while (id.hasNext()) {
								String local = id.next().toString();
								cv.put("zidshare", Integer.valueOf(jPoiIds.optInt(local)));
								database.update("ZPOI", "ZIDLOCAL like '" + local.replace("'", "''") + "'", cv);
								cv.clear();
							}
						} catch (Throwable e) {
							AppUtils.logError(e, false);
						}
					}
					// The value 1 marks a parsed success, unlike a bare 200, which is left as the
					// result when the body is null.
					result = 1;
				}
				break;
			}
			}

		} catch (Exception ex) {
			AppUtils.logError(ex, false);
			// Any exception forces -1, even if a status code was already assigned.
			result = -1;
		}
		return result;
	}

	/**
	 * Uploads only the user's POIs and favorites, using the first key set for both the header and
	 * the body. On 200, returned share ids are stored as in saveItinerary, along with a sharing
	 * timestamp. The return values follow the same -1 / status / 1 rule.
	 */
	public static int syncFavorites(Database database, Context context) {
		int result = -1;
		JSONObject myData;

		try {

			myData = new JSONObject();
			myData.put("device_type", AppPreferences.getInstance(context).deviceInfo);
			myData.put("udid", AppUtils.getFlightNotificationId(context));

			// send guide in use
			Object[] guideData = GuideQueries.getSelectedGuideSummary(database);
			if (guideData != null && guideData.length >= 3) {
				myData.put("guide_sku", guideData[1]);
				myData.put("location", guideData[0]);
			}

			// authentication token
			myData.put("authentication_token", AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context));

			byte[] dic = StringUtils.encrypt(myData.toString().getBytes(StandardCharsets.UTF_8),
					StringUtils.buildKey(context.getString(R.string.LPUOKTYJRTHERGYT_sk), context.getString(R.string.LPUOKTYJRTHERGYT_em), context.getString(R.string.LPUOKTYJRTHERGYT_ss)));

			// send the POIs and favorites
			JSONObject itinerary = new JSONObject();
			itinerary.put("user_pois", Poi.loadPoiJsonArray(database));
			TripSync.putUserFavorites(database, itinerary);

			byte[] data = StringUtils.encrypt(itinerary.toString().getBytes(StandardCharsets.UTF_8),
					StringUtils.buildKey(context.getString(R.string.LPUOKTYJRTHERGYT_sk), context.getString(R.string.LPUOKTYJRTHERGYT_em), context.getString(R.string.LPUOKTYJRTHERGYT_ss)));
			final ApiResponse response = HttpUtils.requestWithBody("https://www.guideapp.example/save_user_favorites", true, new PartAction(MultipartBody.Part.createFormData("user_data[data]", Base64Utils.encode(data))), new HeaderAction("X-mTrip-Dict", Base64Utils.encode(dic)), context);
			switch (result = response.statusCode) {
			case HttpURLConnection.HTTP_OK: {
				String strResponse = (String) response.body;
				if (strResponse != null) {
					JSONObject jResponse = new JSONObject(strResponse);

					// get poi id & store if poi is new
					JSONObject jPoiIds = jResponse.optJSONObject("user_poi_ids");

					if (jPoiIds != null) {
						Iterator id = jPoiIds.keys();
						ContentValues cv = new ContentValues();
						try {
							while (id.hasNext()) {
								String local = id.next().toString();
								// Each POI that receives a share id is also stamped with the
								// current time in zsharedAt.
								cv.put("zsharedAt", Long.valueOf(StringUtils.currentTimestamp()));
								cv.put("zidshare", Integer.valueOf(jPoiIds.optInt(local)));
								database.update("ZPOI", "ZIDLOCAL like '" + local.replace("'", "''") + "'", cv);
								cv.clear();
							}
						} catch (Throwable th) {
							AppUtils.logError(th, false);
						}
					}
					result = 1;
				}
				break;
			}
			}

		} catch (Exception ex) {
			AppUtils.logError(ex, false);
			result = -1;
		}
		return result;
	}

	/**
	 * Builds one entry per favorite, using the same id order as the visits. A favorite with no
	 * usable id is added as an empty object. A cursor error is logged and the entries collected so
	 * far are kept. user_favorites is set even when the array is empty.
	 */
	private static void putUserFavorites(Database database, JSONObject itinerary) throws JSONException {

		JSONArray jFavorites = new JSONArray();
		try (Cursor favorites = Poi.queryFavorites(database)) {
			while (favorites != null && favorites.moveToNext()) {
				JSONObject jFavorite = new JSONObject();

				int poiId = favorites.getInt(favorites.getColumnIndex("ZA_ZIDMTRIP"));
				int shareId = favorites.getInt(favorites.getColumnIndex("ZA_ZIDSHARE"));
				String localId = favorites.getString(favorites.getColumnIndex("ZA_ZIDLOCAL"));

				if (poiId > 0) {
					jFavorite.put("poi_id", poiId);
				} else if (shareId > 0) {
					jFavorite.put("user_poi_id", shareId);
				} else if (!StringUtils.isEmpty(localId)) {
					jFavorite.put("poi_local_id", localId);
				}
				jFavorites.put(jFavorite);
			}
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		}
		itinerary.put("user_favorites", jFavorites);
	}

	/**
	 * Sends the same identifying request as fetchUserItineraries to the favorites endpoint. Any
	 * successful status is parsed as JSON; there is no 203 marker. Returns null on a failed status
	 * or on any exception.
	 */
	public static JSONObject fetchUserFavorites(Context context, Database database) {
		JSONObject jResponse = null;
		JSONObject myData;

		try {

			myData = new JSONObject();
			myData.put("device_type", AppPreferences.getInstance(context).deviceInfo);
			myData.put("udid", AppUtils.getFlightNotificationId(context));

			// send guide in use
			Object[] guideData = GuideQueries.getSelectedGuideSummary(database);
			if (guideData != null && guideData.length >= 3) {
				myData.put("guide_sku", guideData[1]);
				myData.put("location", guideData[0]);
			}

			// authentication token
			myData.put("authentication_token", AppPreferences.getInstance(context).loadUserInfo(context).getAuthenticationToken(context));

			String request = Base64Utils.encode(StringUtils.encrypt(myData.toString().getBytes(StandardCharsets.UTF_8),
					StringUtils.buildKey(context.getString(R.string.LPUOKTYJRTHERGYT_sk), context.getString(R.string.LPUOKTYJRTHERGYT_em), context.getString(R.string.LPUOKTYJRTHERGYT_ss))));

			// create request data for favorites
			ApiResponse response = HttpUtils.queryData("https://www.guideapp.example/get_user_favorites_with_user_pois", request, context);

			if (response.isSuccessful()) {
				// create JSONOBject with result
				String strResponse = (String) response.body;
				jResponse = new JSONObject(strResponse);
			}
		} catch (Exception ex) {
			AppUtils.logError(ex, false);
		}

		return jResponse;
	}
}
