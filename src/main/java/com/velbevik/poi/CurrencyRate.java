/*
 * Reads rows of the ZCURRENCY table into CurrencyRate values and keeps two of them cached on the
 * AppSettings singleton. Lookups by name or id fall back to loadUsd when no row matches or the
 * query throws. They therefore return a non-null object that may still be empty, and isValid tells
 * such an object apart. loadCached fills cachedLocaleCurrency through loadForLocale, which takes
 * the code from the "currencyKey" preference or the device locale. loadSelected fills
 * cachedSelectedCurrency from the selected guide's city. Identity is the toString text shared by
 * equals and hashCode, and parse reads the five-field text form back.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public final class CurrencyRate {
    public double rate;
    public String name;
    public String longName;
    public String symbol;
    /**
     * Positive for a row read from ZCURRENCY. It is 0 for an empty object and for every
     * loadSelected result, because that query does not select this column.
     */
    public int idMtrip;

    public CurrencyRate() {
    }

    public CurrencyRate(int idMtrip) {
        this.idMtrip = idMtrip;
    }

    /**
     * Needs both a positive id and a non-blank name, so the empty USD fallback and every
     * loadSelected result are invalid.
     */
    public final boolean isValid() {
        return idMtrip > 0 && !StringUtils.isBlank(name);
    }

    /**
     * Rows come back ordered by zname. If a read fails midway, the error is logged and the rows
     * read so far are still returned. A failure before the first row gives an empty list, never
     * null.
     */
    public static ArrayList<CurrencyRate> loadAll(Database db) {
        ArrayList<CurrencyRate> res = new ArrayList<>();
        try (Cursor c = db.query("zcurrency", LocalizedColumn.columns, null, new String[]{}, "zname")) {
            while (c != null && c.moveToNext()) {
                CurrencyRate currency = new CurrencyRate();
                currency.name = c.getString(c.getColumnIndex("ZNAME"));
                currency.longName = c.getString(c.getColumnIndex("ZLONGNAME"));
                currency.symbol = c.getString(c.getColumnIndex("ZSYMBOL"));
                currency.rate = c.getDouble(c.getColumnIndex("ZRATE"));
                currency.idMtrip = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                res.add(currency);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return res;
    }

    /**
     * Never returns null. An unknown name or a failed query falls back to USD. If USD is missing
     * too, the result is an empty CurrencyRate.
     */
    private static CurrencyRate findByName(Database db, String name) {
        CurrencyRate currency = new CurrencyRate();
        try (Cursor c = db.query("ZCURRENCY", LocalizedColumn.columns, "ZNAME=?", new String[]{name})) {
            if (c != null && c.moveToFirst()) {
                String cName = c.getString(c.getColumnIndex("ZNAME"));
                String longName = c.getString(c.getColumnIndex("ZLONGNAME"));
                String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));

                currency.name = cName;
                currency.longName = longName;
                currency.symbol = symbol;
                currency.rate = c.getDouble(c.getColumnIndex("ZRATE"));
                currency.idMtrip = c.getInt(c.getColumnIndex("ZIDMTRIP"));
            } else {
                currency = loadUsd(db);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            currency = loadUsd(db);
        }
        return currency;
    }

    /**
     * Same lookup as findByName, keyed by ZIDMTRIP, with the id passed as a string argument. An id
     * with no row, such as 0, yields the USD row or, without one, an empty CurrencyRate.
     */
    public static CurrencyRate findById(Database db, int idMtrip) {
        CurrencyRate currency = new CurrencyRate();
        try (Cursor c = db.query("ZCURRENCY", LocalizedColumn.columns, "ZIDMTRIP=?", new String[]{String.valueOf(idMtrip)})) {
            if (c != null && c.moveToFirst()) {
                String cName = c.getString(c.getColumnIndex("ZNAME"));
                String longName = c.getString(c.getColumnIndex("ZLONGNAME"));
                String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));

                currency.name = cName;
                currency.longName = longName;
                currency.symbol = symbol;
                currency.rate = c.getDouble(c.getColumnIndex("ZRATE"));
                currency.idMtrip = c.getInt(c.getColumnIndex("ZIDMTRIP"));
            } else {
                currency = loadUsd(db);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            currency = loadUsd(db);
        }
        return currency;
    }

    /**
     * Never returns null. When no USD row exists or the query fails, the result is an empty
     * CurrencyRate with idMtrip 0 and name null.
     */
    public static CurrencyRate loadUsd(Database db) {
        CurrencyRate currency = new CurrencyRate();
        try (Cursor c = db.query("ZCURRENCY", LocalizedColumn.columns, "ZNAME=?", new String[]{"USD"})) {
            if (c != null && c.moveToFirst()) {
                String cName = c.getString(c.getColumnIndex("ZNAME"));
                String longName = c.getString(c.getColumnIndex("ZLONGNAME"));
                String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));

                currency.name = cName;
                currency.longName = longName;
                currency.symbol = symbol;
                currency.rate = c.getDouble(c.getColumnIndex("ZRATE"));
                currency.idMtrip = c.getInt(c.getColumnIndex("ZIDMTRIP"));
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return currency;
    }

    /**
     * The cache is checked for non-null first. A null result is stored too, so after a miss the
     * query runs again on the next call.
     */
    public static CurrencyRate loadSelected(Database db) {
        if (AppSettings.getInstance(db.context).cachedSelectedCurrency != null) {
            return AppSettings.getInstance(db.context).cachedSelectedCurrency;
        }
        CurrencyRate currency = null;
        // The query yields at most one row. If the left joins find no city or currency, no row
        // is returned and the result stays null. idMtrip is not selected, so it stays 0.
        try (Cursor c = db.rawQuery(" SELECT zcurrency.zname" +
                ",zcurrency.zlongname" +
                ",zcurrency.zsymbol" +
                ",zcurrency.zrate FROM zguide " +
                "LEFT JOIN zregiontype ON zregiontype.zsku='city' " +
                "LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype " +
                "LEFT JOIN zcurrency ON zcurrency.zidmtrip=zcity.zcurrency " +
                "WHERE  zguide.zisselected=1 AND zcurrency.zname IS NOT NULL AND TRIM(zcurrency.zname)<>'' " +
                "LIMIT 1 ", null)) {
            // take the first row that has a currency name
            while (c != null && c.moveToNext()) {
                String cName = c.getString(0);
                if (StringUtils.isBlank(cName)) {
                    continue;
                }
                currency = new CurrencyRate();
                currency.name = cName;
                currency.longName = c.getString(1);
                currency.symbol = c.getString(2);
                currency.rate = c.getDouble(3);
                break;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        AppSettings.getInstance(db.context).cachedSelectedCurrency = currency;
        return currency;
    }

    /**
     * Later calls get the same object while the cached field stays set. Null is returned only when
     * an exception is caught here.
     */
    public static CurrencyRate loadCached(Database db) {
        try {
            CurrencyRate c = AppSettings.getInstance(db.context).cachedLocaleCurrency;
            if (c != null) {
                return c;
            }
            else {
                CurrencyRate currency = CurrencyRate.loadForLocale(db);
                AppSettings.getInstance(db.context).cachedLocaleCurrency = currency;
                return currency;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * The "currencyKey" preference wins; its default is the currency code GuideUtils maps from the
     * default locale. If building that code throws, USD is loaded directly, and null comes back
     * only when db is null.
     */
    public static CurrencyRate loadForLocale(Database db) {
        try {
            return findByName(db, AppPreferences.getInstance(db.context).getString("currencyKey", GuideUtils.getCurrencyForLocale(Locale.getDefault()).getCurrencyCode()));
        } catch (Exception e) {
            AppUtils.logError(e, false);
            if (db != null) {
                return CurrencyRate.loadUsd(db);
            }
            return null;
        }
    }

    /**
     * Reads name---###---longName---###---symbol---###---rate---###---idMtrip; for example
     * "EUR---###---Euro---###---€---###---0.92---###---12" gives rate 0.92 and idMtrip 12. Blank
     * text gives null. Fewer than five parts, or a non-numeric rate or id, throws, and the
     * exception is not caught here.
     */
    public static CurrencyRate parse(String text) {
        if (!AppUtils.isBlank(text)) {
            String[] split = text.split("---###---");
            CurrencyRate currency = new CurrencyRate();
            String name = split[0];
            String longName = split[1];
            String symbol = split[2];
            currency.name = name;
            currency.longName = longName;
            currency.symbol = symbol;
            currency.rate = Double.valueOf(split[3]);
            currency.idMtrip = Integer.valueOf(split[4]);
            return currency;
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        return toString().equalsIgnoreCase(obj.toString());
    }

    @Override
    public final int hashCode() {
        return StringUtils.hashIgnoreCase(toString());
    }

    @Override
    public final String toString() {
        return name + "(" + symbol + ")";
    }

}
