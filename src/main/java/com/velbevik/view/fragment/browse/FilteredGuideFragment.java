package com.velbevik.view.fragment.browse;

/**
 * A tour subject filtered by the tags of its POIs.
 */
abstract class FilteredGuideFragment extends ChildBrowserFragment {
}
