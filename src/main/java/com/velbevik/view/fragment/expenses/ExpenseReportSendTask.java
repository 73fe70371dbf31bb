/*
 * Sends the expense report email for one trip in the background through
 * ExpenseApi.sendExpensesByEmail, using the trip id, email text and language held in an
 * ExpenseReportData. Back on the UI thread it shows a success or error snackbar on the dialog's
 * coordinator view and ends the send button's loading state.
 */
package com.velbevik.view.fragment.expenses;

import android.os.AsyncTask;

import com.google.android.material.snackbar.Snackbar;
import com.velbevik.api.ExpenseApi;
import com.velbevik.http.ApiResponse;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;

final class ExpenseReportSendTask extends AsyncTask {
    final ExpensesListDialog dialog;
    final ExpensesListDialog.ExpenseReportData data;

    ExpenseReportSendTask(ExpensesListDialog dialog, ExpensesListDialog.ExpenseReportData data) {
        this.dialog = dialog;
        this.data = data;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendReport();
    }

    @Override
    protected void onPostExecute(Object o) {
        ApiResponse<String> result = (ApiResponse<String>) o;
        super.onPostExecute(result);
        // The dialog may be gone by the time the request returns, and touching its views or
        // strings then would fail, so the result is dropped.
        if (dialog.isActivityUnavailable()) return;
        try {
            Snackbar mSnackbar;
            if (result != null && result.isSuccessful()) {
                mSnackbar = Snackbar
                        .make(dialog.coordinatorView, dialog.getString(R.string.The_expense_report_has_been_sent), Snackbar.LENGTH_SHORT);
            } else {
                mSnackbar = Snackbar
                        .make(dialog.coordinatorView, dialog.getString(R.string.There_was_an_error_while_sending_your_expense_report), Snackbar.LENGTH_SHORT);

            }
            mSnackbar.show();
            // ExpensesListDialog turns off the button's automatic ending, so its loading state is
            // ended here for both outcomes.
            if (dialog.waitingSendButton != null) dialog.waitingSendButton.endLoading();
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }

    private ApiResponse<String> sendReport() {
        try {
            return ExpenseApi.sendExpensesByEmail(data.tripId, data.emailText, data.language, dialog.getContext());
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        // A thrown request yields null, which onPostExecute reports as a send error.
        return null;
    }
}
