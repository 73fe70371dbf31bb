/*
 * Handles a tap on the Lyft button revealed by ServicesTask. It asks the fragment for location
 * permission and, depending on the returned status, shows a settings prompt, defers to the
 * activity's GPS dialog, or opens a Lyft link from the last known position to the departure
 * airport. With no last position yet, it starts location updates tagged with lyft_l, and
 * CruiseDetailFragment.onLocationResult finishes the ride later.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.ride.RideUrls;
import com.velbevik.view.BaseMtripActivity;

final class LyftRideClickListener implements View.OnClickListener {

    private final ServicesTask owner;

    public LyftRideClickListener(final ServicesTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(final View v) {
        final CruiseDetailFragment fragment = owner.owner;
        // Statuses 1140 and 1148 end the click with no action; 1149 shows a prompt with Cancel and
        // Settings buttons.
        final int status = fragment.requestLocationPermission(52);
        if (status != 1140 && status != 1148) {
            if (status == 1149) {
                final Context context = fragment.getContext();
                AppNavigator.showProgressDialog(
                        fragment.getChildFragmentManager(),
                        context.getString(R.string.Cancel),
                        context.getString(R.string.Settings),
                        context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)),
                        1445,
                        null);
            } else if (!((BaseMtripActivity)fragment.getActivity()).showGpsDialogIfDisabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
                // Reached only when showGpsDialogIfDisabled returns false.
                final Location location = LocationProvider.getInstance().getLastLocation();
                if (location != null) {
                    AppNavigator.openUrl(RideUrls.buildLyftUrl(location, fragment.location), fragment.getActivity());
                } else {
                    ((BaseMtripActivity) fragment.getActivity()).postEmptyMessage(145);
                    LocationService.ensureLocationEnabled(((BaseMtripActivity)fragment.getActivity()), true, R.id.lyft_l, false);
                }
            }
        }
    }
}
