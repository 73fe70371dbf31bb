/*
 * Rate-row action: hands the visit id to onPoiRated on the parent fragment if it is a
 * PoiActionListener, otherwise on the activity, then always dismisses the dialog.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

final class PoiRateClickListener implements View.OnClickListener {
    private final PoiDialogFragment fragment;

    public PoiRateClickListener(PoiDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.getParentFragment() instanceof PoiDialogFragment.PoiActionListener) {
            ((PoiDialogFragment.PoiActionListener) fragment.getParentFragment()).onPoiRated(fragment.visitId);
        } else if (fragment.getActivity() instanceof PoiDialogFragment.PoiActionListener) {
            ((PoiDialogFragment.PoiActionListener) fragment.getActivity()).onPoiRated(fragment.visitId);
        }
        fragment.dismiss();
    }
}
