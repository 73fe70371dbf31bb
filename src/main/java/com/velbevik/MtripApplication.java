package com.velbevik;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/** The app's Application: holds the analytics tracker that screens tag with the user's id. */
public class MtripApplication extends Application {
    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
