package com.velbevik.view.fragment.expenses;

import android.view.View;

/**
 * Empty list view: opens the form of a new expense.
 */
final class EmptyViewClickListener implements View.OnClickListener {

    private final ExpensesListDialog dialog;

    EmptyViewClickListener(ExpensesListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.onEmptyViewClicked();
    }
}
