/*
 * Click handler that closes the DocumentDialog it was built with by calling its dismiss method
 * when tapped.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

    private final DocumentDialog dialog;

    public BackClickListener(DocumentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }

}
