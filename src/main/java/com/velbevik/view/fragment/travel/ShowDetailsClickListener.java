/*
 * Attached to CruiseDetailFragment's edit button. On tap it passes the cruise JSON as a string to
 * SearchFlightResultDialog through the fragment's child manager, with true as the last argument.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.flight.SearchFlightResultDialog;

import org.json.JSONObject;

final class ShowDetailsClickListener implements View.OnClickListener {
    private final CruiseDetailFragment owner;
    private final JSONObject cruise;

    public ShowDetailsClickListener(final CruiseDetailFragment owner,
                                    final JSONObject cruise) {
        super();

        this.owner = owner;
        this.cruise = cruise;
    }

    @Override
    public final void onClick(final View v) {
        SearchFlightResultDialog.showFlightResult(owner.getChildFragmentManager(), cruise.toString(), true);
    }
}
