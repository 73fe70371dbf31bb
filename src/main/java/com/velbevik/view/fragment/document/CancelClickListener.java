/*
 * Click handler that closes the CreateDocumentDialog it was built with when the cancel view is
 * tapped, without uploading anything.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    private final CreateDocumentDialog dialog;

    public CancelClickListener(CreateDocumentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }

}
