/*
 * Delivers the loading dialog's result through BaseDialogFragment.deliverResult and then dismisses
 * it, so the callback runs before onDismiss fires.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class LoadingDialogClickListener implements View.OnClickListener {

    private final LoadingDialog fragment;

    public LoadingDialogClickListener(LoadingDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        BaseDialogFragment.deliverResult(fragment);
        fragment.dismiss();
    }
}
