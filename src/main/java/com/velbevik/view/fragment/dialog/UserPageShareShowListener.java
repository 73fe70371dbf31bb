/*
 * Runs the owning UserPageShareDialog's button styling on its AlertDialog once the dialog is
 * shown, in the same way as TransportShareShowListener. It holds the built dialog because
 * styleButtons takes that instance, and ignores onShow's parameter.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class UserPageShareShowListener implements DialogInterface.OnShowListener {

    private final UserPageShareDialog userPageDialog;

    private final AlertDialog dialog;

    public UserPageShareShowListener(UserPageShareDialog userPageDialog, AlertDialog dialog) {
        this.userPageDialog = userPageDialog;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        userPageDialog.styleButtons(dialog);
    }
}
