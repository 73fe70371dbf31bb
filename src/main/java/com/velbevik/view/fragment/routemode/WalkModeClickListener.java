/*
 * Handles a tap on the walk button. It clears KEY_ROUTE_MODIFY_BY_USER, unchecks subway when that
 * view exists and checks walk. It then stores the second-button state, saves route mode 1 and
 * reports mode 1 to the nearest listener.
 */
package com.velbevik.view.fragment.routemode;

import android.view.View;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.AddRemoveButtonTextView;

final class WalkModeClickListener implements View.OnClickListener {
    private final AppPreferences settings;
    private final TransportModeBaseFragment fragment;
    private final AddRemoveButtonTextView walkView;
    private final AddRemoveButtonTextView subwayView;
    private final AddRemoveButtonTextView carView;

    /**
     * Argument order is subway, walk, car, matching how TransportModeBaseFragment builds it.
     */
    public WalkModeClickListener(TransportModeBaseFragment fragment, AppPreferences settings, AddRemoveButtonTextView subwayView, AddRemoveButtonTextView walkView, AddRemoveButtonTextView carView) {
        this.fragment = fragment;
        this.settings = settings;
        this.subwayView = subwayView;
        this.walkView = walkView;
        this.carView = carView;
    }

    @Override
    public final void onClick(View view) {
        this.settings.removeKey("KEY_ROUTE_MODIFY_BY_USER");
        AddRemoveButtonTextView subway = this.subwayView;
        if (subway != null) {
            subway.setChecked(false);
        }

        // No null check is needed because TransportModeBaseFragment only attaches this listener
        // when walkButton exists.
        this.walkView.setChecked(true);
        // Subway is either missing or was unchecked above, so this stores false.
        AppPreferences.setSecondBtnChecked(this.subwayView != null && this.subwayView.isChecked(), this.fragment.getContext());
        this.settings.writeInt("KEY_ROUTE_MODE", 1);
        // A listening parent fragment takes precedence over the activity; if neither listens, only
        // the stored mode changes.
        if (this.fragment.getParentFragment() instanceof TransportModeBaseFragment.OnModeSelectedListener) {
            ((TransportModeBaseFragment.OnModeSelectedListener)this.fragment.getParentFragment()).onModeSelected(1);
        } else if (this.fragment.getActivity() instanceof TransportModeBaseFragment.OnModeSelectedListener) {
            ((TransportModeBaseFragment.OnModeSelectedListener)this.fragment.getActivity()).onModeSelected(1);
        }

    }
}
