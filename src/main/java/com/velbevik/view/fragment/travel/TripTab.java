package com.velbevik.view.fragment.travel;

/**
 * A page of the trips pager.
 */
public interface TripTab {

    /**
     * Kind of page, "APPROUVAL_REQUEST" for the approval-requests tab.
     */
    String getTabType();

    void reload();
}
