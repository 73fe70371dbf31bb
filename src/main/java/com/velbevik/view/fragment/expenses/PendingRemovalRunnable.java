package com.velbevik.view.fragment.expenses;

import com.velbevik.voyage.expense.Expense;

/**
 * Runs when the undo delay of a swiped expense has passed: removes the row and deletes the
 * expense.
 */
final class PendingRemovalRunnable implements Runnable {

    private final ExpensesListDialog.ExpenseAdapter adapter;
    private final Expense expense;

    PendingRemovalRunnable(ExpensesListDialog.ExpenseAdapter adapter, Expense expense) {
        this.adapter = adapter;
        this.expense = expense;
    }

    @Override
    public final void run() {
        adapter.pendingRemovals.remove(expense);
        int position = adapter.items.indexOf(expense);
        if (position >= 0) {
            adapter.removeItem(position);
        }
        adapter.getOwner().deleteExpense(expense);
    }
}
