/*
 * Shows a dialog that hosts a two-date picker for the main trip. onCreateView places the picker as
 * a child fragment and wires the create button to CreateItineraryClickListener. onReady, called
 * once the picker is ready, fills it with the main trip's current start and end. The picker is
 * looked up again by its class-name tag, so a recreated dialog reuses the child fragment already
 * held by the child fragment manager instead of adding a second one.
 */
package com.velbevik.view.fragment.dialog2;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Trip;
import com.velbevik.tools.Analytics;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LocationPermissionFragment;

public class ItineraryDateDialog extends LocationPermissionFragment implements TowDateFragment.ReadyCallback {

    public static void show(final FragmentManager fragmentManager) {
        // Any dialog already showing under the same tag is dismissed first, so only one of these
        // is on screen.
        BaseDialogFragment.dismissDialog(fragmentManager, ItineraryDateDialog.class.toString());
        final ItineraryDateDialog itineraryDateDialog = new ItineraryDateDialog();
        final Bundle arguments = new Bundle();
        arguments.putInt("facebook-session", 39);
        itineraryDateDialog.setArguments(arguments);
        itineraryDateDialog.show(fragmentManager, ItineraryDateDialog.class.toString());
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        Analytics.trackScreen("Set date setting");
    }

    @Override
    public final boolean isLocationRequired() {
        // Returns false: the dialog only edits dates, and onLocationResult below ignores any
        // result.
        return false;
    }

    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.guide_html_set_itinerary_dialog, viewGroup);
        TowDateFragment fragment;
        Fragment fragmentByTag = this.getChildFragmentManager().findFragmentByTag(TowDateFragment.class.toString());
        if (fragmentByTag == null) {
            fragment = new TowDateFragment();
            this.getChildFragmentManager().beginTransaction()
                    .replace(R.id.tripDateFL, fragment, TowDateFragment.class.toString()).commit();
        } else {
            fragment = (TowDateFragment) fragmentByTag;
        }
        inflate.findViewById(R.id.createYourItineraryBtn)
                .setOnClickListener(new CreateItineraryClickListener(this, fragment));
        return inflate;
    }

    public final void onReady() {
        final Trip main = Trip.getMain(SharePostDao.getInstance(this.getContext()));
        TowDateFragment fragment;
        Fragment fragmentByTag = this.getChildFragmentManager().findFragmentByTag(TowDateFragment.class.toString());
        // The picker may not be attached yet; then the dates are left unset.
        if(fragmentByTag!=null) {
        	fragment = (TowDateFragment)fragmentByTag;
        }
        else {
        	fragment = null;
        }
        if (fragment != null) {
            // The saved trip dates seed the picker, so reopening shows what was last stored.
            fragment.setDates(main.getStartMillis(), main.getEndMillis(), true, this.getContext());
        }
    }

	@Override
	public final void onLocationResult(int requestCode, int resultCode, Location location) {
	}
}
