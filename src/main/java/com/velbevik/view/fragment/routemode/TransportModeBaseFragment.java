/*
 * Shows walk and subway route-mode buttons and keeps them in step with the stored KEY_ROUTE_MODE
 * value. The subway button exists only when metroEnabled is set. Taps go to WalkModeClickListener
 * and SubwayModeClickListener, which save the mode and notify an OnModeSelectedListener. The
 * uberButton starts hidden and is revealed or kept hidden by ModeAvailabilityTask, which is
 * started once the activity exists.
 */
package com.velbevik.view.fragment.routemode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.component.AddRemoveButtonTextView;
import com.velbevik.view.fragment.BaseMtripFragment;

public class TransportModeBaseFragment extends BaseMtripFragment {
    /**
     * Package-visible so ModeAvailabilityTask can show or hide it; cleared in onDestroy so a late
     * task result skips it.
     */
    View uberButton;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.getContext();
        AppSettings.getInstance();
        // The metro layout carries the subway button; the other layout is used when metroEnabled
        // is false.
        int layoutId = AppSettings.getInstance(this.getContext()).metroEnabled ? R.layout.transport_mode_view_fragment : R.layout.transport_mode_view_fragment_no_metro;
        return layoutInflater.inflate(layoutId, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.uberButton = view.findViewById(R.id.uberBtn);
        if (this.uberButton != null) {
            this.uberButton.setVisibility(View.GONE);
        }
        // Stays null without metro, so both listeners must handle a missing subway view.
        final AddRemoveButtonTextView subwayButton = AppSettings.getInstance(this.getContext()).metroEnabled ? (AddRemoveButtonTextView)view.findViewById(R.id.subwayBtn) : null;
        final AddRemoveButtonTextView carButton = (AddRemoveButtonTextView)view.findViewById(R.id.carBtn);
        if (carButton != null) {
            carButton.setVisibility(View.GONE);
        }
        AppPreferences appPreferences = AppPreferences.getInstance(this.getContext());
        AddRemoveButtonTextView walkButton = (AddRemoveButtonTextView)view.findViewById(R.id.walkBtn);
        if (walkButton != null) {
            // Created only when walkButton exists, so WalkModeClickListener can rely on a non-null
            // walk view.
            walkButton.setOnClickListener((new WalkModeClickListener(this, appPreferences, subwayButton, walkButton, carButton)));
        }
        if (subwayButton != null) {
            subwayButton.setOnClickListener((new SubwayModeClickListener(this, appPreferences, subwayButton, walkButton, carButton)));
        }
        // Walk is checked for any stored mode other than 2. The default is 1 when the key is
        // unset, and a stored 4 gives walkMode 0 and subwayMode false, which still checks walk.
        int walkMode = appPreferences.readInt("KEY_ROUTE_MODE", 1) == 1 ? 1 : 0;
        boolean subwayMode = appPreferences.readInt("KEY_ROUTE_MODE", 1) == 2;
        appPreferences.readInt("KEY_ROUTE_MODE", 1);
        if (walkButton != null) {
            walkButton.setChecked(walkMode != 0 || !subwayMode);
        }
        if (subwayButton != null) {
            subwayButton.setChecked(subwayMode);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The availability task runs only when the layout has an uberButton.
        if (this.uberButton != null) {
            new ModeAvailabilityTask(this).execute(new Void[0]);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.uberButton = null;
    }

    /**
     * Mode codes sent by the listeners in this package are 1 for walk, 2 for subway and 4 from the
     * uberButton.
     */
    public interface OnModeSelectedListener {
        void onModeSelected(int i);
    }
}
