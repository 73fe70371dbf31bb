package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.model.TransportOption;
import com.velbevik.database.Database;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * The ways to reach an accommodation (ZTRANSPORTOPTION rows, priced in US dollars) and their
 * prices shown in the user's currency.
 */
public final class PriceFormatter {

    private PriceFormatter() {
    }

    /**
     * The options of the accommodation (its zidmtrip), taxi first, then driving, then by
     * position, each titled with the accommodation's name. A price without a range is its own
     * range.
     */
    public static ArrayList<TransportOption> loadTransportOptions(int accommodationId, Database db) {
        ArrayList<TransportOption> options = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT (SELECT ZNAME FROM ZACCOMMODATION WHERE ZIDMTRIP=O.ZACCOMMODATIONID LIMIT 1),"
                        + " O.ZSYMBOL, O.ZTITLE, O.ZTOTALDURATION, coalesce(O.ZPRICELOW, O.ZPRICE, -1), coalesce(O.ZPRICEHIGH, O.ZPRICE, -1)"
                        + " FROM ZTRANSPORTOPTION O WHERE O.ZACCOMMODATIONID=?"
                        + " ORDER BY CASE WHEN O.ZKING='taxi' THEN 1 ELSE 0 END DESC, CASE WHEN O.ZTITLE='Drive' THEN 1 ELSE 0 END DESC, O.ZPOSITION ASC",
                new String[]{String.valueOf(accommodationId)})) {
            while (c != null && c.moveToNext()) {
                TransportOption option = new TransportOption();
                option.title = c.getString(0);
                option.iconText = c.getString(1);
                option.transportTitle = c.getString(2);
                option.duration = c.getDouble(3);
                option.minPrice = c.getDouble(4);
                option.maxPrice = c.getDouble(5);
                options.add(option);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return options;
    }

    /**
     * "min - max" (one price when they are equal or one is missing) of prices in currencyCode
     * (empty: US dollars) in the user's currency; "" when neither is positive.
     */
    public static String formatPrice(CurrencyRate userCurrency, CurrencyRate usd, NumberFormat format, double min, double max, String currencyCode) {
        CurrencyRate source = !StringUtils.isEmpty(currencyCode) && userCurrency != null && currencyCode.equalsIgnoreCase(userCurrency.name) ? userCurrency : usd;
        String low = min > 0 ? format(convert(min, source, userCurrency), format) : "";
        String high = max > 0 ? format(convert(max, source, userCurrency), format) : "";
        if (low.isEmpty() || high.isEmpty() || low.equals(high)) {
            return low.isEmpty() ? high : low;
        }
        return low + " - " + high;
    }

    /** The range low - high, else the price, in US dollars shown in the user's currency. */
    public static String formatPrices(CurrencyRate userCurrency, CurrencyRate usd, NumberFormat format, double price, double low, double high) {
        String range = formatPrice(userCurrency, usd, format, low, high, null);
        return !range.isEmpty() ? range : formatPrice(userCurrency, usd, format, price, price, null);
    }

    private static double convert(double value, CurrencyRate from, CurrencyRate to) {
        if (from == null || to == null || from == to || from.rate <= 0 || to.rate <= 0) {
            return value;
        }
        return value * to.rate / from.rate;
    }

    private static String format(double value, NumberFormat format) {
        return format != null ? format.format(value) : String.valueOf(Math.round(value));
    }
}
