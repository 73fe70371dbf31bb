/*
 * Direction-row action, attached by PoiLoadTask only when directions are enabled. While
 * DownloadManadgerCTIntentService reports a download, it shows a long toast and keeps the dialog
 * open. Otherwise it dismisses the dialog and notifies the first PoiActionListener found, parent
 * fragment before activity.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.guides.R;
import com.velbevik.tools.GuideUtils;

final class PoiDirectionClickListener implements View.OnClickListener {
    private final PoiLoadTask task;

    public PoiDirectionClickListener(PoiLoadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        PoiDialogFragment fragment = task.fragment;
        if (!DownloadManadgerCTIntentService.isDownloading(fragment.getContext())) {
            fragment.dismiss();
            if (fragment.getParentFragment() instanceof PoiDialogFragment.PoiActionListener) {
                ((PoiDialogFragment.PoiActionListener) fragment.getParentFragment()).onPoiDeleted(fragment.visitId);
            } else if (fragment.getActivity() instanceof PoiDialogFragment.PoiActionListener) {
                ((PoiDialogFragment.PoiActionListener) fragment.getActivity()).onPoiDeleted(fragment.visitId);
            }
        } else {
            GuideUtils.showLongToastRes(fragment.getActivity(), R.string.Downloading_data);
        }
    }
}
