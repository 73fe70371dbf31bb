/*
 * Starts the given map activity from a browse fragment, saving the fragment's state first. It does
 * nothing once the activity is gone.
 */
package com.velbevik.view.fragment.browse;

import android.content.Intent;
import android.view.View;

import com.velbevik.AppNavigator;

/**
 * Opens the map of a browse list; the start date of the list goes along.
 */
final class OpenMapClickListener implements View.OnClickListener {

    private final GuideBrowserFragment fragment;
    private final Class mapActivity;

    OpenMapClickListener(GuideBrowserFragment fragment, Class mapActivity) {
        this.fragment = fragment;
        this.mapActivity = mapActivity;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.isActivityGone()) {
            return;
        }
        fragment.saveState(true);
        Intent intent = new Intent(fragment.getActivity(), mapActivity);
        if (fragment.getArguments() != null) {
            // Falls back to -1 when the arguments lack startDate. Without any arguments the extra
            // is not put at all.
            intent.putExtra("startDate", fragment.getArguments().getLong("startDate", -1L));
        }
        AppNavigator.launchSingleTopActivity(fragment.getActivity(), true, intent);
    }
}
