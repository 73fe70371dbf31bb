/*
 * Handles the positive button of AddToTripDialog. It reads the selected date position from the
 * DateSelector and the chosen period-type id, disables the positive button, and reports both to
 * the OnAddedListener provided by the dialog's parent fragment or, failing that, its activity.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.guides.R;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.navigation.DateSelector;

final class AddToTripClickListener implements DialogInterface.OnClickListener
{
    private final AddToTripDialog owner;
    private final DateSelector presenter;
    /**
     * Period-type id fixed when the dialog was built; used only when the dialog has no list view.
     */
    private final int selectedPosition;

    public AddToTripClickListener(final AddToTripDialog owner,
                                  final DateSelector presenter,
                                  int selectedPosition)
    {
        this.owner = owner;
        this.presenter = presenter;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int arg1)
    {
        try
        {
            if (owner.isActivityUnavailable())
            {
                return;
            }

            int selectedPosition = presenter.getSelectedPosition();
            // Converts the zero-based selection to one-based and keeps -1 for no selection; for
            // example, selection 2 is reported as 3.
            final int position = selectedPosition != -1 ? selectedPosition + 1 : -1;
            int arkAddress = this.selectedPosition;

            final ListView list = ((AlertDialog) dialog).getListView();
            if (list != null)
            {
                // When there is a list, the id is column 0 of the cursor row at the checked
                // position, overriding the constructor value.
                arkAddress = ((Cursor)list.getAdapter().getItem(list.getCheckedItemPosition())).getInt(0);
            }

            if (owner.positiveButton != null)
            {
                // The positive button is disabled before the listener is notified.
                owner.positiveButton.setEnabled(false);
            }

            // Add address in the calendar.
            if (owner.getParentFragment() instanceof AddToTripDialog.OnAddedListener)
            {
                ((AddToTripDialog.OnAddedListener) owner.getParentFragment()).onItemAdded(position, arkAddress);
            }
            else if (owner.getActivity() instanceof AddToTripDialog.OnAddedListener)
            {
                ((AddToTripDialog.OnAddedListener) owner.getActivity()).onItemAdded(position, arkAddress);
            }
        }
        catch (Exception ex)
        {
            // Any exception shows a long error toast instead of propagating.
            GuideUtils.showLongToast(owner.getActivity(), owner.getString(R.string.Application_error___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "support@company.example"));
        }
    }
}
