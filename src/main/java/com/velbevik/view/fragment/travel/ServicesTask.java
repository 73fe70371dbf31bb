/*
 * Looks up transfer ancillary services on a background thread, then back on the main thread
 * reveals CruiseDetailFragment's ride buttons for the services found. The fragment, the airport
 * JSON, the usable flag and the views come from the constructor, and the listeners attached here
 * reach the fragment through owner. A failed lookup yields null. A null or empty map, or an
 * unavailable activity, leaves the buttons as the fragment set them.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.guides.R;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONObject;

import java.util.HashMap;

final class ServicesTask extends AsyncTask {

    final CruiseDetailFragment owner;

    final JSONObject airport;

    /**
     * True when the airport coordinates passed LocationUtils.isValid; both ride buttons require
     * it.
     */
    final boolean usable;

    final View uberButton;

    final Context context;

    final View mapRouteButton;

    final View lyftButton;

    ServicesTask(final CruiseDetailFragment owner,
                 final JSONObject airport,
                 final boolean usable,
                 final View uberButton,
                 final Context context,
                 final View mapRouteButton,
                 final View lyftButton) {
        this.owner = owner;
        this.airport = airport;
        this.usable = usable;
        this.uberButton = uberButton;
        this.context = context;
        this.mapRouteButton = mapRouteButton;
        this.lyftButton = lyftButton;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return loadServices();
    }

    @Override
    protected final void onPostExecute(Object result) {
        final HashMap<String, AccommodationInfo> map = (HashMap) result;

        super.onPostExecute(map);

        if (!owner.isActivityUnavailable() && map != null && !map.isEmpty()) {
            // Uber shows only when the service is listed, the airport exists with usable
            // coordinates, the app is installed and the joined resource string is non-blank. Once
            // the service is listed and the first three conditions hold, the map route button is
            // rewired to UberFallbackClickListener.
            if (map.containsKey("car_service_uber") && airport != null && usable &&
                    AppUtils.isPackageInstalled("com.ubercab", owner.getContext())) {
                final String ue = GuideUtils.joinStringResources(owner.getContext(), R.string.ua_sk, R.string.ua_em, R.string.ua_ss);
                if (!StringUtils.isBlank(ue)) {
                    uberButton.setVisibility(View.VISIBLE);
                    uberButton.setOnClickListener(new UberRideClickListener(this, ue, airport, context));
                }
                mapRouteButton.setVisibility(View.VISIBLE);
                mapRouteButton.setOnClickListener(new UberFallbackClickListener(this));
            }
            // Lyft needs the service key, the installed app and usable coordinates, but does not
            // check the airport object itself.
            if (!owner.isActivityUnavailable() && map.containsKey("car_service_lyft") &&
                    AppUtils.isPackageInstalled("me.lyft.android", owner.getContext())) {
                if (usable) {
                    lyftButton.setVisibility(View.VISIBLE);
                    lyftButton.setOnClickListener(new LyftRideClickListener(this));
                }
            }
        }
    }

    private HashMap<String, AccommodationInfo> loadServices() {
        try {
            // Any exception returns null, which onPostExecute treats as no services.
            return AncillaryQueries.getTransferAncillaries("", -1, SharePostDao.getInstance(owner.getContext()));
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return null;
        }
    }
}
