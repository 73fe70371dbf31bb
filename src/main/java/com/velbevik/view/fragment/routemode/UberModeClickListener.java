/*
 * Reports mode 4 when the uberButton is tapped. Unlike the walk and subway listeners, it writes
 * nothing to preferences.
 */
package com.velbevik.view.fragment.routemode;

import android.view.View;

final class UberModeClickListener implements View.OnClickListener {
    private final ModeAvailabilityTask task;

    public UberModeClickListener(ModeAvailabilityTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        // The fragment is reached through the task; a listening parent fragment wins over the
        // activity.
        if (this.task.fragment.getParentFragment() instanceof TransportModeBaseFragment.OnModeSelectedListener) {
            ((TransportModeBaseFragment.OnModeSelectedListener)this.task.fragment.getParentFragment()).onModeSelected(4);
        } else if (this.task.fragment.getActivity() instanceof TransportModeBaseFragment.OnModeSelectedListener) {
            ((TransportModeBaseFragment.OnModeSelectedListener)this.task.fragment.getActivity()).onModeSelected(4);
        }

    }
}
