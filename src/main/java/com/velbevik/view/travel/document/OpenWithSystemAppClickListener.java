/*
 * Click handler for the open button of UnsupportedDocumentFragment: it asks the system for an app
 * that can view the local file, with a MIME type derived from the document url. It falls back to
 * opening that url in a browser.
 */
package com.velbevik.view.travel.document;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;

final class OpenWithSystemAppClickListener implements View.OnClickListener {
    private final GuideVoyageDocumentsActivity.UnsupportedDocumentFragment fragment;

    public OpenWithSystemAppClickListener(GuideVoyageDocumentsActivity.UnsupportedDocumentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Try to open the document in an installed app
        // If no app can handle it, open its url instead (unless it is a local one)
        if (!StringUtils.isEmpty(fragment.filePath)) {
            try {
                // For example, filePath "/d" and imageFileName "doc_12" give "/d/doc_12".
                File documentPath = new File(fragment.filePath + "/"
                        + fragment.imageFileName);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type comes from the url, not from the local file name, which carries no
                // extension.
                intent.setDataAndType(AppUtils.getFileUri(fragment.getContext(), documentPath), AppUtils.getMimeType(fragment.imageUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                fragment.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Urls starting with "mtrip:local" are not sent to the browser, so for them the
                // click then does nothing.
                if(!StringUtils.nullToEmpty(fragment.imageUrl).startsWith("mtrip:local")) {
                    AppNavigator.openUrlInBrowser(fragment.imageUrl, (BaseMtripActivity) fragment.getActivity());
                }
            }
        } else {
            // With no local folder, the url is opened directly.
            AppNavigator.openUrlInBrowser(fragment.imageUrl, (BaseMtripActivity) fragment.getActivity());
        }
    }
}
