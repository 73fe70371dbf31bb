/*
 * Watches the upload of the receipts archive and sends the expense report email once the transfer
 * completes, by starting an ExpenseReportSendTask with the same report data. On an upload error it
 * ends the send button's loading state and shows either a dialog with the exception's message or,
 * when no exception is given, a short snackbar. Progress updates are ignored.
 */
package com.velbevik.view.fragment.expenses;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;

final class ExpenseUploadListener implements TransferListener {
    final ExpensesListDialog dialog;
    final ExpensesListDialog.ExpenseReportData data;

    ExpenseUploadListener(ExpensesListDialog dialog, ExpensesListDialog.ExpenseReportData data) {
        this.dialog = dialog;
        this.data = data;
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        if (state == TransferState.COMPLETED) {
            // Only COMPLETED triggers the send; states such as IN_PROGRESS fall through without
            // effect.
            new ExpenseReportSendTask(dialog, data).execute();
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
    }

    @Override
    public void onError(int id, Exception ex) {
        if (dialog.waitingSendButton != null) {
            dialog.waitingSendButton.endLoading();
        }
        if (ex != null) {
            AppNavigator.showCancelMessageDialog((BaseMtripActivity) dialog.getActivity(), dialog.getString(R.string.An_error_has_occured__please_try_later) + "\n\n" + ex.getMessage());
        } else {
            Snackbar mSnackbar = Snackbar
                    .make(dialog.coordinatorView, dialog.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT);
            mSnackbar.show();
        }

    }
}
