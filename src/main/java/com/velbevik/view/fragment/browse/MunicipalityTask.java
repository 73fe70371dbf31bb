/*
 * Sends one "Browse"/"Municipality" analytics event. A null or empty municipality is reported as
 * "all".
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.StringUtils;

/**
 * Reports the municipality chosen in a browse list to the analytics, off the UI thread.
 */
final class MunicipalityTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String municipality;

    MunicipalityTask(GuideBrowserFragment fragment, String municipality) {
        // Keeps the application context so the background work does not hold the fragment or its
        // activity.
        this.context = fragment.getContext().getApplicationContext();
        this.municipality = municipality;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        AnalyticsTracker.trackEvent("Browse", "Municipality", StringUtils.isEmpty(municipality) ? "all" : municipality, true, false, context);
        return null;
    }
}
