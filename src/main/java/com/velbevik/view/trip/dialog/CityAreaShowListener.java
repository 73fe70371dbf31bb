/*
 * Waits until the dialog is shown, when an AlertDialog's buttons exist, then passes the dialog
 * kept at construction to CityAreaDialogFragment.styleButtons, ignoring the interface given to
 * onShow.
 */
package com.velbevik.view.trip.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class CityAreaShowListener implements DialogInterface.OnShowListener {
    private final CityAreaDialogFragment fragment;
    private final AlertDialog dialog;

    public CityAreaShowListener(CityAreaDialogFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        fragment.styleButtons(dialog);
    }
}
