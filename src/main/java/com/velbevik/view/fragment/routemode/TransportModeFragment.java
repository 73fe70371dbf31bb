/*
 * Same route-mode buttons and behaviour as TransportModeBaseFragment, inflated from the map
 * variants of its layouts.
 */
package com.velbevik.view.fragment.routemode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.guides.R;
import com.velbevik.tools.AppSettings;

public final class TransportModeFragment extends TransportModeBaseFragment {
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The metroEnabled switch mirrors the base class so onViewCreated finds or skips subwayBtn
        // accordingly.
        int layoutId = AppSettings.getInstance(this.getContext()).metroEnabled ? R.layout.transport_mode_view_fragment_map : R.layout.transport_mode_view_fragment_no_metro_map;
        return layoutInflater.inflate(layoutId, viewGroup, false);
    }
}
