/*
 * Handles taps on the add-place button in the POI list footer by showing the add-place dialog
 * through the search fragment's child fragment manager, so the dialog is attached to that
 * fragment.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

import com.velbevik.view.fragment.DialogFragments;

final class AddPlaceClickListener implements View.OnClickListener
{
    private final PoiSearchFragment fragment;

    public AddPlaceClickListener(PoiSearchFragment poiSearchFragment)
    {
        fragment = poiSearchFragment;
    }

    @Override
    public final void onClick(View v)
    {
        DialogFragments.showAddPlaceDialog(fragment.getChildFragmentManager());
    }
}
