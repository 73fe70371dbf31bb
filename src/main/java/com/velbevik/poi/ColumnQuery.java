package com.velbevik.poi;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.tools.StringUtils;

import java.util.Locale;

/**
 * The user's language as kept in the database (ZLANGUAGE.ZUSERLANGUAGE=1) and lookups of single
 * columns.
 */
public final class ColumnQuery {

    private ColumnQuery() {
    }

    /** The code of the language marked as the user's; null when none is. */
    public static String getSavedLanguage(Database database) {
        try (Cursor cursor = database.rawQuery("SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1", null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A saved language differs from the language the app runs in. */
    public static boolean needsLanguageUpdate(Database database, String savedLanguage) {
        return !StringUtils.isEmpty(savedLanguage)
                && !savedLanguage.equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    /** Marks the language of the code as the user's, and no other. */
    public static void setLanguage(Database database, String code) {
        ContentValues values = new ContentValues();
        values.put("ZUSERLANGUAGE", 0);
        database.update("ZLANGUAGE", "ZUSERLANGUAGE=1", values);
        values.put("ZUSERLANGUAGE", 1);
        database.update("ZLANGUAGE", "ZCODE=?", values, new String[]{String.valueOf(code)});
    }

    /**
     * The code when the selected guide offers that language, else the guide's default language;
     * null when the guide has no language configuration.
     */
    public static String resolveLanguage(Database database, String code) {
        try (Cursor cursor = database.rawQuery("SELECT ZLANGUAGE.ZCODE FROM ZLANGUAGECONFITEM"
                + " JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE"
                + " JOIN ZGUIDE ON ZGUIDE.ZLANGUAGECONF=ZLANGUAGECONFITEM.ZLANGUAGECONF AND ZGUIDE.ZISSELECTED=1"
                + " ORDER BY (ZLANGUAGE.ZCODE=?) DESC, ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE DESC LIMIT 1",
                new String[]{String.valueOf(code)})) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The values of the columns of the guide with the sku; null when there is no such guide. */
    public static String[] findByColumn(Database database, String[] columns, String sku) {
        try (Cursor cursor = database.query("ZGUIDE", columns, "ZSKU=?", new String[]{String.valueOf(sku)})) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = cursor.getString(i);
            }
            return values;
        }
    }
}
