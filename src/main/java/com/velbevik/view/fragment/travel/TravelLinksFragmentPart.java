/*
 * Runs a background check that decides whether the ride button appears. It also holds the click
 * handler that turns the departure airport JSON into a pickup address. TransportDetailFragment
 * creates and executes it. onPostExecute reveals the button and attaches its click listener only
 * when the check returns true and the owner's view still exists.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.ride.UberLinks;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.BackgroundTask;

import org.json.JSONObject;

final class TravelLinksFragmentPart extends BackgroundTask {
    final JSONObject airport;
    final String label;
    final TransportDetailFragment owner;
    final View view;

    TravelLinksFragmentPart(TransportDetailFragment transportDetailFragment, View view, String str, JSONObject airport) {
        this.owner = transportDetailFragment;
        this.view = view;
        this.label = str;
        this.airport = airport;
    }

    @Override
    public final Object doInBackground() {
        return loadCarService();
    }

    @Override
    public final void onPostExecute(Object result) {
        Boolean carServiceEnable = (Boolean) result;
        super.onPostExecute(carServiceEnable);
        if (carServiceEnable != null && !this.owner.isViewDestroyed() && carServiceEnable.booleanValue()) {
            this.view.setVisibility(View.VISIBLE);
            this.view.setOnClickListener(new ClickWithLinkAndDetails(this, this.label, this.airport));
        }
    }

    private Boolean loadCarService() {
        try {
            return VoyageQueries.isCarServiceEnabled(SharePostDao.getInstance(this.owner.getContext()));
        } catch (Exception e) {
            // Any database error counts as the service being disabled, so the button stays hidden.
            return Boolean.FALSE;
        }
    }

    /**
     * Builds the address from street1, falling back to the normalized airport name, then appends
     * ", city" when a city is present. For example, a blank street1, the name "Central" and the
     * city "Oslo" give the normalized name followed by ", Oslo". Without an airport object, the
     * address and name are empty. The owner's departureLocation is passed as the pickup point.
     */
    static void requestRide(TravelLinksFragmentPart part, String label, JSONObject airport) {
        if (!StringUtils.isBlank(label) && !part.owner.isViewDestroyed()) {
            String address;
            if (airport != null) {
                address = airport.optString("street1");
                if (StringUtils.isBlank(address)) {
                    address = StringUtils.normalize(airport.optString("name"));
                }
                String city = airport.optString("city");
                if (!StringUtils.isBlank(city)) {
                    address = address + ", " + city;
                }
            } else {
                address = "";
            }
            UberLinks.openUberPickup(part.owner.departureLocation, address, label, airport != null ? airport.optString("name") : "", part.owner.getContext());
        }
    }
}
