/*
 * Click handler for UpdateSyncDialog's update button. It stops when BaseMtripActivity reports no
 * connection or shows an upgrade dialog. Otherwise it restarts the sync service if a download is
 * already running, and then asks GuideActions to check for an update.
 */
package com.velbevik.view.fragment.dialog3;

import android.view.View;

import com.velbevik.cursor.GuideActions;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;

final class UpdateClickListener implements View.OnClickListener {

    private final UpdateSyncDialog f;

    public UpdateClickListener(final UpdateSyncDialog f) {
        this.f = f;
    }

    @Override
    public final void onClick(final View v) {
        final BaseMtripActivity activity = (BaseMtripActivity) f.getActivity();
        // check connection
        if (!activity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        // check for upgrade dialog
        if (activity.showUpgradeDialog()) {
            return;
        }
        if (DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext())) {
            // Passing true here matches the restart SyncDialog makes after an aborted download.
            DownloadLauncher.startSyncService(f.getContext(), true);
        }
        GuideActions.checkInternetForUpdate(f);
    }
}
