package com.velbevik.session;

import com.velbevik.model.BrowseSubject;
import com.velbevik.poi.Poi;

/**
 * State of the running app shared by its screens: what the guide browser is currently used for,
 * the place being edited on the map, and whether trip visits are switched off.
 */
public final class AppSession {

    private static final AppSession INSTANCE = new AppSession();

    public BrowseSubject browseSubject = BrowseSubject.GUIDE;

    public Poi place;

    public boolean visitsDisabled;

    private AppSession() {
    }

    public static AppSession getInstance() {
        return INSTANCE;
    }
}
