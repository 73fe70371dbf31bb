/*
 * Declares a single no-argument refresh() callback for implementers to supply.
 */
package com.velbevik.view.fragment.poi.detail;

public interface PoiDetailListener {
	void refresh();
}
