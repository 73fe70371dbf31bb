package com.velbevik.view.fragment.transport;

/**
 * Host of paged content (trip pages, POI pager): told when a page is selected, hidden or asks
 * for a refresh, and when the hosted content is finished. Hosts override only what they use.
 */
public interface FragmentCallbacks {

    default void onPageSelected(int position) {
    }

    default void onPageHidden() {
    }

    default void onPageRefresh() {
    }

    default void onFinished() {
    }
}
