package com.velbevik.view.fragment.browse;

/**
 * The POIs of one tag of a subject; SUBJECT_ID_MTRIP_1 and TAG_MTRIP_1 come in the arguments.
 */
abstract class TagGuideFragment extends ChildBrowserFragment {
}
