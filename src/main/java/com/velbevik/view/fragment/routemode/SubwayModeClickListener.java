/*
 * Handles a tap on the subway button. It clears KEY_ROUTE_MODIFY_BY_USER, checks subway and
 * unchecks walk, and stores the second-button state. It then saves route mode 2 and reports mode 2
 * to the nearest listener.
 */
package com.velbevik.view.fragment.routemode;

import android.view.View;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.AddRemoveButtonTextView;

final class SubwayModeClickListener implements View.OnClickListener {
    private final AppPreferences settings;
    private final TransportModeBaseFragment fragment;
    private final AddRemoveButtonTextView walkView;
    private final AddRemoveButtonTextView subwayView;
    private final AddRemoveButtonTextView carView;

    /**
     * Argument order is subway, walk, car, matching how TransportModeBaseFragment builds it.
     */
    public SubwayModeClickListener(TransportModeBaseFragment fragment, AppPreferences settings, AddRemoveButtonTextView subwayView, AddRemoveButtonTextView walkView, AddRemoveButtonTextView carView) {
        this.fragment = fragment;
        this.settings = settings;
        this.subwayView = subwayView;
        this.walkView = walkView;
        this.carView = carView;
    }

    @Override
    public final void onClick(View view) {
        this.settings.removeKey("KEY_ROUTE_MODIFY_BY_USER");
        this.subwayView.setChecked(true);
        if (this.walkView != null) {
            this.walkView.setChecked(false);
        }

        // Subway was checked just above, so this stores true.
        AppPreferences.setSecondBtnChecked(this.subwayView.isChecked(), this.fragment.getContext());
        this.settings.writeInt("KEY_ROUTE_MODE", 2);
        // A listening parent fragment takes precedence over the activity; when neither implements
        // the interface, the mode is saved but nobody is told.
        if (this.fragment.getParentFragment() instanceof TransportModeBaseFragment.OnModeSelectedListener) {
            ((TransportModeBaseFragment.OnModeSelectedListener)this.fragment.getParentFragment()).onModeSelected(2);
        } else if (this.fragment.getActivity() instanceof TransportModeBaseFragment.OnModeSelectedListener) {
            ((TransportModeBaseFragment.OnModeSelectedListener)this.fragment.getActivity()).onModeSelected(2);
        }

    }
}
