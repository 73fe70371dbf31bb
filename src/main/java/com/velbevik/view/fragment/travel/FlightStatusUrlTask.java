/*
 * Builds the URL for a flight-related ancillary service (transfer, baggage insurance or lounge)
 * off the main thread. It replaces placeholders in the service's URL template with the route name,
 * departure airport, airline, flight number and date, then adds the cached currency name and the
 * affiliate id through ServiceKeys.buildUrl. The result opens in a web view dialog only while the
 * owning fragment is added.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ServiceKeys;
import com.velbevik.view.web.WebViewDialog;

final class FlightStatusUrlTask extends AsyncTask {
    final FlightInfoDialog dialog;
    final Context context;
    final AccommodationInfo accommodationInfo;
    /**
     * FlightInfoDialog.openFlightService fills this slot with the reservation number.
     */
    final String routeName;
    final String departureAirportIata;
    final String airlineCode;
    final String flight_number;
    final String departureDate;

    FlightStatusUrlTask(FlightInfoDialog dialog, Context context, AccommodationInfo accommodationInfo, String routeName, String departureAirportIata, String airlineCode, String flight_number, String departureDate) {
        super();
        this.dialog = dialog;
        this.context = context;
        this.accommodationInfo = accommodationInfo;
        this.routeName = routeName;
        this.departureAirportIata = departureAirportIata;
        this.airlineCode = airlineCode;
        this.flight_number = flight_number;
        this.departureDate = departureDate;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return assembleFlightStatsUrl();
    }

    @Override
    protected void onPostExecute(Object result) {

        String url = (String) result;
        super.onPostExecute(url);

        if (!StringUtils.isEmpty(url) && dialog.isAdded()) WebViewDialog.showDialog(dialog.getChildFragmentManager(), -1, url, true, true, false);
    }

    private String assembleFlightStatsUrl() {

        try {

            SharePostDao db = SharePostDao.getInstance(context);

            // A null flight number or date becomes an empty string. The departure IATA and airline
            // code go to replace unchanged, so a null there throws, which leads to the template
            // fallback below.
            String url = accommodationInfo.url.replace("---rn---", StringUtils.toTitleCase(routeName)).
                    replace("---dep_air_iata---", departureAirportIata).
                    replace("---airline---", airlineCode).
                    replace("---flight_num---", !StringUtils.isEmpty(flight_number) ? flight_number : "").
                    replace("---dep_date---", !StringUtils.isEmpty(departureDate) ? departureDate : "");

            CurrencyRate curr = CurrencyRate.loadCached(db);

            return ServiceKeys.buildUrl(context, url, curr != null ? curr.name : "", accommodationInfo.affiliateId);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        // On any exception the unfilled template URL is returned; the result is null only when the
        // service itself is null.
        return (accommodationInfo != null
                ? accommodationInfo.url
                : null);
    }
}
