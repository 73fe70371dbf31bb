package com.velbevik.view.fragment.browse;

/**
 * A browse list shown inside another screen, for one subject given in its arguments.
 */
abstract class ChildBrowserFragment extends GuideBrowserFragment {
}
