package com.velbevik.view.fragment.poi.listener;

/**
 * What a POI page answers to its pager and to the compass: location requests, heading, sharing,
 * reloading, and whether it can still be drawn.
 */
public final class PoiListener {

    private PoiListener() {
    }

    public interface Callback {

        void startLocationService(int action, boolean force);

        void goBack();

        void shareToFacebook(int requestCode);

        void onPermissionDenied(int requestCode);

        void updateHeading(float angle);

        boolean isDestroyed();

        boolean isHostGone();

        void reloadPoi();

        void onActionCompleted(int id);
    }
}
