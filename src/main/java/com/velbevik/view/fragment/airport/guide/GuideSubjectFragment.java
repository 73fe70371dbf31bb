package com.velbevik.view.fragment.airport.guide;

import androidx.fragment.app.Fragment;

import com.velbevik.osm.model.GateGuide;

/**
 * Page of the airport guide showing one subject.
 */
public abstract class GuideSubjectFragment extends Fragment {

    /**
     * Selects the subject of the page, -1 for none.
     */
    public abstract void selectSubject(int subjectId);

    /**
     * Offset of the bottom sheet holding the pages.
     */
    public abstract void setSheetOffset(float sheetOffset);

    /**
     * Host of the airport guide pages, tracking the gate the traveller walks to.
     */
    public interface GateSelectionListener {

        GateGuide getGuide();

        void setSheetOffset(float sheetOffset);

        boolean isBlocked();

        void focusOn(org.mapsforge.core.GeoPoint point);

        void clearFocus();
    }
}
