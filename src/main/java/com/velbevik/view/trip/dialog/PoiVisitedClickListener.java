/*
 * Visited-row action. Unlike the other rows, it dismisses the dialog before calling onPoiVisited
 * with the visit id, looking for a PoiActionListener on the parent fragment first and then on the
 * activity.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

final class PoiVisitedClickListener implements View.OnClickListener {
    private final PoiDialogFragment fragment;

    public PoiVisitedClickListener(PoiDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.dismiss();
        if (fragment.getParentFragment() instanceof PoiDialogFragment.PoiActionListener) {
            ((PoiDialogFragment.PoiActionListener) fragment.getParentFragment()).onPoiVisited(fragment.visitId);
        } else if (fragment.getActivity() instanceof PoiDialogFragment.PoiActionListener) {
            ((PoiDialogFragment.PoiActionListener) fragment.getActivity()).onPoiVisited(fragment.visitId);
        }
    }
}
