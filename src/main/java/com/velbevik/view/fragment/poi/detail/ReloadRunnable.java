package com.velbevik.view.fragment.poi.detail;

/**
 * Runnable that calls the static PoiDetailFragment4.onReload for the given owner.
 */
final class ReloadRunnable implements Runnable {

    private final PoiDetailFragment4 owner;

	public ReloadRunnable(PoiDetailFragment4 owner) {
    	super();
        this.owner = owner;
    }

	@Override
	public void run() {
		PoiDetailFragment4.onReload(owner);
	}
};
