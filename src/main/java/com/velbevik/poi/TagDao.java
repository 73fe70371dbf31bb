package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The travel tags of a voyage (ZTAGTRAVEL): "prod" tags are keyed by zidmtrip, the others by
 * zidshare, as in TripQueries.saveSuggestedPois.
 */
public final class TagDao {

    private TagDao() {
    }

    /** Stores each tag of the list; values is the caller's buffer, cleared for every tag. */
    public static void saveTags(Database database, JSONArray tags, ContentValues values) {
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag == null) {
                continue;
            }
            values.clear();
            values.put("zname", tag.optString("name"));
            values.put("ZSKU", tag.optString("product_sku"));
            if ("prod".equalsIgnoreCase(tag.optString("type"))) {
                values.put("zidmtrip", tag.optInt("id"));
            } else {
                values.put("zidshare", tag.optInt("id"));
            }
            database.insertOrReplace("ZTAGTRAVEL", values);
        }
        values.clear();
    }

    /**
     * The names of the tags of the list, translated when a translation is stored, joined by
     * "---###---" for PoiDetailUtils.fillTagLayout. Null when the list has no tag.
     */
    public static String buildTags(Database database, JSONArray tags) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag == null) {
                continue;
            }
            String name = tag.optString("name");
            try (Cursor cursor = database.rawQuery("SELECT " + LocalizedColumn.localized("T.ZNAME", "?")
                    + " FROM (SELECT 1) LEFT JOIN ZTRANSLATION T ON T.ZMODELTYPE='tag_travel' AND T.ZMODELIDSHARE=?"
                    + " AND T.zlanguage=(SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1) LIMIT 1",
                    new String[]{name, String.valueOf(tag.optInt("id"))})) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    name = cursor.getString(0);
                }
            }
            names.append(names.length() == 0 ? "" : "---###---").append(name);
        }
        return names.length() == 0 ? null : names.toString();
    }
}
