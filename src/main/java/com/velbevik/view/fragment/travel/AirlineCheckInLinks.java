/*
 * Reads airline check-in data from a trip's JSON. getCheckInLink looks up the per-language link
 * map under "transport_airline_check_in_links". It returns the entry for the user's language or
 * for "en", or null when the trip, the map or the chosen key is absent. getPreCheckInHours returns
 * how many hours before departure check-in opens, defaulting to 24.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.tools.AppPreferences;

public final class AirlineCheckInLinks
{
    public static String getCheckInLink(Context context, org.json.JSONObject voyageTrip)
    {
        org.json.JSONObject airlinksLinks;

        if (voyageTrip != null && voyageTrip.has("transport_airline_check_in_links"))
        {
            airlinksLinks = voyageTrip.optJSONObject("transport_airline_check_in_links");
            if (airlinksLinks != null && airlinksLinks.length() > 0)
            {
                String language = pickLanguage(context, airlinksLinks);
                if (airlinksLinks.has(language))
                {
                    return airlinksLinks.optString(language);
                }
            }
        }
        return null;
    }

    private static String pickLanguage(Context context, org.json.JSONObject linksObj)
    {
        String userLanguage = AppPreferences.getInstance(context).locale.getLanguage();
        if (linksObj.has(userLanguage))
        {
            return userLanguage;
        }
        if (linksObj.has("en"))
        {
        }

        return "en";
    }

    public static int getPreCheckInHours(org.json.JSONObject voyageTrip)
    {
        org.json.JSONObject airlinkAirlinks;
        int checkInTime = 24;

        airlinkAirlinks = voyageTrip.optJSONObject("transport_airline");
        if (airlinkAirlinks != null)
        {
            checkInTime = airlinkAirlinks.optInt("pre_check_in_time");
        }

        // optInt gives 0 when pre_check_in_time is missing or not numeric. Zero or a negative
        // value becomes 24, while a value such as 48 passes through.
        if (checkInTime <= 0)
        {
            checkInTime = 24;
        }
        return checkInTime;
    }
}
