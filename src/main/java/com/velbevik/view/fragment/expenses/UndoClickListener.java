/*
 * Cancels a swiped row's scheduled removal using state kept on the adapter: the removal runnable
 * for each expense, the handler it was posted to, and the collection of rows waiting for undo.
 */
package com.velbevik.view.fragment.expenses;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.voyage.expense.Expense;

/**
 * Undo button of a swiped expense row: cancels its pending removal and shows the row again.
 */
final class UndoClickListener implements View.OnClickListener {

    private final ExpensesListDialog.ExpenseAdapter adapter;
    private final RecyclerView.ViewHolder holder;

    UndoClickListener(ExpensesListDialog.ExpenseAdapter adapter, RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        // The position is read when the click happens. If no expense is found there, nothing
        // changes.
        int position = holder.getAdapterPosition();
        Expense expense = adapter.getExpense(position);
        if (expense == null) {
            return;
        }
        // Removing the entry both returns the runnable and stops it from being cancelled twice; a
        // null result means no removal was scheduled.
        Runnable pendingRemoval = adapter.pendingRemovals.remove(expense);
        if (pendingRemoval != null) {
            adapter.handler.removeCallbacks(pendingRemoval);
        }
        adapter.undoItems.remove(expense);
        // Rebinds only this row, now that its expense is no longer in undoItems.
        adapter.notifyItemChanged(position);
    }
}
