/*
 * A single-choice list with one item per ExpenseColumn constant, in declaration order, with the
 * current order pre-checked by its ordinal. Picking an item reports that constant and closes the
 * dialog at once; there is no OK button.
 */
package com.velbevik.view.fragment.expenses;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.voyage.expense.ExpenseColumn;

/**
 * Lets the traveller choose the order of the expense list. The pick goes to the parent fragment,
 * or else the activity, as a FilterListener.
 */
public class ExpenseFilterDialog extends BaseDialogFragment {

    private static final String KEY_ORDER = "KEY_EXPENSE_ORDER";

    public static void show(FragmentManager fm, ExpenseColumn current) {
        dismissDialog(fm, ExpenseFilterDialog.class.toString());
        ExpenseFilterDialog dialog = new ExpenseFilterDialog();
        Bundle args = new Bundle();
        // A null current order checks the first column. The ordinal is stored because it maps back
        // to a constant through values().
        args.putInt(KEY_ORDER, current != null ? current.ordinal() : 0);
        dialog.setArguments(args);
        dialog.show(fm, ExpenseFilterDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // values() keeps a fixed order, so the stored ordinal and the tapped index both index this
        // array: ordinal 2 checks columns[2] and reports it.
        final ExpenseColumn[] columns = ExpenseColumn.values();
        String[] labels = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            labels[i] = getString(columns[i].labelRes);
        }
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.Sort_by)
                .setSingleChoiceItems(labels, getArguments().getInt(KEY_ORDER), (dialog, which) -> {
                    if (getParentFragment() instanceof FilterListener) {
                        ((FilterListener) getParentFragment()).setSortOrder(columns[which]);
                    } else if (getActivity() instanceof FilterListener) {
                        ((FilterListener) getActivity()).setSortOrder(columns[which]);
                    }
                    // Needed because tapping a single-choice item does not close an AlertDialog by
                    // itself.
                    dismiss();
                })
                .create();
    }

    public interface FilterListener {
        void setSortOrder(ExpenseColumn order);
    }
}
