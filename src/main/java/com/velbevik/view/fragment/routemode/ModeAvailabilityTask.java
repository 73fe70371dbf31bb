/*
 * Decides in the background whether the fragment's uberButton should be offered, then on the UI
 * thread either wires it to UberModeClickListener and shows it, or hides it.
 */
package com.velbevik.view.fragment.routemode;

import android.os.AsyncTask;
import android.view.View;

import com.velbevik.tools.AppSettings;

final class ModeAvailabilityTask extends AsyncTask {
    /**
     * Package-visible because UberModeClickListener reaches the fragment through this task.
     */
    final TransportModeBaseFragment fragment;

    ModeAvailabilityTask(TransportModeBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.checkAvailability();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean available = (Boolean)result;
        super.onPostExecute(available);
        // Nothing changes when the activity is gone, the result is null, or onDestroy has already
        // cleared the button.
        if (!this.fragment.isActivityGone() && available != null && this.fragment.uberButton != null) {
            if (available.booleanValue()) {
                this.fragment.uberButton.setOnClickListener(new UberModeClickListener(this));
                this.fragment.uberButton.setVisibility(View.VISIBLE);
            } else {
                this.fragment.uberButton.setVisibility(View.GONE);
            }
        }

    }

    private Boolean checkAvailability() {
        try {
            this.fragment.getContext();
            AppSettings.getInstance();
            return Boolean.FALSE;
        } catch (Exception exception) {
            return Boolean.FALSE;
        }
    }
}
