package com.velbevik.view.fragment.flight;

/**
 * Pager of flight pages.
 */
public final class FlightPager {

    private FlightPager() {
    }

    /**
     * A flight page told when it becomes the visible page and when it leaves the screen.
     */
    public interface PageListener {

        void onScreenShown();

        void onScreenHidden();
    }
}
