/*
 * A MessageDialog whose dialog is not canceled when the user touches outside it; its content and
 * callbacks all come from MessageDialog.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

public final class NonCancelableMessageDialog extends MessageDialog {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
