package com.velbevik.poi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One itinerary of the user as listed by the server (get_user_itineraries "trips"), before it is
 * imported as the main trip by TripSync.importTrip.
 */
public final class TripSummary {

    /** The server id of the trip (ZTRIP.ZIDSHARE). */
    public int shareId;
    public String name;
    public int userId;
    public Date startDate;
    public Date endDate;
    /** The trip's page name on the web site. */
    public String webPage;
    public JSONArray visits;

    /** Missing dates read as now; missing visits as none. */
    public TripSummary(JSONObject json, SimpleDateFormat parser) throws ParseException {
        shareId = json.optInt("id");
        name = json.optString("name");
        userId = json.optInt("user_id");
        startDate = json.has("start_date") ? parser.parse(json.optString("start_date")) : new Date();
        endDate = json.has("end_date") ? parser.parse(json.optString("end_date")) : new Date();
        webPage = json.optString("web_page");
        visits = json.optJSONArray("visits") != null ? json.optJSONArray("visits") : new JSONArray();
    }
}
