/*
 * Builds the booking URL for a parking-rental service off the main thread by filling the
 * placeholders in the service's URL template, then shows it in a web view dialog if the fragment
 * is still added. The departure date and time fill the outbound placeholders. The first flight
 * landing time stored in the trip database fills the return placeholders, with a one-week
 * fallback. ServiceKeys.buildUrl then adds the cached currency name and the service's affiliate
 * id.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ServiceKeys;
import com.velbevik.view.web.WebViewDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class AirportTransferUrlTask extends AsyncTask {
    final FlightInfoDialog dialog;
    final Context context;
    final AccommodationInfo accommodationInfo;
    final String airport_iata;
    final String fidDepartureDate;
    final String fi_departure;

    AirportTransferUrlTask(FlightInfoDialog dialog, Context context, AccommodationInfo accommodationInfo, String airport_iata, String fidDepartureDate, String fi_departure) {
        super();
        this.dialog = dialog;
        this.context = context;
        this.accommodationInfo = accommodationInfo;
        this.airport_iata = airport_iata;
        this.fidDepartureDate = fidDepartureDate;
        this.fi_departure = fi_departure;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return assembleTransferUrl();
    }

    @Override
    protected void onPostExecute(Object result) {

        String url = (String) result;
        super.onPostExecute(url);

        // The isAdded check keeps the child fragment manager from being used after the dialog has
        // been detached.
        if (!StringUtils.isEmpty(url) && dialog.isAdded()) WebViewDialog.showDialog(dialog.getChildFragmentManager(), -1, url, true, true, false);
    }

    private String assembleTransferUrl() {

        try {

            SharePostDao db = SharePostDao.getInstance(context);

            String url = accommodationInfo.url.replace("---a_d_iata---", airport_iata);

            // A null or empty date or time becomes an empty string, because String.replace throws
            // on a null replacement.
            String fid_d_date = !StringUtils.isEmpty(fidDepartureDate) ? fidDepartureDate : "";
            String fid_d_time = !StringUtils.isEmpty(fi_departure) ? fi_departure : "";

            url = url.replace("---f_d_date---", fid_d_date);
            url = url.replace("---f_d_time---", fid_d_time);

            // A timestamp below 1 means no landing time was found, so the return slot becomes
            // seven days from now; run on the 3rd at 09:40, it gives the 10th at 09:40.
            long timestamp = TripQueries.getFirstFlightLandingTime(db);
            if (timestamp < 1) {

                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, 7);
                timestamp = c.getTimeInMillis();
            }
            // Both formatters use the device's default time zone, because none is set on them.
            String returnDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(timestamp);
            String returnTime = new SimpleDateFormat("HH:mm", Locale.US).format(timestamp);

            url = url.replace("---f_r_date---", returnDate);
            url = url.replace("---f_r_time---", returnTime);

            CurrencyRate curr = CurrencyRate.loadCached(db);

            url = ServiceKeys.buildUrl(context, url, curr != null ? curr.name : "", accommodationInfo.affiliateId);

            return url;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

        // On any exception the unfilled template URL is returned instead; the result is null only
        // when the service itself is null.
        return (accommodationInfo != null
                ? accommodationInfo.url
                : null);
    }
}
