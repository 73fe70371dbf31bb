package com.velbevik.view.fragment.expenses;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh of the expense list: asks for an expense sync, whose end reloads the list.
 */
final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private final ExpensesListDialog dialog;

    RefreshListener(ExpensesListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onRefresh() {
        dialog.requestSync();
    }
}
