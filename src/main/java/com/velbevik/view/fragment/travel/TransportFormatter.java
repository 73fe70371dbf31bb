package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.guides.R;

import org.json.JSONObject;

/**
 * Texts shown for a transport of the voyage.
 */
final class TransportFormatter {

    private TransportFormatter() {
    }

    /**
     * Title of the web page opened for a flight, for example "Flight to Paris: AF123".
     */
    static String getTitle(JSONObject transport, Context context) {
        return context.getString(R.string.Flight_to) + " " + transport.optString("arrival_city") + ": "
                + transport.optString("transport_number");
    }
}
