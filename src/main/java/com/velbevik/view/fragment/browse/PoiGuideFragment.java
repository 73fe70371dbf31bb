package com.velbevik.view.fragment.browse;

/**
 * The POIs linked to one POI (ID_M_POI_KEY) of a subject (SUBJECT_ID_MTRIP_1).
 */
abstract class PoiGuideFragment extends ChildBrowserFragment {
}
