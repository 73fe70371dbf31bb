package com.velbevik.view.fragment.dialog.poi;

/**
 * Holds the callback of a point of interest picked in a search list.
 */
public final class PoiDialog {

    private PoiDialog() {
    }

    public interface PoiListener {
        void onPoiSelected(int poiId, int targetId, boolean animate);
    }
}
