/*
 * Passes any click to showFilterDialog of the expense list given at construction; the clicked view
 * is not used.
 */
package com.velbevik.view.fragment.expenses;

import android.view.View;

/**
 * Filter button: opens the sort order choice.
 */
final class FilterClickListener implements View.OnClickListener {

    private final ExpensesListDialog dialog;

    FilterClickListener(ExpensesListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.showFilterDialog();
    }
}
