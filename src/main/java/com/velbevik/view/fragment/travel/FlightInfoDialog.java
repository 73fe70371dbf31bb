/*
 * A full-screen flight detail dialog built from one flight JSON string passed in the arguments
 * under "mess". bindFlightInfo parses it and fills each section: status, airline, times, gates,
 * baggage, craft, passenger info, tags, amenities, services, check-in, airport photos, layover or
 * weather, and delay prediction. It starts several background tasks whose results are applied only
 * while the view still exists. The fields departureAirport and airportLocation are set during
 * binding and read later by the route and ride handlers and by the location callback. The static
 * helpers at the bottom serve click listeners and the sibling tasks, mostly taking the dialog as
 * their first argument.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Priority;
import com.github.anastr.speedviewlib.Speedometer;
import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.database.MapDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.GuideDownloadService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.TagDao;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.ride.RideUrls;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.time.TimeUtils;
import com.velbevik.geo.GeoUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.BackgroundTask;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.fragment.airport.FlightExtrasDialog;
import com.velbevik.view.fragment.airport.FlightFragmentLauncher;
import com.velbevik.view.fragment.dialog2.PoiDetailUtils;
import com.velbevik.view.fragment.flight.SearchFlightResultDialog;
import com.velbevik.view.fragment.flight.FlightLocationHelper;
import com.velbevik.view.fragment.flight.FlightPager;
import com.velbevik.view.fragment.dialog.TransportShareDialog;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.travel.TravelActions;
import com.velbevik.view.web.HtmlUtils;
import com.velbevik.view.web.WebViewDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FlightInfoDialog extends BaseTravelFragment implements FlightPager.PageListener,
        FlightLocationHelper.LocationListener {

    /**
     * The departure airport name from the flight JSON, used as the label of the directions URL.
     */
    String		departureAirport;
    /**
     * The departure airport coordinates, built during binding even when invalid (-500 when there
     * is no departure airport). Route, ride and location callbacks read it.
     */
    Location	airportLocation;

    public static void showFlightInfo(FragmentManager supportFragmentManager, String mess, int pos) {

        // The tag includes pos, so dialogs for different positions can coexist; showing the same
        // position again first calls dismissDialog with that tag.
        String tag = FlightInfoDialog.class.toString() + pos;

        dismissDialog(supportFragmentManager, tag);

        FlightInfoDialog fd = new FlightInfoDialog();
        fd.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle b = new Bundle();
		b.putString("mess", mess);
		b.putBoolean("from_edit", false);
		fd.setArguments(b);

        fd.show(supportFragmentManager, tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the instance references before removing the weather child fragment. The removal
        // is skipped once the child manager is destroyed, because a transaction there would throw.
        retainedState = null;
        airportLocation = null;
        departureAirport = null;

        Fragment f = getChildFragmentManager().findFragmentByTag(WeatherFragment.class.toString());
        if (f != null && !getChildFragmentManager().isDestroyed()) {
            getChildFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.voyage_transport_flight_dialog, container);
    }

    @Override
    public void onViewCreated(View view_, Bundle savedInstanceState) {

        super.onViewCreated(view_, savedInstanceState);

        String tag = getClass().getName();

        new Diagnostics();

        Bundle b = getArguments();

        // The arguments must hold "mess"; onFlightUpdated later calls bindFlightInfo again with
        // reloaded data for the same flight id.
        bindFlightInfo(view_, b.getString("mess"));
    }

    /**
     * Any exception during binding is logged and the dialog is dismissed, so malformed JSON closes
     * the screen.
     */
    private void bindFlightInfo(final View view_, String mess) {

        try {
            final Context context = view_.getContext();

            final JSONObject fi = new JSONObject(mess);

            final SimpleDateFormat dateFormatGmt = DateFormats.createFormat();

            String estimated_departure = fi.optString("estimated_departure");
            String fi_departure = fi.optString("departure");

            // Not shown anywhere; it is only passed on to the airport click listeners.
            int previous_flight_id = fi.optInt("previous_flight_id");
            final int next_flight_id = fi.optInt("next_flight_id");
            // The layover view is used only when the flight comes from a layover and has a
            // positive next flight id. It replaces the arrival section with the connection section
            // and suppresses the arrival photo.
            final boolean hasLayover = fi.optBoolean("from_layover") && next_flight_id > 0;

            final String airline_code = fi.optString("airline_code");
            final String flight_number = fi.optString("flight_number");
            // Prefers "airline_code flight_number", for example "XY 123", and falls back to
            // transport_number when either part is empty.
            String transport_number = !StringUtils.isEmpty(airline_code)
                    && !StringUtils.isEmpty(flight_number) ? airline_code + " " + flight_number : fi.optString("transport_number");

            // STATUS
            final TextView ctv = (TextView) view_.findViewById(R.id.cancelledTV);
            ctv.setVisibility(View.GONE);

            String destatus = "";
            String status;
            // A status appears only for tracked flights: cancelled first; then on time when there
            // is no estimate or it matches the schedule (a case-insensitive string comparison);
            // otherwise early or delayed.
            if (fi.optBoolean("is_tracked")) {
                if (fi.optBoolean("cancelled")) {
                    status = getString(R.string.Cancelled);
                    ctv.setText(status);
                    ctv.setBackgroundColor(ContextCompat.getColor(context, R.color.closedTodayColor));
                    ctv.setVisibility(View.VISIBLE);
                    destatus = status;
                } else if (StringUtils.isEmpty(estimated_departure)
                        || estimated_departure.equalsIgnoreCase(fi_departure)) {

                    status = getString(R.string.On_Time);
                    ctv.setText(status);
                    ctv.setBackgroundColor(ContextCompat.getColor(context, R.color.green));
                    ctv.setVisibility(View.VISIBLE);
                    destatus = status;
                } else if (!StringUtils.isEmpty(estimated_departure) && !StringUtils.isEmpty(fi_departure)
                        && !estimated_departure.equalsIgnoreCase(fi_departure)) {

                    // A schedule later than the estimate counts as early, so scheduled 10:00 and
                    // estimated 09:45 give Early departure; any other difference gives Delayed. An
                    // unparsable time throws and dismisses the dialog through the outer catch.
                    if (dateFormatGmt.parse(fi_departure).after(dateFormatGmt.parse(estimated_departure))) {
                        status = getString(R.string.Early_departure);
                        ctv.setText(status);
                    } else {
                        status = getString(R.string.Delayed);
                        ctv.setText(status);
                    }

                    ctv.setBackgroundColor(ContextCompat.getColor(context, R.color.closedTomorrowColor));
                    ctv.setVisibility(View.VISIBLE);
                    destatus = status;
                }
            }

            // LOGO
            String airline_company = fi.optString("airline_company");
            String url_logo = fi.optString("company_logo_small");

            StoragePaths sp = StoragePaths.getInstance(context);

            if (!StringUtils.isEmpty(url_logo)) {

                // The cache id comes from the normalized, lower-cased logo URL, so each URL maps
                // to one stable id.
                String id = "picture_company_logo_img_" + StringUtils.normalize(url_logo).toLowerCase();
                PictureLoader.load(id, url_logo,
                        (ImageView) view_.findViewById(R.id.hearderTransportLogoIV),
                        sp.getBasePath(), Priority.IMMEDIATE);
            } else {
                view_.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
            }

            // DEPARTURE & ARRIVAL & GATES
            final DateFormat timeFormatGmt = AppUtils.getDayMonthFormat(context);
            // The main times are shown in the app's locale using the short time style.
            final DateFormat simpleDateformat = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));

            String aterminal_arrival = fi.optString("estimated_arrival_terminal");
            String aterminal_departure = fi.optString("estimated_departure_terminal");
            // Estimated terminals take priority over scheduled ones for both the departure and
            // arrival sections.
            aterminal_arrival = StringUtils.isEmpty(aterminal_arrival) ? fi.optString("arrival_terminal")
                    : aterminal_arrival;
            aterminal_departure = StringUtils.isEmpty(aterminal_departure) ? fi.optString("departure_terminal")
                    : aterminal_departure;

            JSONObject taa = fi.optJSONObject("transport_arrival_airport");
            JSONObject tda = fi.optJSONObject("transport_departure_airport");

            // Guide names follow "<lower-case iata>_airport" and are empty only when the airport
            // object is missing, which skips the download request. An airport object without an
            // IATA code still gives "_airport", which is requested.
            final String dep_airport = tda != null ? tda.optString("iata").toLowerCase(Locale.ROOT) + "_airport" : "";
            final String arr_airport = taa != null ? taa.optString("iata").toLowerCase(Locale.ROOT) + "_airport" : "";

            if (!StringUtils.isEmpty(dep_airport)) {
                GuideDownloadService.request(getActivity(),
                        false,
                        true,
                        true,
                        dep_airport);
            }

            if (!StringUtils.isEmpty(arr_airport)) {
                GuideDownloadService.request(getActivity(),
                        false,
                        true,
                        true,
                        arr_airport);
            }

            TextView tvArrAirportIata = ((TextView) view_.findViewById(R.id.codeArrivalTitleTV));
            tvArrAirportIata.setVisibility(View.GONE);
            boolean hasArrAirportCode = false;
            if (taa != null) {
                String iata_arrival = taa.optString("iata");
                if (!StringUtils.isEmpty(iata_arrival)) {
                    hasArrAirportCode = true;
                    tvArrAirportIata.setVisibility(View.VISIBLE);
                    tvArrAirportIata.setText(iata_arrival);
                }
            }

            TextView tvDepAirportIata = (TextView) view_.findViewById(R.id.codeDepartureTitleTV);
            tvDepAirportIata.setVisibility(View.GONE);
            final View departureLayoutLounge = view_.findViewById(R.id.departureLoungeLL);
            departureLayoutLounge.setVisibility(View.GONE);
            boolean hasDepAitportCode = false;

            // Stays null without a departure airport; bindCheckInActions needs it to parse the
            // departure in the airport's zone.
            String departure_timezone_id = null;
            if (tda != null) {

                departure_timezone_id = tda.optString("time_zone_region_name");

                String depIATA = tda.optString("iata");
                if (!StringUtils.isEmpty(depIATA)) {
                    hasDepAitportCode = true;
                    tvDepAirportIata.setVisibility(View.VISIBLE);
                    tvDepAirportIata.setText(depIATA);
                }
            }

            String dcity = fi.optString("departure_city");
            dcity = StringUtils.toTitleCase(dcity);
            String acity = fi.optString("arrival_city");
            acity = StringUtils.toTitleCase(acity);

            ((TextView) view_.findViewById(R.id.departureTitleTV)).setText(dcity);
            ((TextView) view_.findViewById(R.id.arrivalTitleTV)).setText(acity);

            // The codes are shown only as a pair; if either airport lacks an IATA code, both are
            // hidden.
            tvArrAirportIata.setVisibility(hasArrAirportCode && hasDepAitportCode ? View.VISIBLE : View.GONE);
            tvDepAirportIata.setVisibility(hasArrAirportCode && hasDepAitportCode ? View.VISIBLE : View.GONE);

            boolean hasCompany = !StringUtils.isEmpty(airline_company);

            // TRANSPORTER NUMBER
            view_.findViewById(R.id.compNumberTL).setVisibility(View.VISIBLE);
            boolean hasNumber = !StringUtils.isEmpty(transport_number);
            view_.findViewById(R.id.transporNumberValueTV).setVisibility(View.VISIBLE);
            view_.findViewById(R.id.companyValueTV).setVisibility(View.VISIBLE);
            // Four outcomes: both values shown, the whole row hidden when both are empty, or only
            // the value that is present shown.
            if (hasCompany && hasNumber) {
                ((TextView) view_.findViewById(R.id.transporNumberValueTV)).setText(transport_number);
                ((TextView) view_.findViewById(R.id.companyValueTV)).setText(airline_company);
            } else if (StringUtils.isEmpty(airline_company) && StringUtils.isEmpty(transport_number)) {
                view_.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
            } else if (hasCompany) {
                view_.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
                ((TextView) view_.findViewById(R.id.companyValueTV)).setText(airline_company);
            } else if (hasNumber) {
                view_.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
                ((TextView) view_.findViewById(R.id.transporNumberValueTV)).setText(transport_number);
            }

            // -1 marks an unknown scheduled departure; the later "> 1" checks treat it the same as
            // a failed parse.
            long fidDepartureTime = -1;
            if (!StringUtils.isEmpty(fi_departure)) {
                try {

                    Date d = dateFormatGmt.parse(fi_departure);
                    fidDepartureTime = d.getTime();
                    if (fidDepartureTime > 1) {
                        ((TextView) view_.findViewById(R.id.dateDepartureTV)).setText(timeFormatGmt.format(fidDepartureTime));
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }

            // Kept in a field because openRoute and onLocationResult use it as the route label
            // after binding.
            departureAirport = fi.optString("departure_airport");
            String departureGate = fi.optString("estimated_departure_gate");

            boolean hasDepartureAirport = !StringUtils.isEmpty(departureAirport);
            boolean hasDepartureTerminal = !StringUtils.isEmpty(aterminal_departure);
            boolean hasDepartureEstimated = !StringUtils.isEmpty(estimated_departure);
            boolean hasDepartureGate = !StringUtils.isEmpty(departureGate);

            TextView depCity = ((TextView) view_.findViewById(R.id.departureCityNameTV));
            if (hasDepartureAirport) {
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(depCity, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                depCity.setText(departureAirport);
            } else {
                depCity.setText("-");
            }

            if (hasDepartureTerminal) {
                ((TextView) view_.findViewById(R.id.departureTerminalNumberTV)).setText(aterminal_departure);
            } else {
                ((TextView) view_.findViewById(R.id.departureTerminalNumberTV)).setText("-");
            }

            try {

                // With an estimate, the estimate is the main time, and the schedule shows as "was
                // …" when the flight has a scheduled time. Without one, the scheduled time is the
                // main time when known; otherwise both are hidden.
                if (hasDepartureEstimated) {
                    TextView tvDepTime = ((TextView) view_.findViewById(R.id.timeDepartureTV));
                    long tmpd = dateFormatGmt.parse(estimated_departure).getTime();
                    tvDepTime.setText(simpleDateformat.format(tmpd));
                    tvDepTime.setVisibility(View.VISIBLE);
                    if (fidDepartureTime > 1 && fi.optBoolean("departure_has_time")) {

                        TextView tvEstimated = ((TextView) view_.findViewById(R.id.departureEstimatedTV));
                        tvEstimated.setText(getString(R.string.was_STRING, simpleDateformat.format(fidDepartureTime)));
                        tvEstimated.setVisibility(View.VISIBLE);
                    } else {
                        view_.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
                    }
                } else {
                    view_.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
                    if (fidDepartureTime > 1 && fi.optBoolean("departure_has_time")) {
                        ((TextView) view_.findViewById(R.id.timeDepartureTV)).setText(simpleDateformat.format(fidDepartureTime));
                        view_.findViewById(R.id.timeDepartureTV).setVisibility(View.VISIBLE);
                    } else {
                        view_.findViewById(R.id.timeDepartureTV).setVisibility(View.GONE);
                        view_.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
                    }
                }
            } catch (ParseException e) {
                // A failed parse of the estimate only hides the "was" line; the main time view
                // keeps whatever visibility it already had.
                view_.findViewById(R.id.departureEstimatedTV).setVisibility(View.GONE);
            }

            if (hasDepartureGate) {
                ((TextView) view_.findViewById(R.id.gateDepartureNumberTV)).setText(departureGate);
            } else {
                ((TextView) view_.findViewById(R.id.gateDepartureNumberTV)).setText("-");
            }

            // -500 stands for a missing coordinate
            View headerDepInfoTitle = view_.findViewById(R.id.depInfoTitle);
            if (tda != null && GeoUtils.isValidCoordinate(tda.optDouble("latitude", -500.0), tda.optDouble("longitude", -500.0))) {
                headerDepInfoTitle.setVisibility(View.VISIBLE);
            } else {
                headerDepInfoTitle.setVisibility(View.GONE);
            }

            String arrivalAirport = fi.optString("arrival_airport");
            String arrivalGate = fi.optString("estimated_arrival_gate");
            String sfidArrivalTime = fi.optString("arrival");
            String fidEstimatedArrivalTime = fi.optString("estimated_arrival");

            boolean hasArrivalAirport = !StringUtils.isEmpty(arrivalAirport);
            boolean hasArrivalTerminal = !StringUtils.isEmpty(aterminal_arrival);
            boolean hasArrivalGate = !StringUtils.isEmpty(arrivalGate);
            boolean hasFidEstimatedArrivalTime = !StringUtils.isEmpty(fidEstimatedArrivalTime);
            boolean hasArrivalTime = !StringUtils.isEmpty(sfidArrivalTime);

            TextView arrCity = ((TextView) view_.findViewById(R.id.arrivalCityNameTV));
            if (hasArrivalAirport) {
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(arrCity, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                arrCity.setText(arrivalAirport);
            } else {
                arrCity.setText("-");
            }

            if (hasArrivalTerminal) {
                ((TextView) view_.findViewById(R.id.arrivalTerminalNumberTV)).setText(aterminal_arrival);
            } else {
                ((TextView) view_.findViewById(R.id.arrivalTerminalNumberTV)).setText("-");
            }

            String estimatedArrivalTimeStr = "";
            String arrivalDayDiffStr = "";

            try {
                // The scheduled arrival with a day offset against the scheduled departure day.
                // Departing 22:00 on the 5th and arriving 06:10 on the 6th gives "(+1) " and
                // "06:10"; the offset is dropped when the departure time is unknown, and a parse
                // failure leaves both empty.
                if (fi.optBoolean("arrival_has_time")) {
                    long tmpa = dateFormatGmt.parse(sfidArrivalTime).getTime();
                    long dt = TimeUtils.startOfDay(fidDepartureTime);
                    long ar = TimeUtils.startOfDay(tmpa);
                    int dayDiff = (int) TimeUtils.daysBetween(dt, ar);
                    if (dayDiff != 0 && fidDepartureTime > 1) arrivalDayDiffStr = (dayDiff > 0 ? "(+" + dayDiff + ") " : "(" + dayDiff + ") ");
                    if (tmpa > 1) {
                        estimatedArrivalTimeStr = simpleDateformat.format(tmpa);
                    }
                }
            } catch (ParseException ignored) {
            }

            String tmpEstimatedArrivalDayDiffStr = "";
            String tmpEstimatedArrivalTime = "";

            try {
                // For the estimated arrival, the day offset is measured from the estimated
                // departure when that exists too, and otherwise from the scheduled departure.
                if (hasFidEstimatedArrivalTime && hasDepartureEstimated && fi.optBoolean("arrival_has_time")) {
                    long tmpa = dateFormatGmt.parse(fidEstimatedArrivalTime).getTime();
                    tmpEstimatedArrivalTime = simpleDateformat.format(tmpa);

                    long etmpd = dateFormatGmt.parse(estimated_departure).getTime();
                    long etd = TimeUtils.startOfDay(etmpd);
                    long ar = TimeUtils.startOfDay(tmpa);
                    int dayDiff = (int) TimeUtils.daysBetween(etd, ar);
                    if (dayDiff != 0)
                        tmpEstimatedArrivalDayDiffStr = (dayDiff > 0 ? "(+" + dayDiff + ") " : "(" + dayDiff + ") ");
                } else if (hasFidEstimatedArrivalTime && fi.optBoolean("arrival_has_time")) {
                    // no estimated departure: day difference against the scheduled departure
                    long tmpa = dateFormatGmt.parse(fidEstimatedArrivalTime).getTime();
                    tmpEstimatedArrivalTime = simpleDateformat.format(tmpa);

                    long dt = TimeUtils.startOfDay(fidDepartureTime);
                    long ar = TimeUtils.startOfDay(tmpa);
                    int dayDiff = (int) TimeUtils.daysBetween(dt, ar);
                    if (dayDiff != 0 && fidDepartureTime > 1)
                        tmpEstimatedArrivalDayDiffStr = (dayDiff > 0 ? "(+" + dayDiff + ") " : "(" + dayDiff + ") ");
                }
            } catch (ParseException ignored) {
                tmpEstimatedArrivalDayDiffStr = "";
                tmpEstimatedArrivalTime = "";
            }

            TextView arrDayTv = (TextView) view_.findViewById(R.id.arrivalEstimatedDayNumberTV);
            TextView arrTimeTv = (TextView) view_.findViewById(R.id.arrivalEstimatedTV);
            TextView wasTv = (TextView) view_.findViewById(R.id.was_tv);
            view_.findViewById(R.id.arrival_time_ll).setVisibility(View.VISIBLE);
            wasTv.setVisibility(View.VISIBLE);

            // The estimated arrival takes the main slot, with the scheduled arrival and its offset
            // shown as "was …". A single available time is shown alone, and with neither the whole
            // arrival time row is hidden.
            if (!StringUtils.isEmpty(tmpEstimatedArrivalTime) && !StringUtils.isEmpty(estimatedArrivalTimeStr)) {

                arrTimeTv.setText(tmpEstimatedArrivalTime);
                arrDayTv.setText(tmpEstimatedArrivalDayDiffStr);
                wasTv.setText(getString(R.string.was_STRING, arrivalDayDiffStr + estimatedArrivalTimeStr));
            } else if (!StringUtils.isEmpty(tmpEstimatedArrivalTime)) {

                arrTimeTv.setText(tmpEstimatedArrivalTime);
                arrDayTv.setText(tmpEstimatedArrivalDayDiffStr);
                wasTv.setVisibility(View.GONE);
            } else if (!StringUtils.isEmpty(estimatedArrivalTimeStr)) {

                arrTimeTv.setText(estimatedArrivalTimeStr);
                arrDayTv.setText(arrivalDayDiffStr);
                wasTv.setVisibility(View.GONE);
            } else {
                view_.findViewById(R.id.arrival_time_ll).setVisibility(View.GONE);
                wasTv.setVisibility(View.GONE);
            }

            if (hasArrivalGate) {
                ((TextView) view_.findViewById(R.id.gateArrivalNumberTV)).setText(arrivalGate);
            } else {
                ((TextView) view_.findViewById(R.id.gateArrivalNumberTV)).setText("-");
            }

            // The arrival info block needs valid arrival coordinates; -500 stands in when latitude
            // or longitude is missing.
            if (taa != null && GeoUtils.isValidCoordinate(taa.optDouble("latitude", -500.0), taa.optDouble("longitude", -500.0))
                    ) {
                view_.findViewById(R.id.arrivalInfoTitle).setVisibility(View.VISIBLE);
                view_.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.VISIBLE);
            } else {
                view_.findViewById(R.id.arrivalInfoTitle).setVisibility(View.GONE);
                view_.findViewById(R.id.arrivalInfoContentTL).setVisibility(View.GONE);
            }

            String baggage_claim = fi.optString("baggage_claim");
            String estimated_baggage_calim = fi.optString("estimated_baggage_claim");

            boolean hasEstimatedBaggageClaim = !StringUtils.isEmpty(estimated_baggage_calim);

            view_.findViewById(R.id.baggageClaimTV).setVisibility(View.VISIBLE);
            ((TextView)view_.findViewById(R.id.baggageClaimTitleTV)).setText(String.format("%s:", getString(R.string.Baggage_claim)));
            view_.findViewById(R.id.baggageClaimTitleTV).setVisibility(View.VISIBLE);

            // The estimated claim takes priority over the scheduled one; with neither, the label
            // and value are hidden together.
            if (hasEstimatedBaggageClaim) {
                ((TextView) view_.findViewById(R.id.baggageClaimTV)).setText(estimated_baggage_calim);
            } else if (!StringUtils.isEmpty(baggage_claim)) {
                ((TextView) view_.findViewById(R.id.baggageClaimTV)).setText(baggage_claim);
            } else {
                view_.findViewById(R.id.baggageClaimTV).setVisibility(View.GONE);
                view_.findViewById(R.id.baggageClaimTitleTV).setVisibility(View.GONE);
            }

            // OPERATOR AND CRAFT
            String transport_name = fi.optString("operator_name");
            String operator_number = fi.optString("operator_number");

            boolean hasOpName = !StringUtils.isEmpty(transport_name);
            boolean hasOpNumber = !StringUtils.isEmpty(operator_number);

            String craft = fi.optString("transport_craft");
            craft = StringUtils.toTitleCase(craft);

            boolean hasCraft = !StringUtils.isEmpty(craft);

            // With an operator name and number the line reads "<craft> Operated by <operator>
            // (<number>)", the label colored light gray through HTML. A tracked flight without
            // operator data uses the airline and transport number instead, and otherwise the craft
            // is shown alone.
            if (hasOpName && hasOpNumber) {

                String who = craft + " ";
                who += HtmlUtils.colorize(context.getString(R.string.Operated_by), AppUtils.toHexColor(ContextCompat.getColor(context, R.color.light_gray)));
                who += " ";
                who += transport_name + " (" + operator_number + ")";

                craft = who;
            }
            else if (fi.optBoolean("is_tracked") && hasCompany && hasNumber && !StringUtils.isEmpty(airline_company) && !StringUtils.isEmpty(transport_number)) {

                String who = craft + " ";
                who += HtmlUtils.colorize(context.getString(R.string.Operated_by), AppUtils.toHexColor(ContextCompat.getColor(context, R.color.light_gray)));
                who += " ";
                who += airline_company + " ("+transport_number+")";

                craft = who;
            }

            if (!StringUtils.isEmpty(craft)) {
                ((TextView) view_.findViewById(R.id.transportCraftRefTV)).setText(AppUtils.fromHtml(craft));
                view_.findViewById(R.id.transportCraftLL).setVisibility(View.VISIBLE);
            } else {
                view_.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
            }

            final View fLink = view_.findViewById(R.id.baggage_policy);
            fLink.setVisibility(View.GONE);
            if (fi.has("transport_airline_baggage_allowance_links")) {

                JSONObject obligs = fi.optJSONObject("transport_airline_baggage_allowance_links");
                // The link language falls back from the user's locale to the app's default
                // language and then to "en"; with no match the row stays hidden.
                String linkUrl = obligs.optString(AppPreferences.getInstance(context).locale.getLanguage());
                if (StringUtils.isEmpty(linkUrl)) {
                    linkUrl = obligs.optString(AppConfig.getInstance(context).defaultLanguage);
                }
                if (StringUtils.isEmpty(linkUrl)) {
                    linkUrl = obligs.optString("en");
                }

                if (!StringUtils.isEmpty(linkUrl)) {
                    fLink.setVisibility(View.VISIBLE);
                    fLink.setOnClickListener(new FlightRideClickListener(this, linkUrl, fi, context));
                }
            }

            ((TextView)view_.findViewById(R.id.class_title_tv)).setText(String.format("%s:", getString(R.string.Class)));

            if (fi.has("user_infos")) {

                // Fills class, seat, travel conditions and e-ticket; an empty object leaves those
                // views as inflated.
                bindPassengerInfo(view_, context, fi.optJSONObject("user_infos"));

            }

            // COMPUTE FLIGHT DURATION
            boolean hasDuration = false;
            TextView flightDuration = (TextView) view_.findViewById(R.id.flightDurationRefTV);
            long fightDuration = fi.optLong("transport_duration");

            if (fightDuration > 0) {

                // transport_duration is in seconds, hence the conversion to milliseconds for
                // formatPeriodShort; zero or a missing value hides both the duration and its
                // separator dot.
                flightDuration.setText(AppUtils.formatPeriodShort(context, fightDuration * 1000));
                hasDuration = true;
            } else {
                flightDuration.setVisibility(View.GONE);
                view_.findViewById(R.id.dotSeparatorDSV).setVisibility(View.GONE);
            }

            // Final copies, so the tag task's callback can read them after this method has
            // returned.
            final boolean hasDurationFinal = hasDuration;

            final boolean hasClass = bindClasses(view_, fi);

            // RESERVATION
            String reservationNumber = CheckInScripts.getReservationReference(fi);

            boolean hasReservation = !StringUtils.isEmpty(reservationNumber);
            if (hasReservation) {

                ((TextView) view_.findViewById(R.id.reservationRefTV)).setText(reservationNumber);
            } else {
                ((TextView) view_.findViewById(R.id.reservationRefTV)).setText("-");
            }

            final boolean hasReservationFinal = hasReservation;
            final boolean hasClassFinal = hasClass;
            final String craftFinal = craft;

            // TAGS
            final BackgroundTask tagTask = new BackgroundTask() {

                @Override
                public Object doInBackground() {
                    return loadTags();
                }

                @Override
                public void onPostExecute(Object res) {

                    String tagsData = (String) res;

                    super.onPostExecute(tagsData);

                    if (!FlightInfoDialog.this.isViewDestroyed()) {

                        PoiDetailUtils.fillTagLayout(
                                (FlexboxLayout) view_.findViewById(R.id.tagFL),
                                tagsData,
                                false);

                        if (!hasDurationFinal && !hasReservationFinal && !hasCraft && !hasClassFinal
                                && StringUtils.isEmpty(craftFinal)) {

                            view_.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                            return;
                        }

                        if (taa == null && tda == null) {

                            View addInfoLo = view_.findViewById(R.id.additionalInfoLL);
                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) addInfoLo.getLayoutParams();
                            mlp.setMargins(mlp.leftMargin, 0, mlp.rightMargin, mlp.bottomMargin);

                            addInfoLo.setLayoutParams(mlp);
                            addInfoLo.requestLayout();
                        }
                    }
                }

                private String loadTags() {
                    try {
                        return TagDao.buildTags(SharePostDao.getInstance(FlightInfoDialog.this.getContext()), fi.optJSONArray("tags"));

                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }

                    return null;
                }
            };

            tagTask.execute(new Void[0]);

            // ON BOARD
            final View onBoardLayout = view_.findViewById(R.id.on_board_layout);
            onBoardLayout.setVisibility(View.GONE);

            if (fi.has("user_transport_amenities")) {

                JSONObject amenitns = fi.optJSONObject("user_transport_amenities");
                if (amenitns != null && amenitns.length() > 0) {

                    onBoardLayout.setVisibility(View.VISIBLE);

                    // Each amenity is an icon-font glyph, colored available or unavailable by its
                    // flag.
                    setFieldText(R.id.amenities_wifi_tv, "f", amenitns.optBoolean("has_wifi"));
                    setFieldText(R.id.amenities_food_tv, "e", amenitns.optBoolean("has_fresh_food"));
                    setFieldText(R.id.amenities_power_tv, "h", amenitns.optBoolean("has_power"));
                    setFieldText(R.id.amenities_entertainment_tv, "c", amenitns.optBoolean("has_entertainment"));

                    view_.findViewById(R.id.see_detail_amenities_tv).setOnClickListener(new FlightDetailClickListener(this, fi));
                }
            }

            // These rows start hidden; AirportServicesTask reveals them, and so does the
            // coordinate check below for the map button.
            final View mapRouteView = view_.findViewById(R.id.mapRouteBtn);
            mapRouteView.setVisibility(View.GONE);

            final View airportLink = view_.findViewById(R.id.airport_tranfer_link_tv);
            airportLink.setVisibility(View.GONE);

            final View purchaseBaggageProtection = view_.findViewById(R.id.purchase_baggage_protection);
            purchaseBaggageProtection.setVisibility(View.GONE);

            final View parkingRental = view_.findViewById(R.id.parking_rental_ll);
            parkingRental.setVisibility(View.GONE);

            final View uberRB = view_.findViewById(R.id.uberRB);
            uberRB.setVisibility(View.GONE);

            final View lyftLink = view_.findViewById(R.id.lyft_l);
            lyftLink.setVisibility(View.GONE);

            // Built even without a departure airport: the -500 coordinates then fail
            // LocationUtils.isValid, which keeps the route and ride features off.
            airportLocation = new Location(LocationManager.NETWORK_PROVIDER);
            double latitude = tda != null ? tda.optDouble("latitude") : -500.0;
            double longitude = tda != null ? tda.optDouble("longitude") : -500.0;

            airportLocation.setLongitude(longitude);
            airportLocation.setLatitude(latitude);

            boolean hasValidAirportLocation = LocationUtils.isValid(airportLocation);

            if (hasValidAirportLocation) {
                mapRouteView.setVisibility(View.VISIBLE);
                mapRouteView.setOnClickListener(new ActionClickNoArg(this));
            }

            // The lounge row handed over here is departureLayoutLounge, hidden earlier, which the
            // task reveals only when a lounge service exists.
            new AirportServicesTask(this, dcity, fi, estimated_departure, fi_departure, tda, airportLink, view_,
                    transport_number, reservationNumber, purchaseBaggageProtection, parkingRental,
                    departureLayoutLounge, hasValidAirportLocation, uberRB, context, mapRouteView, lyftLink)
                    .execute(new Void[0]);

            bindCheckInActions(view_, context, fi, fi_departure, departure_timezone_id);

            // Edit is offered only when hk_and_creator_id equals the stored user's id.
            editButton.setVisibility(View.GONE);

            if (fi.has("hk_and_creator_id")) {

                int hkAndCreatorId = fi.optInt("hk_and_creator_id");

                if (hkAndCreatorId == AppPreferences.getInstance(context).loadUserInfo(context).userId) {

                    editButton.setVisibility(View.VISIBLE);
                    editButton.setOnClickListener(new ActionClickWithItem(this, fi));
                }
            }

            // One listener serves both the departure guide row and the departure photo.
            final ActionClickWithDetails departureClickListener = new ActionClickWithDetails(
                    this,
                    tda,
                    destatus,
                    departureGate,
                    estimated_departure,
                    fi_departure,
                    hasDepartureGate,
                    fi,
                    aterminal_departure,
                    previous_flight_id);

            final View departureTravelGuide = view_.findViewById(R.id.dep_airport_guide_ll);
            final View arrivalTravelGuide = view_.findViewById(R.id.arr_airport_guide_ll);
            departureTravelGuide.setVisibility(View.GONE);
            arrivalTravelGuide.setVisibility(View.GONE);

            // Shows each airport guide row only when that guide is complete in the local database;
            // res[0] is departure and res[1] arrival, and null on error leaves both hidden.
            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return loadDBOpenStatus();
                }

                @Override
                protected void onPostExecute(Object result) {

                    Boolean[] res = (Boolean[]) result;
                    super.onPostExecute(result);

                    if (!isViewDestroyed() && res != null) {

                        departureTravelGuide.setVisibility(res[0] ? View.VISIBLE : View.GONE);
                        arrivalTravelGuide.setVisibility(res[1] ? View.VISIBLE : View.GONE);
                    }
                }

                private Boolean[] loadDBOpenStatus() {

                    try {

                        Boolean[] res = new Boolean[] {
                                tda != null && GuideQueries.isGuideComplete(SharePostDao.getInstance(getContext()), dep_airport, false, true, false),
                                taa != null && GuideQueries.isGuideComplete(SharePostDao.getInstance(getContext()), arr_airport, false, true, false)
                        };

                        return res;
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }

                    return null;
                }
            }.execute();

            departureTravelGuide.setOnClickListener(departureClickListener);

            final ActionClickWithDetailsAlt arrivalClickListener = new ActionClickWithDetailsAlt(this,
                    taa,
                    destatus,
                    arrivalGate,
                    fidEstimatedArrivalTime,
                    sfidArrivalTime,
                    hasArrivalGate,
                    fi,
                    aterminal_arrival,
                    previous_flight_id);

            arrivalTravelGuide.setOnClickListener(arrivalClickListener);

            // Airport photos get a fifth of the screen height and stay hidden until the image
            // callback reports a load; on error they stay hidden.
            int ph = AppPreferences.getInstance(context).screenHeight/5;
            if (tda != null && !StringUtils.isEmpty(tda.optString("iata"))) {

                final ImageViewWithCallBack back = (ImageViewWithCallBack) view_.findViewById(R.id.photo_airport_iv);
                back.setOnClickListener(departureClickListener);
                back.getLayoutParams().height = ph;
                back.setVisibility(View.GONE);
                back.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {
                        back.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onError() {

                        back.setVisibility(View.GONE);
                        return false;
                    }
                });

                // The logo path of the lower-cased IATA code is the local cache id for the static
                // map image, whose key parameter is joined from three string resources.
                String url_img = sp.getLogoPath(tda.optString("iata").toLowerCase());
                String url = "https://maps.googleapis.com/maps/api/staticmap?center="+tda.optDouble("latitude")+","+tda.optDouble("longitude")+"&zoom=14&size=640x640&key=%s";
                url = String.format(url,
                        GuideUtils.joinStringResources(context, R.string.mga_sk, R.string.mga_em,
                                R.string.mga_ss));
                PictureLoader.load(url_img, url, back, sp.getMapsKey(), Priority.IMMEDIATE);

            } else {

                view_.findViewById(R.id.photo_airport_iv).setVisibility(View.GONE);
            }

            // No arrival photo on a layover, because the connection section replaces the arrival
            // section.
            if (!hasLayover && taa != null && !StringUtils.isEmpty(taa.optString("iata"))) {

                final ImageViewWithCallBack back = (ImageViewWithCallBack) view_.findViewById(R.id.photo_airport_arr_iv);
                back.setOnClickListener(arrivalClickListener);
                back.getLayoutParams().height = ph;
                back.setVisibility(View.GONE);
                back.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {

                        back.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean onError() {

                        back.setVisibility(View.GONE);
                        return false;
                    }
                });

                PictureLoader.load(sp.getLogoPath(taa.optString("iata").toLowerCase()),
                        String.format("https://maps.googleapis.com/maps/api/staticmap?center="+taa.optDouble("latitude")+","+taa.optDouble("longitude")+"&zoom=14&size=640x640&key=%s",
                        GuideUtils.joinStringResources(context, R.string.mga_sk, R.string.mga_em,
                                R.string.mga_ss)),
                        back, sp.getMapsKey(), Priority.IMMEDIATE);
            } else {

                view_.findViewById(R.id.photo_airport_arr_iv).setVisibility(View.GONE);
            }

            final View groundTransportationLL = view_.findViewById(R.id.ground_transportation_ll);
            groundTransportationLL.setVisibility(View.GONE);

            // The row starts hidden, and the task shows it only when the arrival airport's guide
            // category has articles.
            new AirportGuideTask(this, taa, groundTransportationLL).execute(new Void[0]);

            final View layoverLayout = view_.findViewById(R.id.layover_layout);

            if (hasLayover) {

                // The remaining connection time is in seconds; multiplying by 1000L keeps the
                // conversion in long arithmetic.
                int connection_time = fi.optInt("to_layover_remaining_time");

                final TextView connectionTV = (TextView) view_.findViewById(R.id.connexion_time_tv);
                if (connection_time > 0) {

                    connectionTV.setVisibility(View.VISIBLE);
                    String ct = AppUtils.formatPeriodShort(getContext(), connection_time * 1000L);
                    connectionTV.setText(getString(R.string.Your_connection_time_is_STRING__, ct));
                } else {
                    connectionTV.setVisibility(View.GONE);
                }

                layoverLayout.setVisibility(View.VISIBLE);
                view_.findViewById(R.id.arrival_layout).setVisibility(View.GONE);
                view_.findViewById(R.id.go_to_next_flight_layout).setOnClickListener(new ActionClickWithPosition(this, next_flight_id));

            } else {
                layoverLayout.setVisibility(View.GONE);
                view_.findViewById(R.id.arrival_layout).setVisibility(View.VISIBLE);

                FragmentTransaction t = getChildFragmentManager().beginTransaction();

                //............... WEATHER .....................

                try {

                    double alat = taa != null ? taa.optDouble("latitude") : -500.0;
                    double alng = taa != null ? taa.optDouble("longitude") : -500.0;

                    boolean hasWeatherData	=    !StringUtils.isEmpty(acity);
                    boolean hasCoordinates	=    GeoUtils.isValidCoordinate(alat, alng);

                    // Weather is added only when there is an arrival city or valid arrival
                    // coordinates; otherwise the transaction is left uncommitted.
                    if (hasCoordinates || hasWeatherData) {

                        WeatherFragment title = WeatherFragment.newInstance(acity, alat, alng);
                        t.replace(R.id.fragment_container_weather, title, WeatherFragment.class.toString());
                        t.commit();
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }

            view_.findViewById(R.id.shareBtn).setOnClickListener(new ActionClickWithItemAlt(this, fi));
            bindDelayPrediction(fi, view_);

        } catch (Exception e) {
            AppUtils.logError(e, false);
            dismiss();
        }
    }

    private void setFieldText(int id, String txt, boolean set) {

        // Reads getView(), so it returns without effect when the fragment has no view.
        View v = getView();
        if (v == null) return;

        TextView tv = (TextView) v.findViewById(id);
        tv.setTypeface(FontUtils.getIconTypeface(getContext()));
        tv.setText(txt);
        tv.setTextColor(set ? availableColor : unavailableColor);
    }

    /**
     * True when the passenger infos hold a travel class, which bindPassengerInfo shows.
     */
    private boolean bindClasses(View view, JSONObject fi) {
        JSONObject infos = fi.optJSONObject("user_infos");
        return infos != null && !StringUtils.isEmpty(infos.optString("transport_class"));
    }

    private void openRouteUrl(Location departure, Location arrival, String departure_airport) {

        // Builds a directions URL from departure to arrival labelled with the airport name, and
        // opens it in the browser through the hosting activity.
        String url = MapDao.buildDirectionsUrlWithLabel(departure, arrival, departure_airport);
        AppNavigator.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
    }

    @Override
    public void onLocationResult(int requestCode, int id, Location loc) {

        // The route button opens directions from the received location, which is passed on even
        // when null, to the departure airport. The ride button needs both locations before it
        // posts a message to the activity and opens the ride URL.
        if (id == R.id.mapRouteBtn) {
            openRouteUrl(loc, airportLocation, departureAirport);
        }

        if (id == R.id.lyft_l && loc != null && airportLocation != null) {

            ((BaseMtripActivity) getActivity()).postArg(145);
            String urll = RideUrls.buildLyftUrl(loc, airportLocation);

            AppNavigator.openUrl(urll, getActivity());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both request codes lead to the same action: when the first result is granted, the
        // location service restarts for the route button.
        switch (requestCode) {
            case 5151:
            case 51: {

                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationService(R.id.mapRouteBtn, true);
                }
            }
        }
    }

    private void bindPassengerInfo(final View view, final Context context, JSONObject infos) {

        if (infos == null || infos.length() == 0) {

            return;
        }

        String cl = infos.optString("transport_class");
        // Known English class names map to localized strings, and anything else is shown as given;
        // the class row appears only when the value is non-empty.
        if ("Economy".equalsIgnoreCase(cl)) {
            cl = context.getString(R.string.Economy);
        } else if ("Premium Economy".equalsIgnoreCase(cl)) {
            cl = context.getString(R.string.Premium_Economy);
        } else if ("Business Class".equalsIgnoreCase(cl)) {
            cl = context.getString(R.string.Business_Class);
        } else if ("First Class".equalsIgnoreCase(cl)) {
            cl = context.getString(R.string.First_Class);
        }

        String seat_number = infos.optString("seat_number");
        boolean hasClass = !StringUtils.isEmpty(cl);
        if (hasClass) {

            view.findViewById(R.id.class_info).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.classRefTV)).setText(cl);
        }
        if (!StringUtils.isEmpty(seat_number)) {

            ((TextView) view.findViewById(R.id.seatRefTV)).setText(seat_number);
        } else {

            ((TextView) view.findViewById(R.id.seatRefTV)).setText("-");
        }

        String bag = infos.optString("baggage_allowance");
        String benefits = infos.optString("benefits");
        String cancelconds = infos.optString("cancellation_conditions");
        // Baggage, benefits and cancellation text are laid out by PoiDetailUtils, including when
        // they are empty.
        PoiDetailUtils.fillTravelInfo(bag, benefits, cancelconds, view);

        String e_ticket = infos.optString("e_ticket");

        if (!StringUtils.isEmpty(e_ticket)) {

            ((TextView) view.findViewById(R.id.e_ticket_title_tv)).setText(String.format("%s:", getString(R.string.E_ticket)));
            view.findViewById(R.id.e_ticket_info).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.e_ticketRefTV)).setText(e_ticket);
        }
    }

    static String formatIsoDate(String estimatedDeparture, String departure) {

        // The scheduled departure replaces the estimate whenever present, and a result is produced
        // only from it. With no scheduled departure the result is null even when an estimate
        // exists, and a parse failure is logged and also gives null.
        String res = null;
        try {
            if (StringUtils.isEmpty(estimatedDeparture)) {
                estimatedDeparture = "";
            }
            if (!StringUtils.isEmpty(departure)) {
                estimatedDeparture = departure;
            }
            if (!StringUtils.isEmpty(departure)) {
                res = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(DateFormats.createFormat().parse(estimatedDeparture));
            }
        } catch (ParseException e) {
            AppUtils.logError(e, false);
        }
        return res;
    }

    // time three hours before the departure
    static String formatTimeMinusHours(String estimatedDeparture, String departure) {

        // Uses the scheduled departure when present and the estimate otherwise, then subtracts
        // three hours and keeps only HH:mm; 01:30 gives 22:30 of the previous day. An empty input
        // or a failed parse gives null.
        String res = null;
        try {
            if (StringUtils.isEmpty(estimatedDeparture)) {
                estimatedDeparture = "";
            }
            if (!StringUtils.isEmpty(departure)) {
                estimatedDeparture = departure;
            }
            if (!StringUtils.isEmpty(estimatedDeparture)) {
                Calendar c = Calendar.getInstance();
                c.setTime(DateFormats.createFormat().parse(estimatedDeparture));
                c.add(Calendar.HOUR_OF_DAY, -3);
                res = new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime());
            }
        } catch (ParseException e) {
            AppUtils.logError(e, false);
        }
        return res;
    }

    /**
     * Both rows start hidden and are considered only when the departure airport has a time zone
     * id. The scheduled departure is parsed in that zone, and each row appears only while the time
     * check below allows it.
     */
    private void bindCheckInActions(final View view_, final Context context, final JSONObject fi, final String fi_departure, final String tzId) {

        final View chView = view_.findViewById(R.id.filghtCheckingLL);
        chView.setVisibility(View.GONE);

        final View mfLayout = view_.findViewById(R.id.manadgeFlightLL);
        mfLayout.setVisibility(View.GONE);

        if (!StringUtils.isEmpty(tzId)) {

            AsyncTask task = new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {

                    return loadItinerary();
                }

                @Override
                protected void onPostExecute(Object result) {

                    ItineraryDay itinerary = (ItineraryDay) result;
                    super.onPostExecute(itinerary);

                    if (!isViewDestroyed() && itinerary != null) {

                        try {

                            SimpleDateFormat dateFormatGmt = DateFormats.createFormat();

                            if (itinerary.userCanOnlineCheckIn) {

                                String url = AirlineCheckInLinks.getCheckInLink(context, fi);

                                if (!StringUtils.isEmpty(url)) {

                                    TimeZone tz = TimeZone.getTimeZone(tzId);
                                    dateFormatGmt.setTimeZone(tz);
                                    long dt = -1;
                                    try {
                                        dt = dateFormatGmt.parse(fi_departure).getTime();
                                    } catch (ParseException e) {
                                        AppUtils.logError(e, false);
                                    }
                                    // The difference is divided by 3600, converting seconds to
                                    // hours; the row appears only for a non-negative value. A
                                    // failed parse leaves dt at -1.
                                    double timeFromDeparture = (double) EventIntentService.getGmtTimeDiff(dt) / 60.f / 60.f;
                                    if (timeFromDeparture >= 0) {

                                        chView.setVisibility(View.VISIBLE);
                                        view_.findViewById(R.id.flightCheckBtn).setOnClickListener(new ActionClickWithTimeAndContext(FlightInfoDialog.this, dt, fi,
                                                url,
                                                context));
                                    }
                                }
                            }

                            if (itinerary.userCanManageFlight) {

                                String url = null;
                                // A "custom_website" location uses the itinerary's own URL.
                                // Otherwise the airline's per-language URL is used, with the same
                                // locale, default-language and "en" fallback as the baggage link.
                                if (itinerary != null && "custom_website".equalsIgnoreCase(itinerary.manageFlightLocation)) {

                                    url = itinerary.manageFlightWebsite;
                                } else if (fi.has("transport_airline_manage_flight_url")) {

                                    String lingvo = AppPreferences.getInstance(context).locale.getLanguage();
                                    JSONObject que = fi.optJSONObject("transport_airline_manage_flight_url");
                                    url = que.optString(lingvo);
                                    if (StringUtils.isEmpty(url)) {
                                        url = que.optString(AppConfig.getInstance(context).defaultLanguage);
                                    }
                                    if (StringUtils.isEmpty(url)) {
                                        url = que.optString("en");
                                    }
                                }

                                if (!StringUtils.isEmpty(url)) {

                                    TimeZone tz = TimeZone.getTimeZone(tzId);
                                    dateFormatGmt.setTimeZone(tz);
                                    long dt = -1;
                                    try {
                                        dt = dateFormatGmt.parse(fi_departure).getTime();
                                    } catch (ParseException e) {
                                        AppUtils.logError(e, false);
                                    }
                                    double timeFromDeparture = (double) EventIntentService.getGmtTimeDiff(dt) / 60.f / 60.f;
                                    if (timeFromDeparture >= 0) {

                                        mfLayout.setVisibility(View.VISIBLE);

                                        TextView mTv = (TextView) view_.findViewById(R.id.manadgeFlightBtn);
                                        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(mTv, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                        mTv.setOnClickListener(new FlightRouteClickListener(FlightInfoDialog.this, url, fi, context));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }
                }

                private ItineraryDay loadItinerary() {

                    try {

                        return VoyageQueries.getMainVoyageInfo(SharePostDao.getInstance(getContext()));
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }

                    return null;
                }
            };

            task.execute();
        }
    }

    /**
     * By position, the first argument is used as the airport code: when the "<code>_airport" guide
     * is complete it is selected and FlightFragmentLauncher opens it. Otherwise a maps URL from
     * the coordinates opens, or a map search on departureAirportIata, which the open*Airport
     * helpers fill with the airport name. A null result (view gone) does nothing.
     */
    final void openAirportGuide(final String mfDepartureCity, final String flight_number,
                           final String reservationNumber, final String fidDepartureDate,
                           final String fi_departure, final String airline_code,
                           final boolean hasAirportIata, final LatLong airport,
                           final String departureAirportIata, final int pos) {

        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                return checkAirportGuide();
            }

            @Override
            protected void onPostExecute(Object result) {

                Boolean hasAirportGuide = (Boolean) result;

                super.onPostExecute(hasAirportGuide);

                if (isViewDestroyed() || hasAirportGuide == null) return;

                if (hasAirportGuide) {

                    FlightFragmentLauncher
                            .launchFlight(
                                    getChildFragmentManager(),
                                    mfDepartureCity,
                                    flight_number,
                                    reservationNumber,
                                    fidDepartureDate,
                                    fi_departure,
                                    airline_code,
                                    hasAirportIata,
                                    pos);
                } else if (airport != null) {

                    String url = MapDao.buildMapsUrlFromStrings(String.valueOf(airport.latitude), String.valueOf(airport.longitude));
                    AppNavigator.openUrl(url, getActivity());
                } else if (!StringUtils.isEmpty(departureAirportIata)) {

                    String uri = "https://www.google.com/maps/search/?api=1&query=" + departureAirportIata;
                    AppNavigator.openUrl(uri, getActivity());
                }
            }

            private Boolean checkAirportGuide() {

                if (StringUtils.isEmpty(mfDepartureCity)) return Boolean.FALSE;

                try {

                    String article_dir_name = mfDepartureCity.toLowerCase(Locale.ROOT) + "_airport";
                    // The guide is selected in the background before the launch on the main
                    // thread.
                    if (GuideQueries.isGuideComplete(SharePostDao.getInstance(getContext()), article_dir_name, false, true, false)) {

                        GuideQueries.selectGuide(article_dir_name, SharePostDao.getInstance(getContext()));
                        return Boolean.TRUE;
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }

                return Boolean.FALSE;
            }
        };

        task.execute();
    }

    /**
     * The block is hidden unless "prediction" is an object. delay_index is clamped at zero and
     * scaled by ten onto the 0–100 gauge: index 7 gives 70, and index 12 is capped at 100. An
     * index of zero or less also hides the delay row, and any exception hides the whole block.
     */
    private void bindDelayPrediction(JSONObject fi, View view_) {

        View lumoLayout = view_.findViewById(R.id.lumoLayout);
        if (lumoLayout == null) return;

        lumoLayout.setVisibility(View.GONE);
        view_.findViewById(R.id.noLumoLL).setVisibility(View.GONE);

        if (!fi.has("prediction")) return;

        try {

            JSONObject prediction = fi.optJSONObject("prediction");
            if (prediction == null) return;

            lumoLayout.setVisibility(View.VISIBLE);

            Speedometer speedometer = (Speedometer) view_.findViewById(R.id.pointerSpeedometer);
            int delayIndex = Math.max(0, prediction.optInt("delay_index"));
            int speed = Math.max(0, Math.min(100, delayIndex * 10));
            SpeedGaugeView indicator = new SpeedGaugeView(getContext());
            float speedValue = speed;
            speedometer.setIndicator(indicator.setSpeedValue(speedValue));
            speedometer.setVisibility(View.VISIBLE);
            speedometer.setSpeedAt(speedValue);

            JSONArray distribution = prediction.optJSONArray("distribution");
            String risk = prediction.optString("risk", "");
            if (!StringUtils.isEmpty(risk)) {
                ((TextView) view_.findViewById(R.id.riskLevelTV)).setText(getRiskLabel(risk, getContext()));
            }

            setDistributionText(R.id.index1TitleTV, 0, distribution, view_);
            setDistributionText(R.id.index2TitleTV, 1, distribution, view_);
            setDistributionText(R.id.index3TitleTV, 2, distribution, view_);
            setDistributionText(R.id.index4TitleTV, 3, distribution, view_);

            if (delayIndex <= 0) {
                view_.findViewById(R.id.delayPredictionLL).setVisibility(View.GONE);
            }

            view_.findViewById(R.id.lumoLogoIV).setOnClickListener(new ActionClickSecond(this));
        } catch (Exception e) {
            lumoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The match is case-insensitive; unrecognised or unexpected values fall back to the
     * unknown-risk label.
     */
    private static String getRiskLabel(String risk, Context context) {

        if ("LOW".equalsIgnoreCase(risk)) {
            return context.getString(R.string.LOW_RISK);
        }
        if ("MODERATE".equalsIgnoreCase(risk)) {
            return context.getString(R.string.MODERATE_RISK);
        }
        if ("HIGH".equalsIgnoreCase(risk)) {
            return context.getString(R.string.HIGH_RISK);
        }
        if ("SEVERE".equalsIgnoreCase(risk)) {
            return context.getString(R.string.SEVERE_RISK);
        }
        return context.getString(R.string.UNKNOWN_RISK);
    }

    /**
     * Values are fractions printed as whole percents, so 0.254 shows "25 %". A missing entry gives
     * NaN from optDouble, and a null array throws, which hides the prediction block in the caller.
     */
    private static void setDistributionText(int id, int index, JSONArray distribution, View view) {

        ((TextView) view.findViewById(id)).setText(String.format("%.0f %%", Double.valueOf(distribution.optDouble(index) * 100.0)));
    }

    /**
     * Title-cases the ICAO code, so an upper-case code such as "ABC" becomes "Abc".
     */
    static String getAirlineIcao(JSONObject fi) {

        JSONObject airline = fi.optJSONObject("transport_airline");
        return StringUtils.toTitleCase(airline != null ? airline.optString("icao", "") : "");
    }

    /**
     * The result of requestLocationPermission decides the path: two codes stop here, one shows a
     * prompt to enable location in settings, and any other continues. After the GPS dialog check,
     * the last known location opens the ride URL at once. Without one, a location request for the
     * ride button starts, and its result arrives in onLocationResult.
     */
    static void openLyft(FlightInfoDialog dialog) {

        int permissionState = dialog.requestLocationPermission(52);
        if (permissionState != 1140 && permissionState != 1148) {

            if (permissionState == 1149) {

                Context context = dialog.getContext();
                AppNavigator.showProgressDialog(dialog.getChildFragmentManager(), context.getString(R.string.Cancel),
                        context.getString(R.string.Settings),
                        context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                                context.getString(R.string.app_icone_name)), 1445, null);
                return;
            }

            if (!((BaseMtripActivity) dialog.getActivity())
                    .showGpsDialogIfDisabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {

                Location location = LocationProvider.getInstance().getLastLocation();
                if (location == null) {

                    ((BaseMtripActivity) dialog.getActivity()).postEmptyMessage(145);
                    LocationService.ensureLocationEnabled((BaseMtripActivity) dialog.getActivity(), true, R.id.lyft_l, false);
                    return;
                }

                AppNavigator.openUrl(RideUrls.buildLyftUrl(location, dialog.airportLocation), dialog.getActivity());
            }
        }
    }

    static void requestRouteLocation(FlightInfoDialog dialog) {

        dialog.startLocationService(R.id.mapRouteBtn, true);
    }

    /**
     * The reservation number is passed in FlightStatusUrlTask's routeName slot, so it fills that
     * task's route-name placeholder.
     */
    static void openFlightService(FlightInfoDialog dialog, Context context, AccommodationInfo service,
                                  String departureAirportIata, String flightNumber, String departureDate,
                                  String reservationNumber, String airlineCode) {

        new FlightStatusUrlTask(dialog, context, service, reservationNumber, departureAirportIata, airlineCode,
                flightNumber, departureDate).execute(new Void[0]);
    }

    static void openParkingService(FlightInfoDialog dialog, Context context, AccommodationInfo service,
                                   String airportIata, String departureDate, String departureTime) {

        new AirportTransferUrlTask(dialog, context, service, airportIata, departureDate, departureTime)
                .execute(new Void[0]);
    }

    static void openAirlineLink(FlightInfoDialog dialog, String url, JSONObject fi, Context context) {

        AppNavigator.showWebDialog(-1, (BaseMtripActivity) dialog.getActivity(), url,
                TransportFormatter.getTitle(fi, context), fi.optInt("id"), false);
    }

    static void showFlightExtras(FlightInfoDialog dialog, JSONObject fi) {

        FlightExtrasDialog.show(dialog.getChildFragmentManager(), fi);
    }

    /**
     * Uses the last known location at once; otherwise it starts the location service, so
     * onLocationResult opens the route once a fix arrives.
     */
    static void openRoute(FlightInfoDialog dialog) {

        Location location = LocationProvider.getInstance().getLastLocation();
        if (location != null) {
            dialog.openRouteUrl(location, dialog.airportLocation, dialog.departureAirport);
            return;
        }
        dialog.startLocationService(R.id.mapRouteBtn, true);
    }

    static void editFlight(FlightInfoDialog dialog, JSONObject fi) {

        SearchFlightResultDialog.showFlightResult(dialog.getChildFragmentManager(), fi.toString(), true);
    }

    /**
     * Prefers the estimated time over the scheduled one and the estimated gate over
     * departure_gate, then passes the IATA code, status, gate, time, gate, terminal, false,
     * coordinates, airport name and previous flight id to openAirportGuide by position.
     */
    static void openDepartureAirport(FlightInfoDialog dialog, JSONObject airport, String status, String gate,
                                     String estimatedDeparture, String departure, boolean hasGate, JSONObject fi,
                                     String terminal, int previousFlightId) {

        if (airport != null) {
            dialog.openAirportGuide(airport.optString("iata"), status, gate,
                    StringUtils.isEmpty(estimatedDeparture) ? departure : estimatedDeparture,
                    hasGate ? gate : fi.optString("departure_gate"), terminal, false,
                    new LatLong(airport.optDouble("latitude"), airport.optDouble("longitude")),
                    airport.optString("name"), previousFlightId);
        }
    }

    /**
     * Mirrors openDepartureAirport with the arrival fields and true in the boolean slot.
     */
    static void openArrivalAirport(FlightInfoDialog dialog, JSONObject airport, String status, String gate,
                                   String estimatedArrival, String arrival, boolean hasGate, JSONObject fi,
                                   String terminal, int previousFlightId) {

        if (airport != null) {
            dialog.openAirportGuide(airport.optString("iata"), status, gate,
                    StringUtils.isEmpty(estimatedArrival) ? arrival : estimatedArrival,
                    hasGate ? gate : fi.optString("arrival_gate"), terminal, true,
                    new LatLong(airport.optDouble("latitude"), airport.optDouble("longitude")),
                    airport.optString("name"), previousFlightId);
        }
    }

    static void openNextFlight(FlightInfoDialog dialog, int flightId) {

        TravelActions.showActivityDetail((BaseMtripActivity) dialog.getActivity(), dialog.getChildFragmentManager(), null, flightId);
    }

    /**
     * Uses the activity's fragment manager rather than the child one, so the share dialog is not
     * tied to this fragment; failures are only logged.
     */
    static void shareFlight(FlightInfoDialog dialog, JSONObject fi) {

        try {
            TransportShareDialog.showTransportDialog(dialog.getActivity().getSupportFragmentManager(), fi.toString());
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    static void openLumoSite(FlightInfoDialog dialog) {

        WebViewDialog.showDialog(dialog.getChildFragmentManager(), -1, "https://thinklumo.com", true, true, false);
    }

    // shows a reminder while the check-in is not open yet, otherwise opens the check-in page
    static void startCheckIn(FlightInfoDialog dialog, long departureTime, JSONObject fi, String url, Context context) {

        // The seconds difference is divided by 3600, so with a 24-hour window a value of 30 opens
        // the reminder and a value of 20 opens the check-in page. Any earlier reminder with the
        // same tag is removed first, so only one exists at a time.
        double hoursToDeparture = EventIntentService.getGmtTimeDiff(departureTime) / 60.0 / 60.0;
        int preCheckingTime = AirlineCheckInLinks.getPreCheckInHours(fi);
        if (hoursToDeparture > preCheckingTime) {

            FragmentManager supportFragmentManager = dialog.getActivity().getSupportFragmentManager();
            try {
                FragmentTransaction t = supportFragmentManager.beginTransaction();
                Fragment previous = supportFragmentManager.findFragmentByTag("vtwocd");
                if (previous != null) {
                    t.remove(previous);
                }
                t.commit();
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }

            CheckInReminderDialog reminder = new CheckInReminderDialog();
            reminder.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
            Bundle bundle = new Bundle();
            bundle.putInt("preCheckingTime", preCheckingTime);
            reminder.setArguments(bundle);
            reminder.show(supportFragmentManager, "vtwocd");
            return;
        }

        AppNavigator.showWebDialog(-1, (BaseMtripActivity) dialog.getActivity(), url,
                TransportFormatter.getTitle(fi, context), fi.optInt("id"), true);
    }

    static void openCheckInLink(FlightInfoDialog dialog, String url, JSONObject fi, Context context) {

        AppNavigator.showWebDialog(-1, (BaseMtripActivity) dialog.getActivity(), url,
                TransportFormatter.getTitle(fi, context), fi.optInt("id"), true);
    }

    protected boolean isStandalone() {
        return true;
    }

    @Override
    public void onScreenShown() {
    }

    @Override
    public void onScreenHidden() {
    }

    @Override
    public void onCityChanged(String departureCity) {}

    /**
     * Reloads the flight by the id in the original arguments and rebinds the whole view with the
     * fresh JSON; the arguments themselves are not changed, so the id stays fixed.
     */
    @Override
    public void onFlightUpdated() {

        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                return loadTravelPrompt();
            }

            @Override
            protected void onPostExecute(Object result) {

                String flightInfo = (String) result;

                super.onPostExecute(flightInfo);

                if (isViewDestroyed() || StringUtils.isEmpty(flightInfo)) return;

                bindFlightInfo(getView(), flightInfo);
            }

            private String loadTravelPrompt() {

                String res = null;
                try {

                    res = TripQueries.loadVisitsById(SharePostDao.getInstance(getContext()),
                            new JSONObject(getArguments().getString("mess")).optInt("id"));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }

                return res;
            }
        };

        task.execute();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
