package com.velbevik.view.fragment.poi.section;

import android.view.View;

import com.velbevik.guides.R;
import com.velbevik.view.download.SectionCallback;

/**
 * The section of a POI page shown or hidden by a flag of the POI.
 */
public class PoiSectionView implements SectionCallback<Object> {

    protected View section;

    public PoiSectionView(View root, Object owner) {
        section = root == null ? null : root.findViewById(R.id.poiSectionLL);
    }

    /**
     * A Boolean true shows the section.
     */
    @Override
    public void onResult(Object value) {
        if (section != null) {
            section.setVisibility(Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFinished() {
        section = null;
    }
}
