/*
 * Lets a days view reach its trip, edit mode, refresh and reload actions, and the user's admin
 * role.
 */
package com.velbevik.view.fragment.trip;

import com.velbevik.poi.Trip;

public interface TripController
{
	public void setEditMode(boolean isEditMode);
	public void refresh();
	public void onSaved();
	public void reloadTrip();
	public Trip getTrip();
	public boolean isAdmin();
}
