/*
 * Runs the delete of a swiped expense off the UI thread and, when it succeeded, refreshes the
 * dialog's total and requests a sync with mode 8. The result is true on success and null on any
 * failure or exception, so onPostExecute only has to test for null.
 */
package com.velbevik.view.fragment.expenses;

import android.os.AsyncTask;

import com.velbevik.api.ExpenseApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.http.ApiResponse;
import com.velbevik.voyage.expense.Expense;
import com.velbevik.voyage.expense.ExpenseRepository;
import com.velbevik.tools.AppUtils;

/**
 * Deletes one expense on the server, then removes it locally through
 * ExpenseRepository.deleteExpense.
 */
final class ExpenseSaveTask extends AsyncTask {
    final ExpensesListDialog dialog;

    ExpenseSaveTask(ExpensesListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The varargs from execute arrive as the one-element Expense[] built in
        // ExpensesListDialog.deleteExpense.
        return deleteExpense((Expense[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        Boolean a = (Boolean) o;
        super.onPostExecute(a);
        if (dialog.isActivityUnavailable()) return;
        // A failed delete leaves the total and the sync untouched, and nothing is shown to the
        // user.
        if (a != null) {
            dialog.loadTotal();
            SyncScheduler.sendSyncAction(dialog.getContext(), 8);
        }
    }

    /**
     * Only expenses[0] is read. The local save happens only after the server accepts the delete.
     */
    private Boolean deleteExpense(Expense... expenses) {
        try {
            final Expense expense = expenses[0];
            ApiResponse<String> response = ExpenseApi.deleteExpense(expense.voyageId, expense.id, dialog.getContext());
            if (response != null && response.isSuccessful()) {
                ExpenseRepository.deleteExpense(SharePostDao.getInstance(dialog.getContext()), expense);
                return true;
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return null;
    }
}
