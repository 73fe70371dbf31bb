/*
 * A full-screen expense editor hosted as a child of the expense list. showDialog stores a local
 * id; onViewCreated looks that id up among the list adapter's items and fills in the fields, or
 * leaves them blank for a new expense. save() parses the amount, writes the fields into the
 * expense object in place and sends it to the server in the background. On failure it puts the old
 * values back; on success it requests a sync, asks the parent to reload and closes.
 */
package com.velbevik.view.fragment.expenses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.velbevik.api.ExpenseApi;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.voyage.expense.Expense;

import java.util.Date;

/**
 * Form of an expense of the voyage: amount, vendor and note. A new expense is created on the
 * server, an existing one (given by its local id) is updated; the list then syncs and reloads.
 */
public class EmailDialog extends BaseDialogFragment {

    private static final String KEY_EXPENSE_ID = "KEY_EXPENSE_ID";

    private EditText amountField;
    private EditText vendorField;
    private EditText noteField;
    private Expense expense;

    /**
     * A null local id opens the form for a new expense.
     */
    public static void showDialog(FragmentManager fm, String expenseLocalId) {
        dismissDialog(fm, EmailDialog.class.toString());
        EmailDialog dialog = new EmailDialog();
        // The full-screen style has to be set before show(), because it applies when the dialog is
        // created.
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString(KEY_EXPENSE_ID, expenseLocalId);
        dialog.setArguments(args);
        dialog.show(fm, EmailDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expense_edit_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        amountField = view.findViewById(R.id.amountET);
        vendorField = view.findViewById(R.id.vendorET);
        noteField = view.findViewById(R.id.noteET);
        // The lookup reads the parent fragment's current adapter, and finds nothing when the list
        // is not the parent.
        expense = findExpense(getArguments().getString(KEY_EXPENSE_ID));
        if (expense != null) {
            amountField.setText(String.valueOf(expense.amount));
            vendorField.setText(StringUtils.nullToEmpty(expense.vendor));
            noteField.setText(StringUtils.nullToEmpty(expense.note));
        }
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.validateBtn).setOnClickListener(v -> save());
    }

    /**
     * The expense shown in the list under that local id, or null for a new expense.
     */
    private Expense findExpense(String localId) {
        // The form must be a child fragment of ExpensesListDialog for an existing expense to be
        // found; otherwise it edits a new one.
        if (localId == null || !(getParentFragment() instanceof ExpensesListDialog)) {
            return null;
        }
        ExpensesListDialog list = (ExpensesListDialog) getParentFragment();
        if (list.expenseList != null && list.expenseList.getAdapter() instanceof ExpensesListDialog.ExpenseAdapter) {
            // A linear scan by localId in which the first match wins. The list's own object is
            // returned, so the edits in save() change the row's data directly.
            for (Expense e : ((ExpensesListDialog.ExpenseAdapter) list.expenseList.getAdapter()).items) {
                if (localId.equals(e.localId)) {
                    return e;
                }
            }
        }
        return null;
    }

    private void save() {
        final double amount;
        try {
            // Trims the input and accepts a comma as the decimal separator, so " 12,50 " parses to
            // 12.5. An empty or non-numeric amount shows a toast and stops the save.
            amount = Double.parseDouble(amountField.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            GuideUtils.showShortToastRes(getActivity(), R.string.Please_fill_every_fields);
            return;
        }
        // -1 when the parent is not the list; this value is passed to the API unchanged.
        final int tripId = getParentFragment() instanceof ExpensesListDialog
                ? ((ExpensesListDialog) getParentFragment()).getTripId() : -1;
        // An existing expense is changed in place, so its previous values are kept below to be
        // restored if the request fails.
        final Expense edited = expense != null ? expense : new Expense();
        final double previousAmount = edited.amount;
        final String previousVendor = edited.vendor;
        final String previousNote = edited.note;
        final Date previousDate = edited.date;
        edited.amount = amount;
        edited.vendor = vendorField.getText().toString();
        edited.note = noteField.getText().toString();
        // A new expense gets the current time, and an existing date is kept.
        if (edited.date == null) {
            edited.date = new Date();
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // A positive server id means the expense already exists on the server and is
                    // updated; 0 or a negative id creates it.
                    ApiResponse<String> response = edited.id > 0
                            ? ExpenseApi.updateExpense(tripId, edited.id, edited.toJson(DateFormats.getServerDateFormat()), getContext())
                            : ExpenseApi.createExpense(tripId, edited.toJson(DateFormats.getServerDateFormat()), getContext());
                    // A null response counts as a failure.
                    return response != null && response.isSuccessful();
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // The rollback runs before the activity check, so the shared expense object is
                // restored even when the screen is gone.
                if (!saved) {
                    edited.amount = previousAmount;
                    edited.vendor = previousVendor;
                    edited.note = previousNote;
                    edited.date = previousDate;
                }
                // Skips the toast and the fragment calls when isActivityUnavailable() reports
                // true.
                if (isActivityUnavailable()) {
                    return;
                }
                if (!saved) {
                    GuideUtils.showShortToastRes(getActivity(), R.string.An_error_has_occured__please_try_later);
                    return;
                }
                // The sync request is sent first, then the parent is asked to reload, and the form
                // closes last.
                SyncScheduler.sendSyncAction(getContext(), 8);
                // Only the parent fragment is asked to reload here; the activity is not tried.
                if (getParentFragment() instanceof ErrorMessages.Callback) {
                    ((ErrorMessages.Callback) getParentFragment()).refreshExpenses();
                }
                dismiss();
            }
        }.execute();
    }
}
