package com.velbevik.view.fragment.poi.section;

import android.view.View;

import com.velbevik.guides.R;

/**
 * The contact rows of a POI page: call, website and e-mail. Taps go to the page.
 */
public final class PoiInfoViews {

    public View phoneView;
    public View websiteView;
    public View emailView;

    public PoiInfoViews(View root, View.OnClickListener listener) {
        phoneView = root.findViewById(R.id.visitCallTitleTV);
        websiteView = root.findViewById(R.id.visitWebsiteTitleTV);
        emailView = root.findViewById(R.id.visitEmailTitleTV);
        for (View view : new View[]{phoneView, websiteView, emailView}) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    /**
     * Drops the views and their listeners.
     */
    public void release() {
        for (View view : new View[]{phoneView, websiteView, emailView}) {
            if (view != null) {
                view.setOnClickListener(null);
            }
        }
        phoneView = null;
        websiteView = null;
        emailView = null;
    }
}
