package com.velbevik.view.fragment.poi;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * Sends the error a user reported on a POI: its category (a string id), the POI's id and name,
 * and the user's text. The user is thanked once it is sent.
 */
public final class ReportErrorTask extends AsyncTask<Void, Void, Boolean> {

    private final int category;
    private final Poi poi;
    private final String message;
    private final BaseMtripFragment fragment;
    private final Context context;

    public ReportErrorTask(int category, Poi poi, String message, BaseMtripFragment fragment) {
        this.category = category;
        this.poi = poi;
        this.message = message;
        this.fragment = fragment;
        this.context = fragment.getContext().getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (poi == null) {
            return false;
        }
        AnalyticsTracker.trackEvent("poi", "report error - " + context.getString(category),
                poi.mtripId + " " + poi.name + ": " + message, true, true, context);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        if (sent && !fragment.isActivityGone()) {
            GuideUtils.showShortToastRes(fragment.getActivity(), R.string.Thank_you_for_your_feedback);
        }
    }
}
