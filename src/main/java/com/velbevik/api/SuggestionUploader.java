/*
 * Sends locally stored user contributions (suggested POIs, POI corrections, correction pictures,
 * ratings and reviews) to the suggestion endpoint as multipart form posts, and marks or deletes
 * the local rows only after the server answers with success. The constructor gathers device,
 * product, language, location and udid strings once. For each request, buildPayload turns them
 * into JSON that is encrypted with dictionaryKey and Base64-encoded into the X-mTrip-Dict header,
 * next to an X-mTrip-Prod header of city SKU, a "|" and product info. uploadSuggestions wraps its
 * row loop in a database transaction and, when it finishes, ends that transaction and calls close
 * on the shared database that the other methods also read. The public running flag is checked by
 * the two row loops so a caller can stop them between rows.
 */
package com.velbevik.api;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.velbevik.database.Database;
import com.velbevik.database.ImageUtils;
import com.velbevik.guides.R;
import com.velbevik.http.FormBody;
import com.velbevik.http.HeaderMap;
import com.velbevik.http.HttpUtils;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiCorrection;
import com.velbevik.poi.PoiRating;
import com.velbevik.poi.Review;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

final public class SuggestionUploader {
    public static final MediaType PNG_TYPE = MediaType.get("image/png");
    private final MediaType textMediaType = null;
    private final MediaType jsonMediaType = null;
    /**
     * Sent as schema_version in every payload built by buildPayload.
     */
    private final int schemaVersion = 4;
    /**
     * Checked before each row in uploadSuggestions and uploadPictures; setting it to false from
     * outside stops the loop after the current row, and the method then commits or returns as
     * usual. The constructor resets it to true.
     */
    public boolean running = true;
    private Context context;
    public Database database;
    private String deviceInfo;
    private String productInfo;
    private String udid;
    private String location;
    private String language;
    /**
     * Key passed to StringUtils.encrypt for the X-mTrip-Dict payload; it stays null if building it
     * throws, because the constructor only logs that error.
     */
    private String dictionaryKey;

    //////////////////////////////////////////////////////////////////////////////////////////////////

    public SuggestionUploader(Context context, Database database) {
        this.context = context;
        this.database = database;
        running = true;

        // A failure while building the key is logged without rethrowing, so the uploader is still
        // constructed.
        try {
            dictionaryKey = StringUtils.buildKey(context.getString(R.string.sek_sk), context.getString(R.string.sek_em), context.getString(R.string.sek_ss));
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        productInfo = AppUtils.getProductInfo(context);

        // deviceInfo starts with a space and joins OS version, API level, device, model and
        // product into one string, later sent as device_type.
        deviceInfo = " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        deviceInfo += " OS API Level: " + Build.VERSION.SDK_INT;
        deviceInfo += " Device: " + Build.DEVICE;
        deviceInfo += " Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

        udid = AppUtils.getFlightNotificationId(context);
        // Lowercased with the default locale and read only here, so a later change of the selected
        // guide does not reach this instance's payloads.
        location = GuideQueries.getSelectedGuideName(this.database).toLowerCase(Locale.getDefault());

        language = AppPreferences.getLocale(context).getLanguage();
        language = AppPreferences.normalizeLanguage(language);
    }

    //-------------------------------------------------------------------------------------
    // Suggestions, PoiCorrections
    //-------------------------------------------------------------------------------------

    public boolean uploadSuggestions(String citySku) {
        getClass().getName();
        new Diagnostics();
        Cursor cursor = null;
        // Reflects the outcome of the last uploaded suggestion
        boolean rv = true;

        try {
            // The transaction opened here is ended in closeDatabase from the finally block; the
            // marks made by markPoiSuggested in the loop are kept only because
            // setTransactionSuccessful runs first on both the normal and the exception path.
            database.beginTransaction();

            cursor = Poi.querySuggestedPois(citySku, database);
            // Reused for every row; the poi_suggestion key is overwritten each time, so each
            // request carries only the current POI.
            org.json.JSONObject dataInfoObject = new org.json.JSONObject();
            org.json.JSONObject poiObject;
            Poi poi;

            // A null cursor skips the loop entirely, and the method then returns true.
            while (cursor != null && cursor.moveToNext() && running) {
                int dataId = cursor.getInt(cursor.getColumnIndex("_id"));
                poi = new Poi(dataId);
                poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE")));
                poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE")));
                poi.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME"));
                poi.picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
                poi.subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                poi.categoryId = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_ZIDMTRIP"));
                poi.description = cursor.getString(cursor.getColumnIndex("ZDESCRIPTION_ZTEXTHTML"));
                poi.phone = cursor.getString(cursor.getColumnIndex("ZA_ZPHONE"));
                poi.zip = cursor.getString(cursor.getColumnIndex("ZA_ZZIP"));
                poi.street = cursor.getString(cursor.getColumnIndex("ZA_ZSTREET"));
                poi.email = cursor.getString(cursor.getColumnIndex("ZA_ZEMAIL"));
                poi.houseNumber = cursor.getString(cursor.getColumnIndex("ZA_ZHOUSE_NUMBER"));
                poi.fax = cursor.getString(cursor.getColumnIndex("ZA_ZFAX"));

                // Wraps the POI's JSON so it nests under poi_suggestion as an object.
                poiObject = new org.json.JSONObject(poi.toJson());
                dataInfoObject.put("poi_suggestion", poiObject);
                FormBody formBody = new FormBody();
                formBody.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_suggestion")));
                // JSONObject.toString escapes a newline as a backslash followed by n; this replace
                // turns each such pair into a space, so a description "a", newline, "b" is sent as
                // "a b".
                formBody.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(jsonMediaType, dataInfoObject.toString().replace("\\n", " "))));


                // The picture part is added only when the file is present; a POI without a local
                // image is still sent, just without a picture.
                if (ImageUtils.fileExists(poi.picture, context)) {
                    String fileNameWithExtension = poi.picture;
                    String filePath = ImageUtils.resolvePath(poi.picture, context);
                    File file = new File(filePath);
                    // The part's filename is the stored picture name, while the uploaded bytes
                    // come from the resolved path.
                    formBody.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][][image]", fileNameWithExtension, RequestBody.create(PNG_TYPE, file)));
                }

                HeaderMap headers = new HeaderMap();
                headers.add("X-mTrip-Prod", citySku + "|" + productInfo);
                // Rebuilt for every row, so buildPayload reads the selected guide's update
                // timestamp again each time.
                headers.add("X-mTrip-Dict", Base64Utils.encode(StringUtils.encrypt(buildPayload().getBytes(StandardCharsets.UTF_8), dictionaryKey)));

                // Only a successful response marks the row, so rows that fail stay queued for a
                // later call; a failure leaves rv false unless a later row succeeds.
                if (HttpUtils.requestWithBody("https://suggest.guideapp.example/suggestions", false, formBody, headers, context).isSuccessful()) {
                    Poi.markPoiSuggested(database, poi.id, poi.picture);
                    rv = true;
                } else {
                    rv = false;
                }
            }
            // Marks the removals of sent suggestions as done, so they are not sent again.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception ends the loop, and the call reports false even if earlier rows were
            // sent. Removals of rows already sent are still kept.
            database.setTransactionSuccessful();
            rv = false;
        } finally {
            AppUtils.closeCursor(cursor);
            closeDatabase();
        }

        return rv;
    }

    /**
     * Ends the transaction opened in uploadSuggestions and then closes the shared database;
     * nothing happens when database is null.
     */
    private void closeDatabase() {
        if (database != null) {
            database.endTransaction();
            database.close();
        }
    }

    /**
     * Combines the fields set by the constructor with the selected guide's update timestamp,
     * integer-divided by 1000 (1234567 becomes 1234). A JSONException is swallowed, so the
     * returned string lacks any field that was not added before it.
     */
    private String buildPayload() {
        org.json.JSONObject dataInfoObject = new org.json.JSONObject();

        try {
            dataInfoObject.put("schema_version", schemaVersion);
            dataInfoObject.put("data_timestamp", GuideQueries.getSelectedUpdateTimestamp(database) / 1000);
            dataInfoObject.put("device_type", deviceInfo);
            dataInfoObject.put("language", language);
            dataInfoObject.put("udid", udid);
            dataInfoObject.put("location", location);

        } catch (org.json.JSONException e) {
            // NOP
        }

        return dataInfoObject.toString();
    }

    /**
     * Sends all stored corrections in one request. With none stored it returns true without a
     * request; on success it deletes every row of ZSUGGESTPOICORRECTION, on a failed response it
     * keeps them and returns false, and on an exception it logs it and returns true.
     */
    public boolean uploadCorrections() {
        getClass().getName();
        new Diagnostics();
        org.json.JSONArray jArr;

        try {
            jArr = PoiCorrection.loadPoiCorrectionsJson(database);

            if (jArr.length() <= 0) {
                return true;
            }

            org.json.JSONObject dataInfoObject = new org.json.JSONObject();
            dataInfoObject.put("poi_correction", jArr);
            FormBody formBody = new FormBody();

            formBody.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_correction")));
            formBody.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(jsonMediaType, dataInfoObject.toString().replace("\\n", " "))));

            HeaderMap headers = new HeaderMap();
            // The city SKU is looked up from the selected guide's SKU here, rather than passed in
            // as in uploadSuggestions, uploadRating and uploadReview.
            headers.add("X-mTrip-Prod", CityQueries.findCitySkuByGuide(database, GuideQueries.getSelectedSku(database)) + "|" + productInfo);
            headers.add("X-mTrip-Dict", Base64Utils.encode(StringUtils.encrypt(buildPayload().getBytes(StandardCharsets.UTF_8), dictionaryKey)));

            if (HttpUtils.requestWithBody("https://suggest.guideapp.example/suggestions", false, formBody, headers, context).isSuccessful()) {
                database.delete("ZSUGGESTPOICORRECTION", null, null);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return true;
        }
    }

    /**
     * Sends one request per picture row and returns true in every case. A failed send leaves its
     * row unmarked for a later call, and an exception on one row is logged while the loop moves on
     * to the next.
     */
    public boolean uploadPictures() {
        getClass().getName();
        new Diagnostics();
        // Columns are read by position: 0 is the POI id, 1 the picture name, 2 the correction row
        // id and 3 the city SKU.
        try (Cursor cursor = PoiCorrection.queryPicturesToSuggest(database)) {
            if (cursor == null || cursor.getCount() <= 0) {
                return true;
            }

            // Built once and shared by every request in this call, so all of them carry the same
            // payload.
            HeaderMap headers = new HeaderMap();
            headers.add("X-mTrip-Prod", CityQueries.findCitySkuByGuide(database, GuideQueries.getSelectedSku(database)) + "|" + productInfo);
            headers.add("X-mTrip-Dict", Base64Utils.encode(StringUtils.encrypt(buildPayload().getBytes(StandardCharsets.UTF_8), dictionaryKey)));

            // i counts only pictures actually sent, so the first request uses index 0, the second
            // index 1 and so on, even though each request holds a single picture.
            int i = 0;
            while (cursor.moveToNext() && running) {
                int dataId = cursor.getInt(0);
                String picture = cursor.getString(1);
                int rowId = cursor.getInt(2);
                String citySku = cursor.getString(3);

                try {
                    if (ImageUtils.fileExists(picture, context)) {
                        FormBody formBody = new FormBody();
                        formBody.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_correction")));
                        formBody.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + i + "][image]", picture, RequestBody.create(PNG_TYPE, new File(ImageUtils.resolvePath(picture, context)))));
                        formBody.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + i + "][poi_id]", null, RequestBody.create(textMediaType, String.valueOf(dataId))));
                        formBody.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + i + "][iphone_poi_id]", null, RequestBody.create(textMediaType, udid)));
                        formBody.addPart(MultipartBody.Part.createFormData("suggestion[pictures_attributes][" + i + "][city_sku]", null, RequestBody.create(textMediaType, citySku)));
                        i++;

                        if (HttpUtils.requestWithBody("https://suggest.guideapp.example/suggestions", false, formBody, headers, context).isSuccessful()) {
                            PoiCorrection.markPictureSuggested(database, rowId);
                        }
                    } else {
                        // Delete correction from the database if we don't have any image installed.
                        PoiCorrection.markPictureSuggested(database, rowId);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        return true;
    }

    //-------------------------------------------------------------------------------------

    public boolean uploadRating(String citySku) {
        getClass().getName();
        new Diagnostics();
        org.json.JSONArray jArr;

        try {
            if (AppConfig.isRatingUploadDisabled(context)) {
                PoiRating.markSuggestionsShown(database, citySku);
                return true;
            }

            // The identifier joins the selected guide's SKU and udid with "_", for example
            // "G1_abc", whereas uploadReview joins citySku and udid.
            jArr = PoiRating.getRatingsJson(database, citySku, GuideQueries.getSelectedSku(database) + "_" + udid);

            if (jArr.length() <= 0) {
                return true;
            }

            org.json.JSONObject dataInfoObject = new org.json.JSONObject();
            dataInfoObject.put("poi_rating", jArr);
            FormBody formBody = new FormBody();

            formBody.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_rating")));
            formBody.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(jsonMediaType, dataInfoObject.toString().replace("\\n", " "))));

            HeaderMap headers = new HeaderMap();
            headers.add("X-mTrip-Prod", citySku + "|" + productInfo);
            headers.add("X-mTrip-Dict", Base64Utils.encode(StringUtils.encrypt(buildPayload().getBytes(StandardCharsets.UTF_8), dictionaryKey)));

            if (HttpUtils.requestWithBody("https://suggest.guideapp.example/suggestions", false, formBody, headers, context).isSuccessful()) {
                PoiRating.markSuggestionsShown(database, citySku);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return true;
        }
    }

    //-------------------------------------------------------------------------------------

    public boolean uploadReview(String citySku) {
        getClass().getName();
        new Diagnostics();
        org.json.JSONArray jArr;

        try {
            jArr = Review.getUnsuggestedReviews(database, citySku, citySku + "_" + udid);

            if (jArr.length() <= 0) {
                return true;
            }

            org.json.JSONObject dataInfoObject = new org.json.JSONObject();
            dataInfoObject.put("poi_review", jArr);
            FormBody formBody = new FormBody();

            formBody.addPart(MultipartBody.Part.createFormData("suggestion[data_type]", null, RequestBody.create(textMediaType, "poi_review")));
            formBody.addPart(MultipartBody.Part.createFormData("suggestion[data]", null, RequestBody.create(jsonMediaType, dataInfoObject.toString().replace("\\n", " "))));

            HeaderMap headers = new HeaderMap();
            headers.add("X-mTrip-Prod", citySku + "|" + productInfo);
            headers.add("X-mTrip-Dict", Base64Utils.encode(StringUtils.encrypt(buildPayload().getBytes(StandardCharsets.UTF_8), dictionaryKey)));

            if (HttpUtils.requestWithBody("https://suggest.guideapp.example/suggestions", false, formBody, headers, context).isSuccessful()) {
                Review.markAlreadySuggested(database, citySku);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return true;
        }
    }
}
