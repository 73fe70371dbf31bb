package com.velbevik.poi;

import android.content.ContentValues;
import com.velbevik.database.Database;

/**
 * Airline check-in links of a flight destination, one ZAIRLINECOMPANY row per language; the trip
 * queries join them on ZDESTINATIONS and the user's language.
 */
public final class CheckInLinks {

    public static void save(Database database, String url, int destinationPk, String language) {
        ContentValues values = new ContentValues();
        values.put("ZDESTINATIONS", destinationPk);
        values.put("ZLANGUAGE", language);
        values.put("ZURL", url);
        database.insert("ZAIRLINECOMPANY", values);
    }
}
