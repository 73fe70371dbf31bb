package com.velbevik.view.fragment.travel;

/**
 * The approvals page of the trips screen.
 */
public interface TravelApprovalContract {

    String getTravelType();

    void restartLoader();
}
