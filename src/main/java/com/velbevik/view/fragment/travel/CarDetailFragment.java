/*
 * Builds a full-screen dialog that shows one car transport from a JSON string, and wires up its
 * edit, delete, directions, ride-request and weather actions. showTransportDialog creates and
 * shows the dialog. onViewCreated then parses the JSON, fills or hides each section, and starts
 * two background tasks whose results decide whether the tag area and the ride button appear. The
 * departure point and airport name are kept in fields so that the later location callback and the
 * ride request can use them, and onDestroy clears them. Deletion runs through a WaitingButton task
 * that calls the transport API, fetches the voyage again and notifies a TransportFormListener.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.AppNavigator;
import com.velbevik.api.TransportApi;
import com.velbevik.http.ApiResponse;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.TagDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.ride.UberLinks;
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
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog2.PoiDetailUtils;
import com.velbevik.view.fragment.transport.TransportFormFragment;
import com.velbevik.view.fragment.weather.WeatherFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONObject;

/**
 * Full-screen detail dialog for one car transport (the "Car" type, with pick-up and drop-off; trains,
 * buses and the rest have TransportDetailFragment). It is built only from the JSON string in the
 * "mess" argument. Each section whose fields are empty is hidden rather than left blank.
 */
public class CarDetailFragment extends BaseTravelFragment {
    /**
     * Departure airport name, set in onViewCreated. It decides whether the direction section
     * shows, and onLocationResult uses it as the directions label. onDestroy sets it to null.
     */
    private String departureAirport;
    /**
     * Departure point built from departure_lat and departure_lng, or from -500 for both when
     * either is absent. onLocationResult uses it as the route point and requestRide as the pickup
     * location.
     */
    Location userLocation;

    /**
     * Any dialog already shown under this class's tag is dismissed first, so this method never
     * stacks two car dialogs. The arguments carry the transport JSON and from_edit set to false.
     */
    public static CarDetailFragment showTransportDialog(FragmentManager fm, String mess) {
        dismissDialog(fm, CarDetailFragment.class.toString());
        CarDetailFragment f = new CarDetailFragment();
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("mess", mess);
        args.putBoolean("from_edit", false);
        f.setArguments(args);
        f.show(fm, CarDetailFragment.class.toString());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_car_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything below runs inside one try. A malformed "mess" string or any later exception
        // is logged and the remaining steps are skipped, so a failure midway leaves the dialog
        // partly filled.
        try {
            View root = view;
            final JSONObject v = new JSONObject(getArguments().getString("mess"));
            boolean isHasTimeDepartureTxt;
            boolean hasTimeArrivalAirport;
            boolean isHasTimeArrivalTxt;
            boolean hasAirlineCompanyAndTransportNumber;
            // -1 marks a timestamp that was not parsed; the later checks use ">= 1" to mean the
            // date was parsed.
            long ddate = -1;
            long adate = -1;
            long durationMs;
            TextView durationTab2;
            Context context = view.getContext();

            /* company*/
            String company = v.optString("company_logo_small");
            if (!StringUtils.isEmpty(company)) {
                // The cache name is built from the lowercased cache key of the logo URL, so each
                // distinct URL gets its own cached picture in the picture directory.
                PictureLoader.load("picture_company_logo_img_" + String.valueOf(StringUtils.cacheKey(company).toLowerCase()), company, (ImageView) root.findViewById(R.id.hearderTransportLogoIV), StoragePaths.getInstance(context).getPictureDir());
            } else {
                root.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);
            }
            /* ----------*/
            String transportType = v.optString("transport_type");

            /* titles */
            TextView departureTitleTV = (TextView) root.findViewById(R.id.departureTitleHeaderTV);
            departureTitleTV.setText(R.string.Pick_up);
            TextView arrivalTitleTV = (TextView) root.findViewById(R.id.arrivalTitleHeaderTV);
            arrivalTitleTV.setText(R.string.Drop_off);

            /* travelHeaderIV */
            ImageView headerIV = (ImageView) root.findViewById(R.id.travelHeaderIV);
            // The header image and the mode icon code both come from transport_type through
            // GuideUtils.
            headerIV.setImageResource(GuideUtils.getTransportDrawable(transportType));

            /* headerTransportModeTV */
            TextView txt = (TextView) root.findViewById(R.id.iconTransportMode);
            txt.setText(GuideUtils.getTransportIconCode(transportType));
            txt.setTypeface(FontUtils.getIconTypeface(context));
            txt.setBackgroundColor(ContextCompat.getColor(context, R.color.darkGreyColor_pressed));

            /* Departure city AND Arrival City */
            String depCity = v.optString("departure_city");
            boolean hasDepCity = !StringUtils.isEmpty(depCity);
            String arrCity = v.optString("arrival_city");
            boolean hasArrCity = !StringUtils.isEmpty(arrCity);
            TextView titleDepartureTV = (TextView) root.findViewById(R.id.departureTitleTV);
            TextView titleArrivalTV = (TextView) root.findViewById(R.id.arrivalTitleTV);
            // When both cities are known, the two titles carry the whole route, so the arrival
            // info block and the mode icon are hidden. When only one city is known, the other
            // title is blanked and both stay visible. When neither is known, both are hidden
            // again.
            if (hasDepCity && hasArrCity) {
                titleDepartureTV.setText(depCity);
                titleArrivalTV.setText(arrCity);
                root.findViewById(R.id.arrivalInfoLL).setVisibility(View.GONE);
                txt.setVisibility(View.GONE);
            } else if (hasDepCity) {
                titleDepartureTV.setText(depCity);
                titleArrivalTV.setText("");
            } else if (hasArrCity) {
                titleDepartureTV.setText("");
                titleArrivalTV.setText(arrCity);
            } else {
                titleArrivalTV.setText("");
                titleDepartureTV.setText("");
                root.findViewById(R.id.arrivalInfoLL).setVisibility(View.GONE);
                txt.setVisibility(View.GONE);
            }
            /* ----------------------------------------------*/

            String company_name = v.optString("airline_company");
            boolean hasCompName = !StringUtils.isEmpty(company_name);
            String transNumber = v.optString("transport_number");
            boolean hasTransNumber = !StringUtils.isEmpty(transNumber);
            /* company name AND transport number */
            TextView transportNumberTV = (TextView) root.findViewById(R.id.transporNumberValueTV);
            // Four cases: both values fill both views; neither hides the whole row; a single value
            // hides only the view of the missing one.
            if (hasCompName && hasTransNumber) {
                transportNumberTV.setText(transNumber);
                ((TextView) root.findViewById(R.id.companyValueTV)).setText(company_name);
            } else if (StringUtils.isEmpty(company_name) && StringUtils.isEmpty(transNumber)) {
                root.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
            } else if (hasCompName) {
                transportNumberTV.setVisibility(View.GONE);
                ((TextView) root.findViewById(R.id.companyValueTV)).setText(company_name);
            } else if (hasTransNumber) {
                root.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
                transportNumberTV.setText(transNumber);
            }
            /* ----------------------------------------------*/

            /* DEPARTURE AIRPORT AND ANOTHER OPTIONS */
            this.departureAirport = v.optString("departure_airport");
            boolean hasDepartureAirport = !StringUtils.isEmpty(departureAirport);
            String departureTerminalV = v.optString("departure_terminal");
            String departureAddressV = v.optString("departure_address");
            // True when either the terminal or the address is non-empty. The line below is filled
            // with departure_address, so departure_terminal only decides whether that line is
            // used.
            boolean hasDepartureTerminal = !(StringUtils.isEmpty(departureTerminalV) && StringUtils.isEmpty(departureAddressV));
            String timeDeparture = v.optString("departure");

            isHasTimeDepartureTxt = !StringUtils.isEmpty(timeDeparture);
            boolean hasTimeDeparture = isHasTimeDepartureTxt;
            // Dates use the locale's LONG date style and times use the SHORT time style, for both
            // departure and arrival.
            DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            DateFormat shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            SimpleDateFormat dateParser = null;
            // An empty or unparseable departure string makes parse throw ParseException, which
            // leaves ddate at -1 and hasTimeDeparture false. The parser created here is reused for
            // the arrival.
            try {
                dateParser = DateFormats.createFormat();
                ddate = dateParser.parse(timeDeparture).getTime();
                ((TextView) root.findViewById(R.id.dateDepartureTV)).setText(shortDateFormat.format(ddate));
                TextView timeDepTV = (TextView) root.findViewById(R.id.timeDepartureTV);
                // The time is written only when departure_has_time is set; otherwise the view is
                // blanked and only the date shows.
                if (v.optBoolean("departure_has_time")) {
                    timeDepTV.setText(shortTimeFormat.format(ddate));
                } else {
                    timeDepTV.setText("");
                }
            } catch (ParseException ignored) {
                hasTimeDeparture = false;
            }
            // The departure block stays visible when there is an airport, a terminal or address,
            // or a parsed departure time. Otherwise both the block and its title are hidden.
            if (hasDepartureAirport || hasDepartureTerminal || (hasTimeDeparture && ddate >= 1)) {
                if (hasDepartureAirport) {
                    ((TextView) root.findViewById(R.id.departureCityNameTV)).setText(departureAirport);
                } else {
                    root.findViewById(R.id.departureCityNameTV).setVisibility(View.GONE);
                }
                if (hasDepartureTerminal) {
                    // The address line is hidden when it equals the airport name, ignoring case,
                    // so the same text is not shown twice.
                    if (hasDepartureAirport && departureAirport.equalsIgnoreCase(departureAddressV)) {
                        root.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
                    } else {
                        ((TextView) root.findViewById(R.id.departureTerminalNumberTV)).setText(departureAddressV);
                    }
                } else {
                    root.findViewById(R.id.departureTerminalNumberTV).setVisibility(View.GONE);
                }
            } else {
                root.findViewById(R.id.depInfoLL).setVisibility(View.GONE);
                root.findViewById(R.id.depInfoTitle).setVisibility(View.GONE);
            }
            /* ----------------------------------------------*/

            /* ARRIVAL AIRPORT AND ANOTHER OPTIONS */
            String timeArrival = v.optString("arrival");
            isHasTimeArrivalTxt = !StringUtils.isEmpty(timeArrival);
            hasTimeArrivalAirport = isHasTimeArrivalTxt;
            try {
                TextView timeArrivalDay = (TextView) root.findViewById(R.id.timeArrivalDayNumberTV);
                TextView atimeTV = (TextView) root.findViewById(R.id.timeArrivalTV);
                atimeTV.setText("");
                timeArrivalDay.setText("");
                // Parsing happens when there is arrival text or arrival_has_time is set. If the
                // flag is set but the text is empty, parse throws and hasTimeArrivalAirport
                // becomes false.
                if (isHasTimeArrivalTxt || v.optBoolean("arrival_has_time")) {
                    // Reuses the departure parser when it was created, otherwise makes a new one
                    // with DateFormats.
                    DateFormat formater = dateParser == null ? DateFormats.createFormat() : dateParser;
                    adate = formater.parse(timeArrival).getTime();
                }
                if (isHasTimeArrivalTxt) {
                    TextView tv = ((TextView) root.findViewById(R.id.dateArrivalTV));
                    if (tv != null) {
                        tv.setText(shortDateFormat.format(adate));
                    }
                }
                if (v.optBoolean("arrival_has_time")) {
                    atimeTV.setText(shortTimeFormat.format(adate));
                    // day offset of the arrival relative to the departure
                    int adays = ddate >= 1 ? (int) TimeUtils.daysBetween(TimeUtils.startOfDay(ddate), TimeUtils.startOfDay(adate)) : 0;
                    // The offset is shown only when it is non-zero, with its sign. For example, 2
                    // shows "(+2)", while -1 shows "(-1)" because the negative number carries its
                    // own minus. Without a parsed departure, adays is 0 and nothing is shown.
                    if (adays != 0) {
                        if (adays > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("(+");
                            sb.append(adays);
                            sb.append(")");
                            timeArrivalDay.setText(sb.toString());
                        } else {
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("(");
                            sb2.append(adays);
                            sb2.append(")");
                            timeArrivalDay.setText(sb2.toString());
                        }
                    }
                }
            } catch (ParseException ignored) {
                hasTimeArrivalAirport = false;
            }
            // A parsed arrival below 1 ms counts as no time, the same threshold the departure
            // checks use.
            if (hasTimeArrivalAirport && adate < 1) {
                hasTimeArrivalAirport = false;
            }
            String arrivalAirportV = v.optString("arrival_airport");
            String arrivalAddressV = v.optString("arrival_address");
            // This holds only whether arrival_airport is non-empty. b holds whether
            // arrival_terminal or arrival_address is non-empty.
            hasAirlineCompanyAndTransportNumber = !StringUtils.isEmpty(arrivalAirportV);
            boolean b = !(StringUtils.isEmpty(v.optString("arrival_terminal")) && StringUtils.isEmpty(arrivalAddressV));
            // Same rule as the departure block. The arrival block shows when there is an airport,
            // a terminal or address, or a valid arrival time. The address line shows
            // arrival_address unless it equals the airport name, ignoring case.
            if (hasAirlineCompanyAndTransportNumber || b || hasTimeArrivalAirport) {
                if (hasAirlineCompanyAndTransportNumber) {
                    ((TextView) root.findViewById(R.id.arrivalCityNameTV)).setText(arrivalAirportV);
                } else {
                    root.findViewById(R.id.arrivalCityNameTV).setVisibility(View.GONE);
                }
                if (b) {
                    if (hasAirlineCompanyAndTransportNumber && arrivalAirportV.equalsIgnoreCase(arrivalAddressV)) {
                        root.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
                    } else {
                        ((TextView) root.findViewById(R.id.arrivalTerminalNumberTV)).setText(arrivalAddressV);
                    }
                } else {
                    root.findViewById(R.id.arrivalTerminalNumberTV).setVisibility(View.GONE);
                }
            } else {
                root.findViewById(R.id.arrInfoLL).setVisibility(View.GONE);
            }
            /* ----------------------------------------------*/

            View compNumberTL = root.findViewById(R.id.classLL);
            // The class row starts hidden and becomes visible only when user_infos has a non-empty
            // transport_class. hasClassAll records this for the additional-info check.
            compNumberTL.setVisibility(View.GONE);
            boolean hasClassAll = false;
            if (v.has("user_infos")) {
                JSONObject user_info = v.optJSONObject("user_infos");
                if (user_info != null && user_info.length() > 0) {
                    String transport_class = user_info.optString("transport_class");
                    boolean hasClass = !StringUtils.isEmpty(transport_class);
                    if (hasClass) {
                        compNumberTL.setVisibility(View.VISIBLE);
                        ((TextView) root.findViewById(R.id.classRefTV)).setText(transport_class);
                        hasClassAll = true;
                    }
                }
            }

            /* FLIGHT DURATION INFORMATION */
            TextView durationTab = null;
            boolean hasTxt;
            boolean hasAll = false;
            View compDurationTL = root.findViewById(R.id.flightDurationLL);
            compDurationTL.setVisibility(View.GONE);
            // duration is given in seconds
            durationMs = v.optLong("transport_duration");
            // The row is shown only for a positive transport_duration, and only when
            // departure_has_time and arrival_has_time agree, meaning both are set or both are
            // unset. A mix of the two hides the row.
            if (durationMs > 0 && ((v.optBoolean("departure_has_time") && v.optBoolean("arrival_has_time")) || (!v.optBoolean("departure_has_time") && !v.optBoolean("arrival_has_time")))) {
                durationTab = ((TextView) root.findViewById(R.id.flightDurationRefTV));
                String duration = "";
                // Seconds become milliseconds for both the Joda Period and the day computation
                // below.
                long periodMs = durationMs * 1000;
                if (periodMs > 0) {
                    // The choice of format comes from the parsed departure and arrival timestamps
                    // when both are known, otherwise from transport_duration.
                    double daysDuration = (ddate >= 1 && adate >= 1) ? TimeUtils.daysBetween(ddate, adate) : periodMs / (double) TimeUnit.DAYS.toMillis(1);
                    // One day or less is printed as days, hours, minutes and seconds, with zero
                    // fields skipped; for example, 5400 s is a period of 1 hour 30 minutes. Longer
                    // spans print only the whole-day count through decimalValue_d_. For example,
                    // 200000 s with no parsed dates gives 200000000 / 86400000 ≈ 2.31, shown as 2.
                    if (daysDuration <= 1) {
                        PeriodFormatter formatter = new PeriodFormatterBuilder()
                                .printZeroNever()
                                .appendDays()
                                .appendSuffix("d", "d ")
                                .printZeroRarelyFirst()
                                .appendHours()
                                .appendSuffix("h", "h ")
                                .printZeroRarelyFirst()
                                .appendMinutes()
                                .appendSuffix("m", "m ")
                                .appendSeconds()
                                .appendSuffix("s", "s ")
                                .toFormatter();
                        // normalizedStandard moves overflowing hours into the day field, so the
                        // day suffix can appear when the span reaches 24 hours.
                        duration = formatter.print(new Period(periodMs).normalizedStandard());
                    } else {
                        duration = context.getString(R.string.decimalValue_d_, (int) daysDuration);
                    }
                }
                compDurationTL.setVisibility(View.VISIBLE);
                // Both branches set hasAll, which later becomes finalHasDuration for the
                // additional-info check.
                durationTab2 = durationTab;
                durationTab2.setText(duration);
                hasTxt = true;
                hasAll = hasTxt;
            } else {
                durationTab2 = durationTab;
                hasTxt = false;
                hasAll = hasTxt;
            }
            /* ----------------------------------------------*/

            boolean hasFlightData = bindFlightInfo(root, v);

            /* RESERVATIONS INFORMATION */
            TextView reservationIdTV;
            String reservationId = v.optString("reservation_reference");
            // A non-empty reservation_reference inside user_infos replaces the top-level one.
            if (v.has("user_infos")) {
                JSONObject user_info = v.optJSONObject("user_infos");
                if (user_info != null && user_info.length() > 0) {
                    String rId = user_info.optString("reservation_reference");
                    if (!StringUtils.isEmpty(rId)) {
                        reservationId = rId;
                    }
                }
            }
            boolean hasReservationId = !StringUtils.isEmpty(reservationId);
            if (hasReservationId) {
                reservationIdTV = ((TextView) root.findViewById(R.id.reservationRefTV));
                reservationIdTV.setText(reservationId);
            } else {
                root.findViewById(R.id.reservationLL).setVisibility(View.GONE);
            }
            /* ----------------------------------------------*/

            String transportCraft = v.optString("transport_craft");
            boolean hasCraft = !StringUtils.isEmpty(transportCraft);
            /* TRANSPORT CRAFT */
            if (hasCraft) {
                ((TextView) root.findViewById(R.id.transportCraftRefTV)).setText(transportCraft);
            } else {
                root.findViewById(R.id.transportCraftLL).setVisibility(View.GONE);
            }
            /* ----------------------------------------------*/

            /* ADDITIONAL INFOS(tags AND ANOTHER INFOS) */
            final View additionalInfoLL = root.findViewById(R.id.additionalInfoLL);
            final FlexboxLayout flexboxLayout = (FlexboxLayout) root.findViewById(R.id.tagFL);

            // Copies the flags into final locals so the AsyncTask below can capture them.
            final boolean finalHasReservationId = hasReservationId;
            final boolean finalHasFlightData = hasFlightData;
            final boolean finalHasDuration = hasAll;
            final boolean finalHasCraft = hasCraft;
            final boolean finalHasClassAll = hasClassAll;
            // Tags are built off the main thread. The additional-info block is hidden only when
            // they arrive, and only if there is no reservation, fare detail, tag, duration, craft
            // or class.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected final String doInBackground(Void... voids) {
                    return loadTags();
                }

                @Override
                protected final void onPostExecute(final String tagsHtml) {
                    super.onPostExecute(tagsHtml);
                    // The task can finish after the view is gone, so nothing is touched once it is
                    // destroyed.
                    if (!isViewDestroyed()) {
                        PoiDetailUtils.fillTagLayout(flexboxLayout, tagsHtml, false);
                        boolean hasTag = !StringUtils.isEmpty(tagsHtml);
                        if (!(finalHasReservationId || finalHasFlightData || hasTag || finalHasDuration || finalHasCraft || finalHasClassAll)) {
                            additionalInfoLL.setVisibility(View.GONE);
                        }
                    }
                }

                private String loadTags() {
                    // Any failure while building the tags is logged, and the result stays null.
                    String info = null;
                    try {
                        final SharePostDao dao = SharePostDao.getInstance(getContext());
                        info = TagDao.buildTags(dao, v.optJSONArray("tags"));
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    return info;
                }
            }.execute();
            /* ----------------------------------------------*/


            /* HK OPTIONS */
            View editBtn = view.findViewById(R.id.editBtn);
            // The edit, secondary and delete controls start hidden. They are shown only to the
            // user whose id equals hk_and_creator_id.
            editBtn.setVisibility(View.GONE);
            this.secondaryButton.setVisibility(View.GONE);
            //hide
            final WaitingButton deleteWBtn = (WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
            deleteWBtn.setVisibility(View.GONE);

            if (v.has("hk_and_creator_id")) {
                final int hkAndCreatorId = v.optInt("hk_and_creator_id");
                // The current user's id comes from AppPreferences. When the JSON has no
                // hk_and_creator_id key, the controls stay hidden.
                int currUserId = AppPreferences.getInstance(context).loadUserInfo(context).userId;
                if (hkAndCreatorId == currUserId) {
                    //visible
                    this.editButton.setVisibility(View.VISIBLE);
                    this.secondaryButton.setVisibility(View.VISIBLE);
                    deleteWBtn.setVisibility(View.VISIBLE);
                    this.editButton.setOnClickListener(new TransportClickListener(this, transportType, v));
                    // Delete flow: onTaskStarted disables the secondary button and doInBackground
                    // calls the API. onTaskFinished then either re-enables the button on failure,
                    // or notifies a listener and dismisses the dialog.
                    deleteWBtn.setWaitingTask(new WaitingButton.WaitingTask()
                    {
                        @Override
                        public boolean canStart() {
                            return true;
                        }

                        @Override
                        public void onTaskStarted() {
                            secondaryButton.setEnabled(false);
                        }

                        @Override
                        public Object doInBackground() {
                            // This runs in the background. The voyage is fetched again only when
                            // the delete call returns non-null. Errors are logged and the result
                            // is then null.
                            Object result = null;
                            try {
                                final int voyageId = v.optInt("voyage_id");
                                final int hk_row_id = v.optInt("id");
                                result = TransportApi.deleteTransport(context, voyageId, hk_row_id);
                                if (result != null) {
                                    VoyageSync.fetchVoyage(voyageId, (BaseMtripActivity) getActivity());
                                }
                            } catch (Exception e) {
                                AppUtils.logError(e, true);
                            }
                            return result;
                        }

                        @Override
                        public boolean onTaskFinished(Object result) {
                            // Once the view is destroyed, the result is ignored.
                            if (isViewDestroyed()) {
                                return false;
                            }
                            // A null result (an error, or no response from the delete call) or an
                            // unsuccessful ApiResponse re-enables the button so the user can try
                            // again.
                            if (result == null || !((ApiResponse<?>) result).isSuccessful()) {
                                secondaryButton.setEnabled(true);
                                return false;
                            }
                            secondaryButton.setEnabled(false);
                            // The parent fragment is tried first, and the activity only when the
                            // parent is not a TransportFormListener. If neither is one, the dialog
                            // is dismissed without notifying anyone.
                            if (getParentFragment() instanceof TransportFormFragment.TransportFormListener) {
                                TransportFormFragment.TransportFormListener l = (TransportFormFragment.TransportFormListener) getParentFragment();
                                v.optString("transport_type");
                                l.onDeleted();
                            } else if (getActivity() instanceof TransportFormFragment.TransportFormListener) {
                                TransportFormFragment.TransportFormListener l = (TransportFormFragment.TransportFormListener) getActivity();
                                v.optString("transport_type");
                                l.onDeleted();
                            }
                            dismiss();
                            return false;
                        }
                    });
                }
            }
            /* ----------------------------------------------*/

            /** directionLL */
            userLocation = new Location(LocationManager.NETWORK_PROVIDER);
            // -500 marks a missing coordinate
            double departure_lat = -500;
            double departure_lng = -500;

            // Both coordinates must be present; otherwise both stay at -500.
            if (v.has("departure_lat") && v.has("departure_lng")) {
                departure_lat = v.optDouble("departure_lat");
                departure_lng = v.optDouble("departure_lng");
            }
            userLocation.setLongitude(departure_lng);
            userLocation.setLatitude(departure_lat);

            // The direction section appears when this location passes LocationUtils.isValid or a
            // departure airport name exists.
            boolean hasTr = LocationUtils.isValid(userLocation);
            //hide
            final View mapUberBtnRB = root.findViewById(R.id.uberRB);

            // The ride button stays hidden until the background flag check returns true.
            mapUberBtnRB.setVisibility(View.GONE);
            if (hasTr || !StringUtils.isEmpty(departureAirport)) {

                // The app key is joined from three string resources. With an empty key, no
                // listener or flag check is set up and the button stays hidden.
                String uberAppUniqueId = GuideUtils.joinStringResources(getContext(), R.string.ua_sk, R.string.ua_em, R.string.ua_ss);
                if (!StringUtils.isEmpty(uberAppUniqueId)) {
                    mapUberBtnRB.setOnClickListener(clicked -> requestRide(v, uberAppUniqueId));
                    new AsyncTask() {
                        @Override
                        protected final Object doInBackground(Object[] voids) {
                            return loadFlag();
                        }

                        @Override
                        protected final void onPostExecute(Object result) {
                            Boolean carServiceEnabled = (Boolean) result;
                            super.onPostExecute(carServiceEnabled);

                            if (carServiceEnabled != null && !isViewDestroyed()) {
                                if (carServiceEnabled) {
                                    mapUberBtnRB.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // Reads the car-service flag through the database. Any exception gives
                        // false, so the result handed to onPostExecute is never null.
                        private Boolean loadFlag() {
                            boolean carServiceEnabled = false;
                            try {
                                final SharePostDao dao = SharePostDao.getInstance(getContext());
                                carServiceEnabled = VoyageQueries.isCarServiceEnabled(dao);
                            } catch (Exception e) {
                                carServiceEnabled = Boolean.FALSE;
                            }
                            return carServiceEnabled;
                        }
                    }.execute();
                }
                /** -------- */
                root.findViewById(R.id.mapRouteBtn).setOnClickListener(clicked -> openMapRoute());
            } else {
                root.findViewById(R.id.directionLL).setVisibility(View.GONE);
            }

            /* WEATHER INFORMATION  */
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            try {
                double arrivalLat = -500;
                double arrivalLng = -500;

                // Same -500 rule as for the departure coordinates.
                if (v.has("arrival_lat") && v.has("arrival_lng")) {
                    arrivalLat = v.optDouble("arrival_lat");
                    arrivalLng = v.optDouble("arrival_lng");
                }

                // Weather is added as a child fragment when the arrival coordinates pass
                // GeoUtils.isValidCoordinate or an arrival city exists. With only the city,
                // WeatherFragment still receives -500 coordinates.
                if (GeoUtils.isValidCoordinate(arrivalLat, arrivalLng)
                        || !StringUtils.isEmpty(arrCity)
                        ) {
                    WeatherFragment wfrag = WeatherFragment.newInstance(arrCity, arrivalLat, arrivalLng);
                    transaction.add(R.id.fragment_container_weather, wfrag);
                    transaction.commit();
                }
            } catch (Exception e) {
                // A failure here is logged without stopping the remaining step.
                AppUtils.logError(e, false);
            }
            /* ----------------------------------------------*/
            view.findViewById(R.id.shareBtn).setVisibility(View.GONE);

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onLocationResult and requestRide read these fields, so after this point they would
        // receive null.
        userLocation = null;
        departureAirport = null;
    }

    /**
     * ********* DIRECTION LOCATION ***************
     */
    @Override
    public final void onLocationResult(int requestCode, int titleId, final Location location) {
        if (titleId == R.id.mapRouteBtn) {
            // Builds the directions URL from the delivered location and the stored departure
            // point, labels it with departureAirport, and opens it in the browser.
            AppNavigator.openUrlInBrowser(MapDao.buildDirectionsUrlWithLabel(location, userLocation, departureAirport), (BaseMtripActivity) getActivity());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 51 and 5151 retry the route's location request when the first permission was
        // granted. A denial, an empty result and every
        // other code do nothing.
        switch (requestCode) {
            case 12:
                return;
            case 51:
            case 5151:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationService(R.id.mapRouteBtn, true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void requestRide(JSONObject json, String appKey) {
        String address = json.optString("departure_address");
        String city = json.optString("departure_city");
        // Joins address and city with a comma, so address X and city Y give "X, Y". Without a
        // city, the address is used alone. The destination passed on is arrival_airport.
        String pickup = !StringUtils.isEmpty(city) ? address + ", " + city : address;
        UberLinks.openUberPickup(userLocation, pickup, appKey, json.optString("arrival_airport"), getContext());
    }

    private void openMapRoute() {
        // This is the same call the permission retry makes in onRequestPermissionsResult, so a
        // granted permission resumes the same route request.
        startLocationService(R.id.mapRouteBtn, true);
    }

    @Override
    public final boolean isFullScreen() {
        return true;
    }

    /**
     * Shows the fare details of user_infos (baggage allowance, benefits, cancellation conditions)
     * and tells whether there was any.
     */
    private boolean bindFlightInfo(View view, JSONObject transport) {
        JSONObject infos = transport.optJSONObject("user_infos");
        // Without a user_infos object there are no fare details, and fillTravelInfo is not called.
        if (infos == null) {
            return false;
        }
        String baggage = infos.optString("baggage_allowance");
        String benefits = infos.optString("benefits");
        String cancellation = infos.optString("cancellation_conditions");
        // fillTravelInfo receives all three strings even when some are empty. The return value
        // tells whether at least one of them is non-empty.
        PoiDetailUtils.fillTravelInfo(baggage, benefits, cancellation, view);
        return !StringUtils.isEmpty(baggage) || !StringUtils.isEmpty(benefits) || !StringUtils.isEmpty(cancellation);
    }
}
