/*
 * Click handler that starts a share task for the dialog's current document. It passes the file
 * location built from the path and image file name, a MIME type derived from the URL, and a target
 * under path/temp named after the URL's last segment. For example, path /d with URL x/y/a.pdf
 * gives /d/temp/a.pdf.
 */
package com.velbevik.view.fragment.document;

import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

final class ShareClickListener implements View.OnClickListener {

    private final DocumentDialog dialog;

    public ShareClickListener(DocumentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        String path = dialog.document.path + "/" + dialog.document.imageFileName;
        new GuideVoyageDocumentsActivity.ShareDocumentTask((BaseMtripActivity) dialog.getActivity()).execute(path, AppUtils.getMimeType(dialog.document.url),
                dialog.document.path + "/temp" + dialog.document.url.substring(dialog.document.url.lastIndexOf("/")));
    }

}
