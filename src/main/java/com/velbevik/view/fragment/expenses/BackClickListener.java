/*
 * Dismisses the expense list dialog given at construction on any click; the clicked view is not
 * used.
 */
package com.velbevik.view.fragment.expenses;

import android.view.View;

/**
 * Back button: closes the expense list.
 */
final class BackClickListener implements View.OnClickListener {

    private final ExpensesListDialog dialog;

    BackClickListener(ExpensesListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
