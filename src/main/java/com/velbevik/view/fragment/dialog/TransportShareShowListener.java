/*
 * Applies the owning TransportShareDialog's button styling to its AlertDialog once that dialog is
 * shown. The listener keeps the built dialog because styleButtons takes that instance, and it
 * leaves onShow's own parameter unused.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class TransportShareShowListener implements android.content.DialogInterface.OnShowListener {

    private final TransportShareDialog transportDialog;

    private final AlertDialog dialog;

    public TransportShareShowListener(TransportShareDialog transportDialog, AlertDialog dialog) {
        this.transportDialog = transportDialog;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        transportDialog.styleButtons(dialog);
    }
}
