/*
 * Styles a ListDialog's buttons when its AlertDialog appears, passing the dialog kept at
 * construction to styleButtons rather than the argument onShow receives.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class ListDialogShowListener implements DialogInterface.OnShowListener {

    private final ListDialog owner;

    private final AlertDialog dialog;

    public ListDialogShowListener(ListDialog pOwner, AlertDialog pDialog) {
        owner = pOwner;
        dialog = pDialog;
    }

    @Override
    public final void onShow(DialogInterface dialog0) {
        owner.styleButtons(dialog);
    }
}
