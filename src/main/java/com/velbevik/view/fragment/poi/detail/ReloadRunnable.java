package com.velbevik.view.fragment.poi.detail;

/**
 * Runnable that calls the static PlaceDetailFragment.onReload for the given owner.
 */
final class ReloadRunnable implements Runnable {

    private final PlaceDetailFragment owner;

	public ReloadRunnable(PlaceDetailFragment owner) {
    	super();
        this.owner = owner;
    }

	@Override
	public void run() {
		PlaceDetailFragment.onReload(owner);
	}
};
