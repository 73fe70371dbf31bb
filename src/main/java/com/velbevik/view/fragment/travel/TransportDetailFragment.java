/*
 * Shows one transport booking, passed as a JSON string in the "mess" argument, in a full-screen
 * dialog, and lets its creator edit or delete it. showDialog builds the fragment and its
 * arguments, and onViewCreated hands the string to bindTransport, which fills every section and
 * wires the buttons. bindTransport also stores the departure airport name and location in fields.
 * The map route callback onLocationResult and the ride link in TravelLinksFragmentPart read those
 * fields later, so they hold data only after a bind and before onDestroy. For trains, an update
 * button refetches the voyage and runs bindTransport again on the same view.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.guides.R;
import com.velbevik.poi.TagDao;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.geo.GeoUtils;
import com.velbevik.time.TimeUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.BackgroundTask;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.transport.AlertDialogFragment;
import com.velbevik.view.fragment.transport.TransportFormFragment.TransportFormListener;
import com.velbevik.view.fragment.dialog2.PoiDetailUtils;
import com.velbevik.view.fragment.weather.WeatherFragment;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TransportDetailFragment extends BaseTravelFragment {
    /**
     * Departure airport name from the last bound JSON, or an empty string when the key is missing.
     * It is passed with departureLocation to the directions URL builder and shown as the departure
     * title.
     */
    private String departureAirport;
    /**
     * Departure coordinates built in bindTransport. It is package-visible because
     * TravelLinksFragmentPart.requestRide reads it directly from the owner fragment.
     */
    Location departureLocation;

    /**
     * Dismisses any dialog already shown under this class's name before showing a new one, so
     * repeated calls replace the open dialog instead of stacking copies. The same class-name
     * string is used as the tag for both calls, which is what lets the second call find the first.
     */
    public static void showDialog(FragmentManager fragmentManager, String mess) {
        dismissDialog(fragmentManager, TransportDetailFragment.class.toString());
        TransportDetailFragment fragment = new TransportDetailFragment();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("mess", mess);
        bundle.putBoolean("from_edit", false);
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, TransportDetailFragment.class.toString());
    }

    @Override
    public final boolean isFullScreen() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_dialog, container);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 51 and 5151 both lead to the map route.
        // A denial or an empty result does nothing.
        switch (requestCode) {
            case 51:
            case 5151:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The button id is passed to the location service so the result can be routed
                    // back to onLocationResult for that button. This is the same call made by
                    // requestRouteLocation.
                    startLocationService(R.id.mapRouteBtn, true);
                    return;
                }
                return;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on the bundle set in showDialog. Without it getArguments() returns null and this
        // line throws before anything is bound.
        bindTransport(view, getArguments().getString("mess"));
    }

    @Override
    public final void onLocationResult(int requestCode, int btnId, Location destination) {
        // Only the map route button is handled. The location delivered here is combined with the
        // stored departure location and airport name into a directions URL, which opens in the
        // browser. The cast requires the host activity to be a BaseMtripActivity.
        if (btnId == R.id.mapRouteBtn) {
            AppNavigator.openUrlInBrowser(MapDao.buildDirectionsUrlWithLabel(destination, this.departureLocation, this.departureAirport), (BaseMtripActivity) getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this runs, a late onLocationResult or a ride click would pass null values to their
        // URL builders instead of the last bound data.
        this.departureLocation = null;
        this.departureAirport = null;
    }

    @Override
    protected final void setupViews(View view) {
        super.setupViews(view);
        // The delete button starts hidden. bindTransport makes it visible again only when the
        // current user created the transport.
        view.findViewById(R.id.waitingDeleteBtn).setVisibility(View.GONE);
    }

    /**
     * Fills every section of the dialog from one transport JSON. It runs again after a train
     * update on the same view. For that reason each section sets its visibility explicitly instead
     * of relying on the layout default. Any exception, including bad
     * JSON, is logged and leaves the view partly bound.
     */
    private void bindTransport(final View view, String transportStr) {
        try {
            Context context = view.getContext();
            final JSONObject t = new JSONObject(transportStr);
            // The cache key is built from the logo URL through StringUtils.cacheKey and then
            // lowercased. The same URL therefore maps to the same cached file in the picture
            // directory across binds.
            String picUrl = t.optString("company_logo_small");
            ImageView logoIV = (ImageView) view.findViewById(R.id.hearderTransportLogoIV);
            if (StringUtils.isBlank(picUrl)) {
                logoIV.setVisibility(View.GONE);
            } else {
                logoIV.setVisibility(View.VISIBLE);
                PictureLoader.load("picture_company_logo_img_" + StringUtils.cacheKey(picUrl).toLowerCase(), picUrl, logoIV, StoragePaths.getInstance(context).getPictureDir());
            }
            boolean hasArr = false;
            boolean hasDep = false;
            JSONObject arrAirport = t.optJSONObject("transport_arrival_airport");
            TextView codeArrivalTitleTV = (TextView) view.findViewById(R.id.codeArrivalTitleTV);
            codeArrivalTitleTV.setVisibility(View.GONE);
            // An airport object that is present but has a blank iata counts as missing. hasArr
            // records whether a usable code exists for the pairing check below.
            if (!(arrAirport == null || StringUtils.isBlank(arrAirport.optString("iata")))) {
                hasArr = true;
                codeArrivalTitleTV.setVisibility(View.VISIBLE);
                codeArrivalTitleTV.setText(arrAirport.optString("iata"));
            }
            JSONObject depAirport = t.optJSONObject("transport_departure_airport");
            TextView codeDepartureTitleTV = (TextView) view.findViewById(R.id.codeDepartureTitleTV);
            codeDepartureTitleTV.setVisibility(View.GONE);
            if (!(depAirport == null || StringUtils.isBlank(depAirport.optString("iata")))) {
                hasDep = true;
                codeDepartureTitleTV.setVisibility(View.VISIBLE);
                codeDepartureTitleTV.setText(depAirport.optString("iata"));
            }
            String transportType = t.optString("transport_type");
            ((ImageView) view.findViewById(R.id.travelHeaderIV)).setImageResource(GuideUtils.getTransportDrawable(transportType));
            TextView iconTransportModeTV = (TextView) view.findViewById(R.id.iconTransportMode);
            iconTransportModeTV.setText(GuideUtils.getTransportIconCode(transportType));
            iconTransportModeTV.setTypeface(FontUtils.getIconTypeface(context));
            iconTransportModeTV.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreyColor_pressed));
            String depCity = t.optString("departure_city");
            String arrCity = t.optString("arrival_city");
            boolean hasDepCity = !StringUtils.isBlank(depCity);
            boolean hasArrCity = !StringUtils.isBlank(arrCity);
            TextView departureTitleTV = (TextView) view.findViewById(R.id.departureTitleTV);
            TextView arrivalTitleTV = (TextView) view.findViewById(R.id.arrivalTitleTV);
            // Each missing city is set to an empty string rather than left alone, so a rebind
            // after a train update cannot keep a city from the previous JSON.
            if (hasDepCity && hasArrCity) {
                departureTitleTV.setText(depCity);
                arrivalTitleTV.setText(arrCity);
            } else if (hasDepCity) {
                departureTitleTV.setText(depCity);
                arrivalTitleTV.setText("");
            } else if (hasArrCity) {
                departureTitleTV.setText("");
                arrivalTitleTV.setText(arrCity);
            } else {
                departureTitleTV.setText("");
                arrivalTitleTV.setText("");
            }
            // IATA codes are only shown as a pair, which overrides the per-airport visibility set
            // above. For example, a departure code with no arrival airport object hides the
            // departure code too.
            if (hasArr && hasDep) {
                codeArrivalTitleTV.setVisibility(View.VISIBLE);
                codeDepartureTitleTV.setVisibility(View.VISIBLE);
            } else {
                codeArrivalTitleTV.setVisibility(View.GONE);
                codeDepartureTitleTV.setVisibility(View.GONE);
            }
            String aircompany = t.optString("airline_company");
            boolean hasCompany = !StringUtils.isBlank(aircompany);
            String transportNumber = t.optString("transport_number");
            boolean hasTransportNumber = !StringUtils.isBlank(transportNumber);
            TextView transporNumberValueTV = (TextView) view.findViewById(R.id.transporNumberValueTV);
            transporNumberValueTV.setVisibility(View.VISIBLE);
            TextView companyValueTV = (TextView) view.findViewById(R.id.companyValueTV);
            companyValueTV.setVisibility(View.VISIBLE);
            View company_numberTV = view.findViewById(R.id.compNumberTL);
            company_numberTV.setVisibility(View.VISIBLE);
            // All three views are made visible first so each rebind starts from a known state.
            // Then four cases apply: both values fill both cells, both blank hides the whole row,
            // and only one present hides the other cell. In the both-blank case the old texts stay
            // in the hidden views.
            if (hasCompany && hasTransportNumber) {
                transporNumberValueTV.setText(transportNumber);
                companyValueTV.setText(aircompany);
            } else if (StringUtils.isBlank(aircompany) && StringUtils.isBlank(transportNumber)) {
                company_numberTV.setVisibility(View.GONE);
            } else if (hasCompany) {
                transporNumberValueTV.setVisibility(View.GONE);
                companyValueTV.setText(aircompany);
            } else if (hasTransportNumber) {
                companyValueTV.setVisibility(View.GONE);
                transporNumberValueTV.setText(transportNumber);
            }
            // This is stored in the field, not a local, because the route and ride actions read it
            // after binding.
            this.departureAirport = t.optString("departure_airport");
            boolean hasDepAirport = !StringUtils.isBlank(this.departureAirport);
            String depAddress = t.optString("departure_address");
            // The terminal line counts as present when either departure_terminal or
            // departure_address is non-blank, but only departure_address is written to the view
            // below.
            boolean hasDepTerminal = !StringUtils.isBlank(t.optString("departure_terminal")) || !StringUtils.isBlank(depAddress);
            StringUtils.isBlank(t.optString("departure"));
            String estimatedTransportDate = t.optString("estimated_departure");
            boolean hasEstimatedDep = !StringUtils.isBlank(estimatedTransportDate);
            // Style 1 is DateFormat.LONG for the date and 3 is DateFormat.SHORT for times, both
            // built for the locale from AppPreferences.
            DateFormat df = DateFormat.getDateInstance(1, AppPreferences.getLocale(context));
            DateFormat tf = DateFormat.getTimeInstance(3, AppPreferences.getLocale(context));
            boolean hasTime = false;
            // A value of -1 marks a departure or estimate that was not parsed. The day-delta code
            // below checks for values above 0 before using them.
            long timestampVs = -1;
            long estiVS = -1;
            boolean isTrain = "Train".equalsIgnoreCase(transportType);
            SimpleDateFormat parser = null;
            try {
                parser = DateFormats.createFormat();
                // A blank or unparsable departure throws ParseException here. That skips the rest
                // of this block, leaves timestampVs at -1 and leaves the date and time views as
                // they were.
                timestampVs = parser.parse(t.optString("departure")).getTime();
                ((TextView) view.findViewById(R.id.dateDepartureTV)).setText(df.format(Long.valueOf(timestampVs)));
                TextView timeDepartureTV = (TextView) view.findViewById(R.id.timeDepartureTV);
                TextView scheduledTimeDepartureTV = (TextView) view.findViewById(R.id.scheduledTimeDepartureTV);
                timeDepartureTV.setVisibility(View.GONE);
                scheduledTimeDepartureTV.setVisibility(View.GONE);
                // The date is shown for every transport type, but departure times only for trains
                // with departure_has_time set. With an estimate, the estimated time becomes the
                // main text and the scheduled time goes through the was_STRING format into the
                // second view.
                if (t.optBoolean("departure_has_time") && timestampVs > 0 && isTrain) {
                    hasTime = true;
                    if (hasEstimatedDep) {
                        timeDepartureTV.setVisibility(View.VISIBLE);
                        scheduledTimeDepartureTV.setVisibility(View.VISIBLE);
                        // estiVS is set only on this path. The estimated-arrival day delta below
                        // therefore stays 0 unless this train had both a time and an estimated
                        // departure.
                        estiVS = parser.parse(estimatedTransportDate).getTime();
                        timeDepartureTV.setText(tf.format(Long.valueOf(estiVS)));
                        scheduledTimeDepartureTV.setText(getString(R.string.was_STRING, new Object[]{tf.format(Long.valueOf(timestampVs))}));
                    } else {
                        timeDepartureTV.setVisibility(View.VISIBLE);
                        timeDepartureTV.setText(tf.format(Long.valueOf(timestampVs)));
                    }
                }
            } catch (ParseException e) {
                AppUtils.logError(e, false);
            }
            // Missing coordinates default to -500, which lies outside the legal latitude and
            // longitude ranges. When the departure airport object exists, only its latitude and
            // longitude are read, even if absent. departure_lat and departure_lng are used only
            // when there is no airport object.
            this.departureLocation = new Location("network");
            double lat = -500.0d;
            double lng = -500.0d;
            if (depAirport != null) {
                lat = depAirport.optDouble("latitude", -500.0d);
                lng = depAirport.optDouble("longitude", -500.0d);
            } else {
                lat = t.optDouble("departure_lat", -500.0d);
                lng = t.optDouble("departure_lng", -500.0d);
            }
            this.departureLocation.setLongitude(lng);
            this.departureLocation.setLatitude(lat);
            // showRoutes is one of the two conditions that later decide whether the directions row
            // appears.
            boolean showRoutes = LocationUtils.isValid(this.departureLocation);
            TextView terminalNumberTV = (TextView) view.findViewById(R.id.departureTerminalNumberTV);
            terminalNumberTV.setVisibility(View.VISIBLE);
            View depInfoLL = view.findViewById(R.id.depInfoLL);
            View depInfoTitle = view.findViewById(R.id.depInfoTitle);
            depInfoLL.setVisibility(View.VISIBLE);
            depInfoTitle.setVisibility(View.VISIBLE);
            // With no airport name, no terminal or address, and no train time, the section shows
            // only the city. If the city is blank too, the whole departure section and its title
            // are hidden.
            if (!(hasDepAirport || hasDepTerminal) && !hasTime) {
                if (StringUtils.isBlank(depCity)) {
                    depInfoLL.setVisibility(View.GONE);
                    depInfoTitle.setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.departureCityNameTV)).setText(depCity);
                    terminalNumberTV.setVisibility(View.GONE);
                }
            } else {
                if (hasDepAirport) {
                    ((TextView) view.findViewById(R.id.departureCityNameTV)).setText(this.departureAirport);
                } else {
                    view.findViewById(R.id.departureCityNameTV).setVisibility(View.GONE);
                }
                if (!hasDepTerminal) {
                    terminalNumberTV.setVisibility(View.GONE);
                } else if (!hasDepAirport || !this.departureAirport.equalsIgnoreCase(depAddress)) {
                    terminalNumberTV.setText(depAddress);
                } else {
                    terminalNumberTV.setVisibility(View.GONE);
                }
            }
            boolean hasArrTime = false;
            boolean hasDate = !StringUtils.isBlank(t.optString("arrival"));
            boolean hasEstimatedArr = !StringUtils.isBlank(t.optString("estimated_arrival"));
            long arrVs = -1;
            try {
                TextView timeArrDayDelta = (TextView) view.findViewById(R.id.timeArrivalDayNumberTV);
                TextView timeArrivalTV = (TextView) view.findViewById(R.id.timeArrivalTV);
                TextView scheduledTimeArrivalTV = (TextView) view.findViewById(R.id.scheduledTimeArrivalTV);
                TextView scheduledTimeArrivalDayNumberTV = (TextView) view.findViewById(R.id.scheduledTimeArrivalDayNumberTV);
                timeArrivalTV.setVisibility(View.GONE);
                timeArrDayDelta.setVisibility(View.GONE);
                scheduledTimeArrivalTV.setVisibility(View.GONE);
                scheduledTimeArrivalDayNumberTV.setVisibility(View.GONE);
                // Unlike the departure times, arrival times are not limited to trains. If
                // arrival_has_time is set but arrival is blank, parsing throws and every arrival
                // time view stays hidden.
                if (hasDate || t.optBoolean("arrival_has_time")) {
                    if (parser == null) {
                        parser = DateFormats.createFormat();
                    }
                    arrVs = parser.parse(t.optString("arrival")).getTime();
                }
                // arrVs stays -1 when no parse happened, so the time flag alone cannot show
                // anything.
                if (t.optBoolean("arrival_has_time") && arrVs > 0) {
                    if (hasEstimatedArr) {
                        long arrVsE = parser.parse(t.optString("estimated_arrival")).getTime();
                        timeArrivalTV.setVisibility(View.VISIBLE);
                        timeArrivalTV.setText(tf.format(Long.valueOf(arrVsE)));
                        int durationInDays = 0;
                        // The estimated day delta uses the estimated departure and arrival, each
                        // first reduced through TimeUtils.startOfDay. The delta is written with a
                        // sign, so 1 becomes "(+1)" and -1 becomes "(-1)". Zero leaves the label
                        // hidden.
                        if (estiVS > 0 && arrVsE > 0) {
                            durationInDays = (int) TimeUtils.daysBetween(TimeUtils.startOfDay(estiVS), TimeUtils.startOfDay(arrVsE));
                        }
                        if (durationInDays != 0) {
                            timeArrDayDelta.setVisibility(View.VISIBLE);
                            timeArrDayDelta.setText(durationInDays > 0 ? "(+" + durationInDays + ")" : "(" + durationInDays + ")");
                        }
                        scheduledTimeArrivalTV.setVisibility(View.VISIBLE);
                        int schelduledNbDay = 0;
                        // The scheduled delta compares scheduled departure and scheduled arrival.
                        // It is shown beside the scheduled time so the user sees both the estimate
                        // and the original plan.
                        if (timestampVs > 0 && arrVs > 0) {
                            schelduledNbDay = (int) TimeUtils.daysBetween(TimeUtils.startOfDay(timestampVs), TimeUtils.startOfDay(arrVs));
                        }
                        // When the day changes, the was_STRING wrapper goes on the day label and
                        // the scheduled time is plain. Otherwise the wrapper goes around the time
                        // itself, so the "was" text appears once either way.
                        if (schelduledNbDay != 0) {
                            scheduledTimeArrivalDayNumberTV.setVisibility(View.VISIBLE);
                            scheduledTimeArrivalDayNumberTV.setText(getString(R.string.was_STRING, new Object[]{schelduledNbDay > 0 ? "(+" + schelduledNbDay + ")" : "(" + schelduledNbDay + ")"}));
                            scheduledTimeArrivalTV.setText(tf.format(Long.valueOf(arrVs)));
                        } else {
                            scheduledTimeArrivalTV.setText(getString(R.string.was_STRING, new Object[]{tf.format(Long.valueOf(arrVs))}));
                        }
                    } else {
                        timeArrivalTV.setVisibility(View.VISIBLE);
                        timeArrivalTV.setText(tf.format(Long.valueOf(arrVs)));
                        int nbDay = 0;
                        // timestampVs is set whenever the departure date parsed, even for
                        // non-train transports, so a flight with an arrival time also gets a day
                        // delta. It stays 0 when the departure failed to parse.
                        if (timestampVs > 0) {
                            nbDay = (int) TimeUtils.daysBetween(TimeUtils.startOfDay(timestampVs), TimeUtils.startOfDay(arrVs));
                        }
                        if (nbDay != 0) {
                            timeArrDayDelta.setVisibility(View.VISIBLE);
                            timeArrDayDelta.setText(nbDay > 0 ? "(+" + nbDay + ")" : "(" + nbDay + ")");
                        }
                    }
                    // hasArrTime decides below whether the arrival section shows more than just
                    // the city.
                    hasArrTime = true;
                }
            } catch (ParseException e2) {
                // unparsable arrival times are left hidden
            }
            String arrivalAirport = t.optString("arrival_airport");
            String arrAddress = t.optString("arrival_address");
            boolean hasArrAirport = !StringUtils.isBlank(arrivalAirport);
            boolean hasArrAddress = !StringUtils.isBlank(t.optString("arrival_terminal")) || !StringUtils.isBlank(arrAddress);
            TextView arrivalCityNameTV = (TextView) view.findViewById(R.id.arrivalCityNameTV);
            TextView arrivalTerminalNumberTV = (TextView) view.findViewById(R.id.arrivalTerminalNumberTV);
            arrivalCityNameTV.setVisibility(View.VISIBLE);
            arrivalTerminalNumberTV.setVisibility(View.VISIBLE);
            View arrInfoLL = view.findViewById(R.id.arrInfoLL);
            View arrivalInfoTitle = view.findViewById(R.id.arrivalInfoTitle);
            arrInfoLL.setVisibility(View.VISIBLE);
            arrivalInfoTitle.setVisibility(View.VISIBLE);
            // This mirrors the departure section: the city alone when nothing else is known, or
            // the whole section hidden when the city is blank as well.
            if (!(hasArrAirport || hasArrAddress) && !hasArrTime) {
                if (StringUtils.isBlank(arrCity)) {
                    arrInfoLL.setVisibility(View.GONE);
                    arrivalInfoTitle.setVisibility(View.GONE);
                } else {
                    arrivalCityNameTV.setText(arrCity);
                    arrivalTerminalNumberTV.setVisibility(View.GONE);
                }
            } else {
                if (hasArrAirport) {
                    arrivalCityNameTV.setText(arrivalAirport);
                } else {
                    arrivalCityNameTV.setVisibility(View.GONE);
                }
                if (!hasArrAddress) {
                    arrivalTerminalNumberTV.setVisibility(View.GONE);
                } else if (!hasArrAirport || !arrivalAirport.equalsIgnoreCase(arrAddress)) {
                    arrivalTerminalNumberTV.setText(arrAddress);
                } else {
                    arrivalTerminalNumberTV.setVisibility(View.GONE);
                }
            }
            View classLL = view.findViewById(R.id.classLL);
            View seatLL = view.findViewById(R.id.seatLL);
            // Class and seat start hidden. Each appears only when user_infos is a non-empty object
            // with that value non-blank.
            classLL.setVisibility(View.GONE);
            seatLL.setVisibility(View.GONE);
            JSONObject flightInfoJSONO;
            boolean hasClass = false;
            boolean hasSeat = false;
            if (t.has("user_infos")) {
                flightInfoJSONO = t.optJSONObject("user_infos");
                if (!(flightInfoJSONO == null || flightInfoJSONO.length() <= 0)) {
                    String fligthClass = flightInfoJSONO.optString("transport_class");
                    String seatNumber = flightInfoJSONO.optString("seat_number");
                    hasClass = !StringUtils.isBlank(fligthClass);
                    hasSeat = !StringUtils.isBlank(seatNumber);
                    if (hasSeat) {
                        seatLL.setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.seatRefTV)).setText(seatNumber);
                    }
                    if (hasClass) {
                        classLL.setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.classRefTV)).setText(fligthClass);
                    }
                }
            }
            View flightDurationLL = view.findViewById(R.id.flightDurationLL);
            flightDurationLL.setVisibility(View.GONE);
            boolean hasDuration = false;
            long flightTime = t.optLong("transport_duration");
            // The duration is shown only when both ends carry a time or neither does. A mix of one
            // timed end and one date-only end hides it. For example, 5400 seconds becomes 5 400
            // 000 ms for formatPeriodShort.
            if (flightTime > 0 && ((t.optBoolean("departure_has_time") && t.optBoolean("arrival_has_time")) || (!t.optBoolean("departure_has_time") && !t.optBoolean("arrival_has_time")))) {
                hasDuration = true;
                // duration is given in seconds
                ((TextView) view.findViewById(R.id.flightDurationRefTV)).setText(AppUtils.formatPeriodShort(context, flightTime * 1000L));
                flightDurationLL.setVisibility(View.VISIBLE);
            }
            // Returns whether any fare detail was present. That feeds the additional-info decision
            // below.
            boolean hasExtraInfo = bindExtraInfo(view, t);
            String reservationNum = t.optString("reservation_reference");
            // A non-blank reservation_reference inside user_infos overrides the top-level one. An
            // empty or blank inner value keeps the top-level reference.
            if (t.has("user_infos")) {
                flightInfoJSONO = t.optJSONObject("user_infos");
                if (!(flightInfoJSONO == null || flightInfoJSONO.length() <= 0 || StringUtils.isBlank(flightInfoJSONO.optString("reservation_reference")))) {
                    reservationNum = flightInfoJSONO.optString("reservation_reference");
                }
            }
            boolean hasReservation = !StringUtils.isBlank(reservationNum);
            View reservationLL = view.findViewById(R.id.reservationLL);
            if (hasReservation) {
                reservationLL.setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.reservationRefTV)).setText(reservationNum);
            } else {
                reservationLL.setVisibility(View.GONE);
            }
            String transportCraft = t.optString("transport_craft");
            boolean hasCraft = !StringUtils.isBlank(transportCraft);
            View transportCraftLL = view.findViewById(R.id.transportCraftLL);
            if (hasCraft) {
                transportCraftLL.setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.transportCraftRefTV)).setText(transportCraft);
            } else {
                transportCraftLL.setVisibility(View.GONE);
            }
            // These flags are captured for the tag task because the additional-info panel can only
            // be decided once tags are known. A non-blank tag string also makes the panel visible.
            final boolean additionnalInfo = hasReservation || hasExtraInfo || hasDuration || hasCraft || hasClass || hasSeat;
            final Context context2 = context;
            final View view2 = view;
            // Tags are built off the main thread from the local database. onPostExecute skips all
            // view work if the view was destroyed in the meantime. loadTags returns null when
            // building fails.
            BackgroundTask backgroundTask = new BackgroundTask() {
                @Override
                public final Object doInBackground() {
                    return loadTags();
                }

                @Override
                public final void onPostExecute(Object result) {
                    super.onPostExecute((String) result);
                    if (!TransportDetailFragment.this.isViewDestroyed()) {
                        PoiDetailUtils.fillTagLayout((FlexboxLayout) view2.findViewById(R.id.tagFL), (String) result, false);
                        boolean hasTags = !StringUtils.isBlank((String) result);
                        if (additionnalInfo || hasTags) {
                            view2.findViewById(R.id.additionalInfoLL).setVisibility(View.VISIBLE);
                        } else {
                            view2.findViewById(R.id.additionalInfoLL).setVisibility(View.GONE);
                        }
                    }
                }

                private String loadTags() {
                    try {
                        return TagDao.buildTags(SharePostDao.getInstance(TransportDetailFragment.this.getContext()), t.optJSONArray("tags"));
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                        return null;
                    }
                }
            };
            backgroundTask.execute(new Void[0]);
            final WaitingButton deleteWB = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
            deleteWB.setVisibility(View.GONE);
            // Edit and delete controls appear only when hk_and_creator_id matches the logged-in
            // user's id. For anyone else the delete button stays hidden from the previous line.
            if (t.has("hk_and_creator_id") && t.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).loadUserInfo(context).userId) {
                this.editButton.setVisibility(View.VISIBLE);
                this.secondaryButton.setVisibility(View.VISIBLE);
                deleteWB.setVisibility(View.VISIBLE);
                this.editButton.setOnClickListener(new ClickWithLinkAndItem(this, transportType, t));
                // onTaskStarted disables the secondary button while the delete runs.
                // doInBackground calls the delete API and refetches the voyage whenever a response
                // object comes back. onTaskFinished re-enables the button on failure. On success
                // it notifies a listener and dismisses the dialog.
                deleteWB.setWaitingTask(new WaitingButton.WaitingTask() {
                    @Override
                    public final void onTaskStarted() {
                        TransportDetailFragment.this.secondaryButton.setEnabled(false);
                    }

                    @Override
                    public final Object doInBackground() {
                        Object deleted = null;
                        try {
                            int voyageId = t.optInt("voyage_id");
                            // A null result covers both a thrown exception and no response, and
                            // onTaskFinished treats either as failure. A response that is not
                            // successful still triggers the voyage refetch here.
                            deleted = TransportApi.deleteTransport(context2, voyageId, t.optInt("id"));
                            if (deleted != null) {
                                VoyageSync.fetchVoyage(voyageId, (BaseMtripActivity) TransportDetailFragment.this.getActivity());
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, true);
                        }
                        return deleted;
                    }

                    @Override
                    public final boolean onTaskFinished(Object result) {
                        if (TransportDetailFragment.this.isViewDestroyed()) {
                            return false;
                        }
                        if (result == null || !((ApiResponse<?>) result).isSuccessful()) {
                            TransportDetailFragment.this.secondaryButton.setEnabled(true);
                            return false;
                        }
                        TransportDetailFragment.this.secondaryButton.setEnabled(false);
                        // The parent fragment is checked before the activity, so at most one
                        // listener receives onDeleted.
                        if (TransportDetailFragment.this.getParentFragment() instanceof TransportFormListener) {
                            t.optString("transport_type");
                            ((TransportFormListener) TransportDetailFragment.this.getParentFragment()).onDeleted();
                        } else if (TransportDetailFragment.this.getActivity() instanceof TransportFormListener) {
                            t.optString("transport_type");
                            ((TransportFormListener) TransportDetailFragment.this.getActivity()).onDeleted();
                        }
                        TransportDetailFragment.this.dismiss();
                        return false;
                    }

                    @Override
                    public final boolean allowCancel() {
                        return true;
                    }
                });
            }
            View uberBtn = view.findViewById(R.id.uberRB);
            uberBtn.setVisibility(View.GONE);
            // The directions row shows when the departure location is valid or a departure airport
            // name exists. The ride button stays hidden unless the joined label resources are
            // non-blank and TravelLinksFragmentPart then finds the car service enabled.
            if (showRoutes || !StringUtils.isBlank(this.departureAirport)) {
                view.findViewById(R.id.directionLL).setVisibility(View.VISIBLE);
                String transportLabel = GuideUtils.joinStringResources(getContext(), R.string.ua_sk, R.string.ua_em, R.string.ua_ss);
                if (!StringUtils.isBlank(transportLabel)) {
                    new TravelLinksFragmentPart(this, uberBtn, transportLabel, depAirport).execute(new Void[0]);
                }
                view.findViewById(R.id.mapRouteBtn).setOnClickListener(new ClickBackAction(this));
            } else {
                view.findViewById(R.id.directionLL).setVisibility(View.GONE);
            }
            FragmentTransaction fragTrans = getChildFragmentManager().beginTransaction();
            try {
                // lat and lng are reused for the arrival point with the same -500 default. Again,
                // an arrival airport object takes priority over arrival_lat and arrival_lng.
                if (arrAirport != null) {
                    lat = arrAirport.optDouble("latitude", -500.0d);
                    lng = arrAirport.optDouble("longitude", -500.0d);
                } else {
                    lat = t.optDouble("arrival_lat", -500.0d);
                    lng = t.optDouble("arrival_lng", -500.0d);
                }
                WeatherFragment weatherFragment = (WeatherFragment) getChildFragmentManager().findFragmentByTag(WeatherFragment.class.toString());
                // A non-blank arrival city is enough for weather, even when both coordinates are
                // the -500 default.
                boolean isValidLocation = GeoUtils.isValidCoordinate(lat, lng) || !StringUtils.isBlank(arrCity);
                // A weather child is added once under its class tag. On a rebind the existing one
                // is updated in place, or removed when neither coordinates nor a city are usable.
                // The transaction is committed only when something is added or removed.
                if (weatherFragment == null && isValidLocation) {
                    fragTrans.add(R.id.fragment_container_weather, WeatherFragment.newInstance(arrCity, lat, lng), WeatherFragment.class.toString());
                    fragTrans.commit();
                } else if (weatherFragment != null) {
                    if (isValidLocation) {
                        weatherFragment.updateLocation(arrCity, lat, lng);
                    } else {
                        fragTrans.remove(weatherFragment);
                        fragTrans.commit();
                    }
                }
            } catch (Exception e3) {
                AppUtils.logError(e3, false);
            }
            View shareBtn = view.findViewById(R.id.shareBtn);
            shareBtn.setVisibility(View.GONE);
            final WaitingButton updateWB = (WaitingButton) view.findViewById(R.id.waitingUpdateBtn);
            // For trains, the update task refetches the voyage and loads this transport's string
            // from the local database by its id. A non-blank result is bound again onto the
            // current view, and then a listener receives onDismissed. The button is re-enabled
            // before the rebind, and the view check is repeated after it.
            if (isTrain) {
                updateWB.setVisibility(View.VISIBLE);
                final View updateBtn = view.findViewById(R.id.updateBtn);
                updateWB.setWaitingTask(new WaitingButton.WaitingTask() {
                    private String loadVisitTitle() {
                        try {
                            int voyageId = t.optInt("voyage_id");
                            VoyageSync.fetchVoyage(voyageId, (BaseMtripActivity) TransportDetailFragment.this.getActivity());
                            // A failure here returns null. That leaves the dialog as it was and
                            // only re-enables the button.
                            return TripQueries.loadVisitsById(SharePostDao.getInstance(TransportDetailFragment.this.getContext()), t.optInt("id"));
                        } catch (Exception e) {
                            AppUtils.logError(e, true);
                            return null;
                        }
                    }

                    @Override
                    public final Object doInBackground() {
                        return loadVisitTitle();
                    }

                    @Override
                    public final void onTaskStarted() {
                        updateBtn.setEnabled(false);
                    }

                    @Override
                    public final boolean onTaskFinished(Object result) {
                        String transportString = (String) result;
                        if (!TransportDetailFragment.this.isViewDestroyed()) {
                            updateBtn.setEnabled(true);
                        }
                        if (!TransportDetailFragment.this.isViewDestroyed() && !StringUtils.isBlank(transportString)) {
                            TransportDetailFragment.this.bindTransport(TransportDetailFragment.this.getView(), transportString);
                            if (!TransportDetailFragment.this.isViewDestroyed()) {
                                if (TransportDetailFragment.this.getParentFragment() instanceof TransportFormListener) {
                                    ((TransportFormListener) TransportDetailFragment.this.getParentFragment()).onDismissed();
                                } else if (TransportDetailFragment.this.getActivity() instanceof TransportFormListener) {
                                    ((TransportFormListener) TransportDetailFragment.this.getActivity()).onDismissed();
                                }
                            }
                        }
                        return false;
                    }

                    @Override
                    public final boolean allowCancel() {
                        return true;
                    }
                });
            } else {
                updateWB.setVisibility(View.GONE);
            }
            // The disclaimer goes with the train-only update and times, so it is shown for trains
            // and hidden otherwise.
            if (isTrain) {
                view.findViewById(R.id.disclamerTV).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.disclamerTV).setVisibility(View.GONE);
            }
        } catch (Exception e4) {
            AppUtils.logError(e4, false);
        }
    }

    /**
     * Opens the edit dialog as a child of this fragment with code 1, the transport type and the
     * JSON serialized back to a string. It is static and takes the fragment, so a listener object
     * holding that fragment can call it.
     */
    static void editTransport(TransportDetailFragment fragment, String transportType, JSONObject t) {
        AlertDialogFragment.show(fragment.getChildFragmentManager(), 1, transportType, t.toString());
    }

    /**
     * Same request as the permission-granted path in onRequestPermissionsResult. Its result is
     * handled by onLocationResult for the map route button.
     */
    static void requestRouteLocation(TransportDetailFragment fragment) {
        fragment.startLocationService(R.id.mapRouteBtn, true);
    }

    /**
     * Shows the fare details of user_infos (baggage allowance, benefits, cancellation conditions)
     * and tells whether there was any.
     */
    private boolean bindExtraInfo(View view, JSONObject transport) {
        JSONObject infos = transport.optJSONObject("user_infos");
        // Without a user_infos object, fillTravelInfo is not called and the fare views are left
        // untouched.
        if (infos == null) {
            return false;
        }
        String baggage = infos.optString("baggage_allowance");
        String benefits = infos.optString("benefits");
        String cancellation = infos.optString("cancellation_conditions");
        PoiDetailUtils.fillTravelInfo(baggage, benefits, cancellation, view);
        return !StringUtils.isEmpty(baggage) || !StringUtils.isEmpty(benefits) || !StringUtils.isEmpty(cancellation);
    }
}
