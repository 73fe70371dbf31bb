package com.velbevik.view.component.waiting;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Shows and removes the app's "please wait" dialog (a
 * {@link com.velbevik.view.fragment.dialog.WaitingDialog} without button or text, under the
 * shared "loading" tag).
 */
public final class WaitingDialog {

    private WaitingDialog() {
    }

    public static void show(FragmentManager fragmentManager) {
        show(fragmentManager, 0);
    }

    /**
     * @param requestCode code the dialog reports its answers with
     */
    public static void show(FragmentManager fragmentManager, int requestCode) {
        com.velbevik.view.fragment.dialog.WaitingDialog.showWaiting(fragmentManager, null, null, requestCode, null);
    }

    public static void dismiss(FragmentManager fragmentManager) {
        BaseDialogFragment.dismissDialog(fragmentManager, "loading");
    }
}
