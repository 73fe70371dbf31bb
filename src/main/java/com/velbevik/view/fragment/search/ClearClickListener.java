/*
 * Resets the POI search when the clear button is tapped: it empties the text field, hides the
 * spinner and reschedules a search for empty text, which the loader answers with no cursor.
 */
package com.velbevik.view.fragment.search;

import android.view.View;

final class ClearClickListener implements View.OnClickListener{

    private final PoiSearchFragment fragment;

    public ClearClickListener(PoiSearchFragment fragment)
	{
        this.fragment = fragment;
	}

    @Override
    public final void onClick(View v)
    {
        fragment.searchEdit.setText("");
        fragment.loadingView.setVisibility(View.INVISIBLE);
        fragment.scheduleSearch("");
    }
}
