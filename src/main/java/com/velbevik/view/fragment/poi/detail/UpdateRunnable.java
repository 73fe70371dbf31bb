package com.velbevik.view.fragment.poi.detail;

/**
 * Runnable that calls the static PlaceDetailFragment.onUpdate for the given owner.
 */
final class UpdateRunnable implements Runnable {

    private final PlaceDetailFragment owner;

	public UpdateRunnable(PlaceDetailFragment owner) {
    	super();
        this.owner = owner;
    }

	@Override
	public void run() {
		PlaceDetailFragment.onUpdate(owner);
	}
};
