package com.velbevik.session;

import com.velbevik.model.BrowseSubject;

/**
 * State of the running app shared by its screens: what the guide browser is currently used for.
 */
public final class AppSession {

    private static final AppSession INSTANCE = new AppSession();

    public BrowseSubject browseSubject = BrowseSubject.GUIDE;

    private AppSession() {
    }

    public static AppSession getInstance() {
        return INSTANCE;
    }
}
