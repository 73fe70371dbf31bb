package com.velbevik.view.fragment.expenses;

import android.view.View;

/**
 * Add button: opens the form of a new expense.
 */
final class AddClickListener implements View.OnClickListener {

    private final ExpensesListDialog dialog;

    AddClickListener(ExpensesListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.onAddClicked();
    }
}
