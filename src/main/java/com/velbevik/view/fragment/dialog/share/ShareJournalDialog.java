/*
 * A confirmation dialog whose Share button starts a JournalWithDatesTask with the host activity
 * and its SharePostDao. Cancel only closes the dialog.
 */
package com.velbevik.view.fragment.dialog.share;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.share.JournalWithDatesTask;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Asks before the trip journal is shared; on Share the journal link with its dates goes to the
 * system share chooser.
 */
public class ShareJournalDialog extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        // Dismissing and showing use the same tag, so a second call to show() is aimed at the
        // earlier instance.
        BaseDialogFragment.dismissDialog(fragmentManager, ShareJournalDialog.class.toString());
        new ShareJournalDialog().show(fragmentManager, ShareJournalDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.My_Trip_Journal)
                .setMessage(R.string.Link_to_your_journal)
                .setPositiveButton(R.string.Share, (dialog, which) -> {
                    // The host must be a BaseMtripActivity, or this cast throws a
                    // ClassCastException when Share is tapped.
                    BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                    // The dialog does not wait for the task, since AlertDialog buttons close the
                    // dialog once the click is handled.
                    new JournalWithDatesTask(activity, SharePostDao.getInstance(activity)).execute();
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
