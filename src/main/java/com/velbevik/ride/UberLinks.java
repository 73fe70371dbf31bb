/*
 * Builds a ride-hailing deep link with the pickup fixed to the rider's location. The dropoff is
 * given by its coordinates, a nickname and an address, both passed through StringUtils.encode, and
 * the client id comes from key. The link is opened with AppNavigator.openUrl. Any exception, such
 * as one from a null dropoff, is swallowed, so nothing opens and the caller is not told.
 */
package com.velbevik.ride;

import android.content.Context;
import android.location.Location;

import com.velbevik.AppNavigator;
import com.velbevik.tools.StringUtils;

import java.util.Locale;

/**
 * Deep links for Uber.
 */
public final class UberLinks {

    private static String UBER_PICKUP_URL = "https://m.uber.com/ul/?action=setPickup&client_id=%s&pickup=my_location&dropoff[latitude]=%f&dropoff[longitude]=%f&dropoff[nickname]=%s&dropoff[formatted_address]=%s";

    public static void openUberPickup(Location dropoff, String address, String key, String nick, Context context) {
        try {
            String url = String.format(Locale.US, UBER_PICKUP_URL, key, dropoff.getLatitude(), dropoff.getLongitude(), StringUtils.encode(nick), StringUtils.encode(address));
            AppNavigator.openUrl(url, context);
        } catch (Exception e) {
        }
    }


}
