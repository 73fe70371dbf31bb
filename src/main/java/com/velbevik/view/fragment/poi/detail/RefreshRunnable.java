package com.velbevik.view.fragment.poi.detail;

/**
 * Runnable that calls the static PoiDetailFragment4.onRefresh for the given owner.
 */
final class RefreshRunnable implements Runnable {
	private final PoiDetailFragment4 owner;

    public RefreshRunnable(PoiDetailFragment4 owner) {
    	super();
        this.owner = owner;
    }

	@Override
	public void run() {
		PoiDetailFragment4.onRefresh(owner);
	}
};
