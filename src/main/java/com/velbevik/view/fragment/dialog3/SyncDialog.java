/*
 * Progress dialog that starts an import through SyncScheduler as soon as its view exists and
 * closes when the base receiver reports completion. Completion notifies a SyncListener parent
 * fragment, such as UpdateSyncDialog, which then reloads its counts. Cancelling the abort prompt
 * under request 560 restarts the sync service and closes the dialog. While the dialog is alive,
 * SyncHandler can restart the import when it receives a message.
 */
package com.velbevik.view.fragment.dialog3;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.lang.ref.WeakReference;

public class SyncDialog extends BaseWaitingTaskDialog implements BaseDialogFragment.DialogCallback {

    public interface SyncListener {

        void onUpToDate();
    }

    private boolean isRefreshing = false;
    private SyncHandler handler = new SyncHandler(this);

    public static void show(final FragmentManager fragmentManager) {
        // check fragment
        BaseDialogFragment.dismissDialog(fragmentManager, SyncDialog.class.toString());
        // setup dialog and show
        final SyncDialog f = new SyncDialog();
        final Bundle arguments = new Bundle();
        f.setArguments(arguments);
        // show it
        f.show(fragmentManager, SyncDialog.class.toString());
    }

    @Override
    public final void onDialogConfirmed(final int requestId, final String s, final Object bundle) {
    }

    @Override
    public final void onDialogCancelled(final int requestId, final String s, final Object bundle) {
        // 560 is the request id set by BaseWaitingTaskDialog.showAbortConfirmation.
        if (requestId == 560) {
            DownloadLauncher.startSyncService(getContext(), true);
            dismiss();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set before startSync because startSync copies it into the import request.
        isRefreshing = true;
        startSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler = null;
    }

    @Override
    protected final void onTaskDone() {
        // Only a parent fragment is notified; an activity host is not.
        if (getParentFragment() instanceof SyncListener) {
            ((SyncListener) getParentFragment()).onUpToDate();
        }
        dismiss();
    }

    private void startSync() {
        final Context context = getContext();
        // The enabled flag is read before AppConfig.load runs, and guideId is read after it.
        final boolean enabled = AppConfig.isEnabled(context);
        final boolean refreshing = isRefreshing;
        AppConfig.load(context);
        SyncScheduler.startImport(context, enabled, refreshing, false, AppConfig.guideId);
    }

    @Override
    public final void onDialogDismissed(int requestId) {
    }

    static final class SyncHandler extends Handler {

        /**
         * The reference is weak so that a pending message does not keep a destroyed dialog alive;
         * a cleared reference ends handling.
         */
        private final WeakReference<SyncDialog> ownerRef;

        public SyncHandler(final SyncDialog f) {
            super();
            ownerRef = new WeakReference<SyncDialog>(f);
        }

        @Override
        public final void handleMessage(final Message msg) {
            try {
                final SyncDialog f = ownerRef.get();
                if (f == null || f.isActivityUnavailable()) {
                    return;
                }
                // Message 444 forces the refreshing flag to true before restarting; any other
                // message restarts with the current flag.
                if (msg.what == 444) {
                    f.isRefreshing = true;
                    f.startSync();
                } else {
                    f.startSync();
                }
            } catch (final Exception e) {
                AppUtils.logError(e, false);
            }
        }
    }
}
