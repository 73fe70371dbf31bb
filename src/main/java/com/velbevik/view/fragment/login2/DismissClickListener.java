/*
 * Click listener that dismisses the RegisterDialog it was given at construction, whichever view
 * was clicked.
 */
package com.velbevik.view.fragment.login2;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

    private final RegisterDialog dialog;

    public DismissClickListener(RegisterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
