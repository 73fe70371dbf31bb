/*
 * Handles taps on the trailing "more" card of the tour list by starting a GuideLauncher.TourTask
 * for the adapter's host activity.
 */
package com.velbevik.view.guide;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.cursor.GuideLauncher;

final class MoreClickListener implements View.OnClickListener {

    private final GuideTourActivitiesFragment.ActivityAdapter adapter;

    public MoreClickListener(GuideTourActivitiesFragment.ActivityAdapter activityAdapter) {
        adapter = activityAdapter;
    }

    @Override
    public final void onClick(View v) {
        // The activity is fetched when the tap happens, through the adapter's enclosing fragment.
        FragmentActivity activity = adapter.getFragmentActivity();
        new GuideLauncher.TourTask(activity).execute(new Void[0]);
    }
}
