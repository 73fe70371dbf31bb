/*
 * Shows one cruise booking in a full-screen dialog, reading it from a JSON string passed in the
 * fragment arguments. show() builds the fragment with its arguments. onViewCreated parses the JSON
 * and fills the views in one pass, hiding rows whose data is missing; any exception there is
 * logged and the dialog is dismissed. The departure airport's coordinates are stored in the
 * location field, which the map-route and ride listeners and ServicesTask read later.
 * onLocationResult and onRequestPermissionsResult carry on with those actions once a position or a
 * permission arrives.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Priority;
import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.MapDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.ride.RideUrls;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PictureLoader;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CruiseDetailFragment extends BaseTravelFragment {

    /**
     * Destination for routes and rides, set from the departure airport in onViewCreated. It is
     * read by MapRouteClickListener, LyftRideClickListener, UberRideClickListener and
     * onLocationResult, and set to null in onDestroy.
     */
    Location location;
    /**
     * Airport text shown in the departure row and passed to showRoute as the route label.
     */
    String departureAirport;

    /**
     * The tag ends with personId, and dismissDialog is called with that same tag before the new
     * dialog is shown, so a second call for the same person targets the earlier dialog.
     */
    public static void show(FragmentManager fm, String data, int personId) {
        String tag = CruiseDetailFragment.class.toString() + personId;
        dismissDialog(fm, tag);

        CruiseDetailFragment fragment = new CruiseDetailFragment();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        // onViewCreated reads the cruise JSON back under this key.
        args.putString("mess", data);
        args.putBoolean("from_edit", false);

        fragment.setArguments(args);
        fragment.show(fm, tag);
    }

    @Override
    public final boolean isFullScreen() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_cruise_dialog, container);
    }

    @Override
    public final boolean isLocationRequired() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getClass().getName();
        new Diagnostics();
        final String data = getArguments().getString("mess");

        // All filling runs inside one try block. Malformed JSON ends in the catch, which logs the
        // error and dismisses the dialog. So does a missing "ship" or "supplier" object, because
        // optJSONObject then returns null and the next call on it throws.
        try {
            final Context context = view.getContext();
            final JSONObject transfer = new JSONObject(data);

            // Edit is offered only when the booking has a creator id equal to the signed-in user's
            // id; otherwise the button is removed from the layout.
            if (transfer.has("hk_and_creator_id") &&
                transfer.optInt("hk_and_creator_id") == AppPreferences.getInstance(context).loadUserInfo(context).userId) {
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new ShowDetailsClickListener(this, transfer));
            } else {
                editButton.setVisibility(View.GONE);
            }

            view.findViewById(R.id.shareBtn).setVisibility(View.GONE);

            final TextView shipName = view.findViewById(R.id.shipNameTV);

            final String shipNameText = transfer.optJSONObject("ship").optString("name");
            shipName.setText(shipNameText);

            final TextView cruiseNameTV = view.findViewById(R.id.cruiseNameTV);
            final String cruiseName = StringUtils.normalize(transfer.optString("name"));
            if (!StringUtils.isBlank(cruiseName)) {
                cruiseNameTV.setText(cruiseName);
            } else {
                cruiseNameTV.setVisibility(View.GONE);
            }

            // A missing or zero external_id gives 0, which takes the no-logo branch below.
            final int supplierId = transfer.optJSONObject("supplier").optInt("external_id");

            final StoragePaths paths = StoragePaths.getInstance(context);

            if (supplierId > 0) {
                final String logoUri = "https://cdn.guideapp.example/assets/images/manage/cruises-tours/" + supplierId + ".jpg";
                final String logoTarget = supplierId + ".jpg";

                // Example: supplier 42 fetches 42.jpg into the cache directory under the key
                // picture_cruise_logo_img_42.jpg.png.
                PictureLoader.load(
                        "picture_cruise_logo_img_" + logoTarget + ".png",
                        logoUri,
                        view.findViewById(R.id.logoIV),
                        paths.getCacheDir(),
                        Priority.IMMEDIATE);
            } else {
                view.findViewById(R.id.logoIV).setVisibility(View.GONE);
            }

            // The company row is hidden only when a ship name is present and there is no supplier
            // id; when both are missing, the row stays visible.
            if (!StringUtils.isBlank(shipNameText) && supplierId <= 0) {
                view.findViewById(R.id.companyLL).setVisibility(View.GONE);
            }

            final TextView nightDuration = view.findViewById(R.id.nightDurationTV);

            final int nbNights = transfer.optInt("nb_nights");
            // Example: nb_nights 7 fills the STRING_nights text with "7"; 0 or a missing value
            // leaves the text empty.
            if (nbNights > 0) {
                nightDuration.setText(getString(R.string.STRING_nights, String.valueOf(Math.max(1, nbNights))));
            } else {
                nightDuration.setText("");
            }

            final String url = transfer.optString("cruise_image_url");

            final ImageViewWithCallBack travelHeaderIV = view.findViewById(R.id.travelHeaderIV);

            // When there is a header image, the callback turns the cruise name white on a shadow
            // once the image loads. On error it falls back to dark grey on white and hides the
            // header, the same look as the no-image branch below.
            if (!StringUtils.isBlank(url)) {
                travelHeaderIV.setVisibility(View.VISIBLE);
                travelHeaderIV.setImageCallBack(new ImageCallback() {
                    @Override
                    public void onLoaded() {
                        cruiseNameTV.setTextColor(Color.WHITE);
                        cruiseNameTV.setBackgroundResource(R.drawable._bkg_shadow_dark_to_translucent_2);
                    }

                    @Override
                    public boolean onError() {
                        cruiseNameTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
                        cruiseNameTV.setBackgroundColor(Color.WHITE);
                        travelHeaderIV.setVisibility(View.GONE);
                        return false;
                    }
                });
                // The header height is the session's screen height divided by
                // AppPreferences.getCodeA().
                travelHeaderIV.getLayoutParams().height = ((BaseMtripActivity)getActivity()).getSessionData().screenHeight / (AppPreferences.getCodeA());

                PictureLoader.load(
                        StringUtils.cacheKey(url),
                        url,
                        travelHeaderIV,
                        StoragePaths.getInstance(context).getImageDir(),
                        Priority.IMMEDIATE);
            } else {
                cruiseNameTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
                cruiseNameTV.setBackgroundColor(Color.WHITE);
                travelHeaderIV.setVisibility(View.GONE);
            }

            final TextView embarkationTitleTv = view.findViewById(R.id.embarkationTitleTv);
            // The "-" fallback appears only when the key is absent; the value itself is
            // normalized.
            embarkationTitleTv.setText(StringUtils.normalize(transfer.optString("departure_city", "-")));

            final TextView diembarkationTitleTV = view.findViewById(R.id.diembarkationTitleTV);
            diembarkationTitleTV.setText(StringUtils.normalize(transfer.optString("arrival_city", "-")));

            final JSONObject info = transfer.optJSONObject("user_infos");

            final TextView deckNumberTV = view.findViewById(R.id.deckNumberTV);
            // Deck shows "-" when user_infos is absent or has no deck value.
            deckNumberTV.setText(StringUtils.defaultIfEmpty(info != null ? info.optString("deck") : "", "-"));

            departureAirport = transfer.optString("departure_airport");
            // -1 means not parsed. Later checks test departure > 1 and arrival > 1, so a failed
            // parse hides the date.
            long departure = -1;
            long arrival = -1;
            // full parses the raw departure and arrival strings; dateFormat and eTime then format
            // the resulting millisecond values as a day-month date and a short time.
            final SimpleDateFormat full = DateFormats.createFormat();
            final String estimatedDeparture = transfer.optString("estimated_departure");
            final String dep = transfer.optString("departure");
            final String ar = transfer.optString("arrival");
            final DateFormat dateFormat = AppUtils.getDayMonthFormat(context);
            final DateFormat eTime = DateFormat.getTimeInstance(DateFormat.SHORT);

            final boolean hasDepAirport = !StringUtils.isBlank(departureAirport);
            final boolean hasEstimatedDeparture = !StringUtils.isBlank(estimatedDeparture);

            final TextView departurePlaceTV = view.findViewById(R.id.departureCityNameTV);
            // A long airport name shrinks to fit through uniform auto-sizing; with no airport the
            // row shows "-".
            if (hasDepAirport) {
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(departurePlaceTV, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                departurePlaceTV.setText(departureAirport);
            } else {
                departurePlaceTV.setText("-");
            }

            JSONObject airport = transfer.optJSONObject("transport_departure_airport");

            // The departure info title appears only when the airport object has a coordinate pair
            // that GeoUtils.isValidCoordinate accepts.
            final View depInfoTitle = view.findViewById(R.id.depInfoTitle);

            // -500 marks a missing coordinate.
            if (airport != null && GeoUtils.isValidCoordinate(airport.optDouble("latitude", -500), airport.optDouble("longitude", -500))) {
                depInfoTitle.setVisibility(View.VISIBLE);
            } else {
                depInfoTitle.setVisibility(View.GONE);
            }

            // A blank or unparsable departure string leaves departure at -1; parse errors are
            // logged, not rethrown.
            if (!StringUtils.isBlank(dep)) {
                try {
                    departure = full.parse(dep).getTime();
                } catch (Exception exception) {
                    AppUtils.logError(exception, false);
                }
            }

            // Departure time uses estimated_departure when present. Otherwise it uses the parsed
            // departure, but only if departure_has_time is true. Failing that, the view turns
            // INVISIBLE and keeps its space. An unparsable estimate leaves the view untouched.
            if (hasEstimatedDeparture) {
                try {
                    ((TextView)view.findViewById(R.id.timeDepartureTV)).setText(eTime.format(full.parse(estimatedDeparture).getTime()));
                } catch (ParseException exception) {
                    // Ignore.
                }
            } else if (departure > 1) {
                if (transfer.optBoolean("departure_has_time")) {
                    ((TextView) view.findViewById(R.id.timeDepartureTV)).setText(eTime.format(departure));
                } else {
                    view.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
                }
            } else {
                view.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
            }

            final TextView embarkationDateTV = view.findViewById(R.id.embarkationDateTV);

            // The embarkation date is removed from the layout when missing, whereas the
            // disembarkation date below only turns INVISIBLE.
            if (departure > 1) {
                embarkationDateTV.setText(dateFormat.format(departure));
                embarkationDateTV.setVisibility(View.VISIBLE);
            } else {
                embarkationDateTV.setVisibility(View.GONE);
            }

            final TextView disembarkationDateTV = view.findViewById(R.id.disembarkationDateTV);

            final String estimatedArrival = transfer.optString("estimated_arrival");
            final boolean hasDeEstimatedArrival = !StringUtils.isBlank(estimatedArrival);

            String arTime = "";

            // An empty or malformed arrival makes parse throw, which leaves arrival at -1 and
            // arTime empty. arTime is filled only when arrival_has_time is true and arrival
            // parsed.
            try {
                arrival = full.parse(ar).getTime();
                arTime = transfer.optBoolean("arrival_has_time") && arrival > 1 ? eTime.format(arrival) : "";
            } catch (ParseException exception) {
                // Ignore.
            }

            if (arrival > 1) {
                disembarkationDateTV.setText(dateFormat.format(arrival));
                disembarkationDateTV.setVisibility(View.VISIBLE);
            } else {
                disembarkationDateTV.setVisibility(View.INVISIBLE);
            }

            String eArTime = "";

            // In either branch, eArTime comes from estimated_arrival, and only when
            // arrival_has_time is true; a parse failure leaves it empty.
            if (hasDeEstimatedArrival && hasEstimatedDeparture) {
                try {
                    eArTime = transfer.optBoolean("arrival_has_time") ? eTime.format(full.parse(estimatedArrival).getTime()) : "";
                } catch (ParseException exception) {
                    // Ignore.
                }
            } else if (hasDeEstimatedArrival) {
                try {
                    eArTime = transfer.optBoolean("arrival_has_time") ? eTime.format(full.parse(estimatedArrival).getTime()) : "";
                } catch (ParseException exception) {
                    // Ignore.
                }
            }

            final TextView disembarkationTimeTV = view.findViewById(R.id.disembarkationTimeTV);

            // The estimated arrival time wins over the scheduled one; with neither, the view turns
            // INVISIBLE. Example: estimated 14:30 and scheduled 14:00 shows 14:30.
            if (!StringUtils.isBlank(eArTime) && !StringUtils.isBlank(arTime)) {
                disembarkationTimeTV.setText(eArTime);
            } else if (!StringUtils.isBlank(eArTime)) {
                disembarkationTimeTV.setText(eArTime);
            } else if (!StringUtils.isBlank(arTime)) {
                disembarkationTimeTV.setText(arTime);
            } else {
                disembarkationTimeTV.setVisibility(View.INVISIBLE);
            }

            // The four known cabin categories, matched case-insensitively, are swapped for
            // localized strings. Any other value is shown as is, and a blank one as "-".
            if (info != null && info.length() > 0) {
                String cabinCategory = info.optString("cabin_category");
                if ("Economy".equalsIgnoreCase(cabinCategory)) {
                    cabinCategory = context.getString(R.string.Economy);
                } else if ("Premium Economy".equalsIgnoreCase(cabinCategory)) {
                    cabinCategory = context.getString(R.string.Premium_Economy);
                } else if ("Business Class".equalsIgnoreCase(cabinCategory)) {
                    cabinCategory = context.getString(R.string.Business_Class);
                } else if ("First Class".equalsIgnoreCase(cabinCategory)) {
                    cabinCategory = context.getString(R.string.First_Class);
                }

                ((TextView)view.findViewById(R.id.cruiseCategoryTV))
                        .setText(StringUtils.defaultIfEmpty(cabinCategory, "-"));
                ((TextView)view.findViewById(R.id.cruiseCabinTV))
                        .setText(StringUtils.defaultIfEmpty(info.optString("cabin_number"), "-"));
            } else {
                ((TextView)view.findViewById(R.id.cruiseCategoryTV)).setText("-");
                ((TextView)view.findViewById(R.id.cruiseCabinTV)).setText("-");
            }

            ((TextView)view.findViewById(R.id.reservationRefTV))
                    .setText(StringUtils.defaultIfEmpty(CheckInScripts.getReservationReference(transfer), "-"));

            String comments = StringUtils.normalize(transfer.optString("additional_infos"));

            final String other = transfer.optString("description");
            // Example: additional_infos "A" and description "B" give "A<br><br>B"; if only one is
            // present, it is used alone. The result is rendered as HTML, and with neither the
            // comments block is removed.
            if (!StringUtils.isBlank(other)) {
                comments = comments + (StringUtils.isBlank(comments) ? "" : "<br><br>") + other;
            }

            if (!StringUtils.isBlank(comments)) {
                ((TextView)view.findViewById(R.id.commentsTV)).setText(AppUtils.fromHtml(comments));
            } else {
                view.findViewById(R.id.comments_ll).setVisibility(View.GONE);
            }

            // Route and ride buttons start hidden. The code below and ServicesTask reveal them
            // once the destination and the available services are known.
            final View mapRouteButton = view.findViewById(R.id.mapRouteBtn);
            mapRouteButton.setVisibility(View.GONE);

            final View uberRB = view.findViewById(R.id.uberRB);
            uberRB.setVisibility(View.GONE);

            final View lyft = view.findViewById(R.id.lyft_l);
            lyft.setVisibility(View.GONE);

            // The provider string only labels this Location; its coordinates come from the airport
            // below.
            location = new Location(LocationManager.NETWORK_PROVIDER);

            // -500 remains when there is no airport object. With an airport present, optDouble
            // without a fallback returns NaN for a missing key.
            double latitude = -500;
            double longitude = -500;

            if (airport != null) {
                latitude = airport.optDouble("latitude");
                longitude = airport.optDouble("longitude");
            }

            location.setLongitude(longitude);
            location.setLatitude(latitude);

            // usable decides the map route button here and both ride buttons in ServicesTask.
            final boolean usable = LocationUtils.isValid(location);
            if (usable) {
                mapRouteButton.setVisibility(View.VISIBLE);
                mapRouteButton.setOnClickListener(new MapRouteClickListener(this));
            }

            // ServicesTask looks up the services off the main thread and receives these views so
            // it can reveal the ride buttons afterwards.
            new ServicesTask(this, airport, usable, uberRB, context, mapRouteButton, lyft).execute();
        } catch (Exception exception) {
            AppUtils.logError(exception, false);
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the destination and label that the listeners read.
        location = null;
        departureAirport = null;
    }

    /**
     * Opens browser directions from origin to destination, labelled with the airport text. Called
     * directly from a click, or from onLocationResult after a position arrives.
     */
    void showRoute(Location origin, Location destination, String label) {
        AppNavigator.openUrlInBrowser(MapDao.buildDirectionsUrlWithLabel(origin, destination, label), (BaseMtripActivity) getActivity());
    }

    @Override
    public final void onLocationResult(int key, int code, Location currentLocation) {
        // code is the view id given to startLocationService or ensureLocationEnabled, so the
        // result resumes the action that asked for it. The map route opens even if currentLocation
        // is null; the Lyft link needs both ends.
        if (code == R.id.mapRouteBtn) {
            showRoute(currentLocation, location, departureAirport);
        }

        if (code == R.id.lyft_l && currentLocation != null && location != null) {
            ((BaseMtripActivity)getActivity()).postArg(145);
            AppNavigator.openUrl(RideUrls.buildLyftUrl(currentLocation, location), getActivity());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 51 and 5151 restart the location lookup for the map route when the first result is
        // a grant; 12 and any other code do nothing.
        switch (requestCode) {
            case 51:
            case 5151:
                if (grantResults != null && grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationService(R.id.mapRouteBtn, true);
                }
                break;
            case 12:
                break;
        }
    }
}
