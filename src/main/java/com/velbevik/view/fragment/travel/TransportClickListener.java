/*
 * Handles clicks on the car dialog's edit button by opening AlertDialogFragment in the dialog's
 * child fragment manager, passing code 1, the transport type and the transport JSON serialized
 * back to a string.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.transport.AlertDialogFragment;

import org.json.JSONObject;

final class TransportClickListener implements View.OnClickListener
{
    private final CarDetailFragment fragment;
    private final String transportType;
    private final JSONObject voyageJson;

    TransportClickListener(CarDetailFragment fragment, String transportType, JSONObject voyageJson) {
        this.fragment = fragment;
        this.transportType = transportType;
        this.voyageJson = voyageJson;
    }

    @Override
    public void onClick(View view) {
        AlertDialogFragment.show(fragment.getChildFragmentManager(), 1, transportType, voyageJson.toString());
    }
}
