/*
 * Implements swipe-to-delete for the expense list. A left swipe either marks the row for delayed
 * removal with an undo option or removes it at once, depending on the adapter's swipeToDelete
 * flag. Marked rows are kept in the adapter's undoItems and pendingRemovals and cannot be swiped
 * again while they stay in undoItems. While a row moves, a background in the destructive colour
 * and a white clear icon are drawn in the strip it uncovers.
 */
package com.velbevik.view.fragment.expenses;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;
import com.velbevik.voyage.expense.Expense;

final class ExpenseSwipeCallback extends ItemTouchHelper.SimpleCallback {
    /**
     * Set once the drawables and the margin below are loaded, so the resource lookups happen on
     * the first draw only.
     */
    private boolean drawingReady;
    private Drawable background;
    Drawable deleteIcon;
    int iconMargin;
    final ExpensesListDialog dialog;

    ExpenseSwipeCallback(ExpensesListDialog dialog) {
        // Rows are swiped to the left only and never dragged.
        super(0, ItemTouchHelper.LEFT);
        this.dialog = dialog;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        final int position = viewHolder.getAdapterPosition();
        final ExpensesListDialog.ExpenseAdapter adapter = (ExpensesListDialog.ExpenseAdapter) dialog.expenseList.getAdapter();
        if (adapter.swipeToDelete) {
            Expense swiped = adapter.items.get(position);
            // A second swipe on an expense that is already queued would post a second removal;
            // getSwipeDirs normally prevents that, and this check covers any other path.
            if (!adapter.undoItems.contains(swiped)) {
                adapter.undoItems.add(swiped);
                // Rebinding the row makes onBindViewHolder hide its content and show the undo
                // button.
                adapter.notifyItemChanged(position);
                Runnable pendingRemovalRunnable = new PendingRemovalRunnable(adapter, swiped);
                // The removal runs 2000 ms later on the adapter's handler; the runnable is stored
                // under the swiped expense in pendingRemovals so it stays reachable while the undo
                // button is shown.
                adapter.handler.postDelayed(pendingRemovalRunnable, 2000);
                adapter.pendingRemovals.put(swiped, pendingRemovalRunnable);
            }
        } else {
            adapter.removeItem(position);
        }
    }

    /**
     * Rows already awaiting removal return 0 instead of super.getSwipeDirs's value, so the same expense
     * cannot be queued twice.
     */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int position = viewHolder.getAdapterPosition();
        final ExpensesListDialog.ExpenseAdapter adapter = (ExpensesListDialog.ExpenseAdapter) recyclerView.getAdapter();
        if (adapter.swipeToDelete) {
            Expense swiped = adapter.items.get(position);
            if (adapter.undoItems.contains(swiped)) {
                return 0;
            }
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();
        // Rows with no adapter position, such as one already removed, are left undrawn.
        if (viewHolder.getAdapterPosition() == -1) {
            return;
        }
        if(!drawingReady) {
            background = new ColorDrawable(ContextCompat.getColor(dialog.getContext(), R.color.buttonDestructiveColor));
            deleteIcon = ContextCompat.getDrawable(dialog.getContext(), R.drawable.ic_clear_24dp);
            if(deleteIcon != null) deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            iconMargin = (int) dialog.getResources().getDimension(R.dimen.ic_clear_margin);
            drawingReady = true;
        }
        // dX is negative for a left swipe, so the background spans from where the row now ends to
        // its right edge: with a right edge of 1080 and dX of -300 it covers x 780 to 1080.
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);
        int intrinsicWidth = deleteIcon.getIntrinsicWidth();
        int intrinsicHeight = deleteIcon.getIntrinsicHeight();
        int xMarkLeft = itemView.getRight() - iconMargin - intrinsicWidth;
        int xMarkRight = itemView.getRight() - iconMargin;
        // The icon keeps its intrinsic size, sits iconMargin in from the right edge and is centred
        // vertically: a 120 px row with a 48 px icon puts the icon's top 36 px below the row top.
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int xMarkBottom = xMarkTop + intrinsicHeight;
        deleteIcon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
        deleteIcon.draw(c);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
