package com.velbevik.view.fragment.poi.detail;

/**
 * Runnable that calls the static PoiDetailFragment4.onUpdate for the given owner.
 */
final class UpdateRunnable implements Runnable {

    private final PoiDetailFragment4 owner;

	public UpdateRunnable(PoiDetailFragment4 owner) {
    	super();
        this.owner = owner;
    }

	@Override
	public void run() {
		PoiDetailFragment4.onUpdate(owner);
	}
};
