/*
 * Base dialog that shows a progress bar and a percentage while a background task runs, and reacts
 * to status broadcasts sent through LocalBroadcastManager. The receiver is registered for two
 * intent actions in onResume and unregistered in onPause, so updates reach it only while the
 * dialog is resumed. Each broadcast carries an int fbMode extra that picks one reaction: dismiss,
 * finish through the subclass's onTaskDone, update progress, or pass a message to the hosting
 * BaseMtripActivity. Subclasses start their own task and implement onTaskDone, and the shared
 * layout must contain main_bar and cancelBtn because onViewCreated uses both without a null check.
 */
package com.velbevik.view.fragment.dialog3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public abstract class BaseWaitingTaskDialog extends BaseDialogFragment implements BaseDialogFragment.DialogCallback {

    private ProgressBar progressBar;
    private TextView titleView;
    private TextView speedView;

    private final IntentFilter broadcastFilter = new IntentFilter("ba10.com.mtrip.guides");
    private final IntentFilter legacyBroadcastFilter = new IntentFilter("ba1.com.mtrip.guides");

    /**
     * Runs on the main thread for each local broadcast. Broadcasts that arrive once
     * isActivityUnavailable() reports true are dropped, and an exception from any branch is logged
     * instead of propagating.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            new StringBuilder("starting dealing with BroadcastReceiver in BaseWaitingTaskDialog ").append(intent.getIntExtra("fbMode", -1));
            if (isActivityUnavailable()) {
                return;
            }
            try {
                // A missing fbMode extra yields -1, which matches no case and is ignored. Modes
                // 121 and 125 only dismiss, while 122 calls onTaskDone before dismissing.
                switch (intent.getIntExtra("fbMode", -1)) {
                    case 125: {
                        dismiss();
                        break;
                    }
                    case 121: {
                        dismiss();
                        break;
                    }
                    case 122: {
                        onTaskDone();
                        dismiss();
                        break;
                    }
                    case 124:
                        // update ProgressBar
                        final double[] sizes = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                        if (!isActivityUnavailable() && progressBar != null
                                && titleView != null && sizes != null) {
                            // sizes[0] is the total and sizes[1] the amount done. With {200, 50}
                            // the max is 200, the progress is 50, and d = max(50, 2) / 200 * 100 =
                            // 25, shown as "25%". The Math.max floors the done amount at one
                            // hundredth of the total.
                            progressBar.setMax((int) Math.round(sizes[0]));
                            progressBar.setProgress((int) Math.round(sizes[1]));
                            final int d = (int) ((Math.max(sizes[1], Math.abs(sizes[0] / 100)) / sizes[0]) * 100);
                            titleView.setText(d + "%");
                            // A zero percentage hides both the bar and the text rather than
                            // showing an empty bar.
                            if (d == 0) {
                                progressBar.setVisibility(View.GONE);
                                titleView.setVisibility(View.GONE);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                titleView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case 130:
                        ((BaseMtripActivity) getActivity()).showSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                        break;
                    case 131:
                        ((BaseMtripActivity) getActivity()).showDownloadError(intent);
                        break;
                }
            } catch (final Exception e) {
                AppUtils.logError(e, false);
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mtrip_progress_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.primaryTitleTV);
        speedView = (TextView) view.findViewById(R.id.speedTV);
        if (speedView != null) {
            speedView.setText("");
        }
        progressBar = (ProgressBar) view.findViewById(R.id.main_bar);
        // Starting at 2 of 100 makes the bar show some progress before the first mode-124
        // broadcast resets max and progress.
        progressBar.setMax(100);
        progressBar.setProgress(2);
        view.findViewById(R.id.cancelBtn).setOnClickListener(new CancelClickListener(BaseWaitingTaskDialog.this));
    }

    @Override
    public void onDialogDismissed(int requestId) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes both registrations made in onResume, because one unregisterReceiver call removes
        // the receiver from every filter it was registered with.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        statusReceiver = null;

        progressBar = null;
        titleView = null;
        speedView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // register Receiver from resume
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, broadcastFilter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, legacyBroadcastFilter);
    }

    // asks the user to confirm aborting the download
    static void showAbortConfirmation(final BaseWaitingTaskDialog dialog) {
        // Request id 560 is the value SyncDialog.onDialogCancelled checks. The prompt opens in
        // this dialog's child fragment manager.
        AppNavigator.showProgressDialog(dialog.getChildFragmentManager(), dialog.getString(R.string.Cancel), dialog.getString(R.string.OK),
                dialog.getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__),
                560, null);
    }

    /**
     * Called by the receiver on mode 122, just before the base dismisses the dialog.
     */
    protected abstract void onTaskDone();
}
