package com.velbevik.view.fragment.browse;

/**
 * The POIs of the pass tour of a subject, opened from the tour banner of the guide list.
 */
public final class PassTourFragment extends GuideListFragment {
}
