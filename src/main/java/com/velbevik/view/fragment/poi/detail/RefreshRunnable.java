package com.velbevik.view.fragment.poi.detail;

/**
 * Runnable that calls the static PlaceDetailFragment.onRefresh for the given owner.
 */
final class RefreshRunnable implements Runnable {
	private final PlaceDetailFragment owner;

    public RefreshRunnable(PlaceDetailFragment owner) {
    	super();
        this.owner = owner;
    }

	@Override
	public void run() {
		PlaceDetailFragment.onRefresh(owner);
	}
};
