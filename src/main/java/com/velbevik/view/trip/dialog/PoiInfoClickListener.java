/*
 * More-info row action: passes the visit id, subject id and list position to the first
 * PoiActionListener found, parent fragment before activity. It dismisses the dialog afterwards
 * even when neither of them implements the interface.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

final class PoiInfoClickListener implements View.OnClickListener {
    private final PoiDialogFragment fragment;

    public PoiInfoClickListener(PoiDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.getParentFragment() instanceof PoiDialogFragment.PoiActionListener) {
            ((PoiDialogFragment.PoiActionListener) fragment.getParentFragment()).onPoiInfo(fragment.visitId, fragment.subjectId, fragment.positionPoi);
        } else if (fragment.getActivity() instanceof PoiDialogFragment.PoiActionListener) {
            ((PoiDialogFragment.PoiActionListener) fragment.getActivity()).onPoiInfo(fragment.visitId, fragment.subjectId, fragment.positionPoi);
        }
        fragment.dismiss();
    }
}
