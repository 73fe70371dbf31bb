/*
 * Hosts the journal settings screen. onActivityCreated starts JournalLoadTask to fill the view,
 * while the back button, the delete button and a confirmation dialog drive the other actions.
 * confirmDelete shows a child dialog keyed by the delete-confirmation string id, and that dialog's
 * cancel callback starts JournalDeleteTask. updatePrivacy and closeSettings are the entry points
 * that the helper tasks and listeners call back into.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class JournalSettingsDialog extends BaseDialogFragment implements BaseDialogFragment.DialogCallback, JournalMainFragment.JournalMainListener {

    public static void showSettings(final FragmentManager manager) {
        // Removes any settings dialog already shown with this tag before a new one is created; an
        // empty bundle is set as its arguments.
        dismissDialog(manager, JournalSettingsDialog.class.toString());
        final JournalSettingsDialog dialog = new JournalSettingsDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(manager, JournalSettingsDialog.class.toString());
    }

    @Override
    public final void onDialogConfirmed(final int id, final String tag, final Object data) {

    }

    @Override
    public final void onDialogCancelled(final int id, final String tag, final Object data) {
        // Only a dialog whose id is this string resource starts the delete; cancellations from any
        // other dialog are ignored.
        if (id == R.string.Are_you_sure_you_want_to_delete_this_journal) {
            new JournalDeleteTask(this).execute();
        }
    }

    @Override
    public final void onDialogDismissed(final int id) {

    }

    @Override
    public final void onJournalChanged() {}

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_trip_journal_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        view.findViewById(R.id.deleteBtn).setOnClickListener(new DeleteClickListener(this));

        final View journalsListBtn = view.findViewById(R.id.journalsListBtn);
        getContext();
        AppSettings.isJournalsListEnabled();
        journalsListBtn.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each call starts a fresh load that refills the view once it finishes.
        new JournalLoadTask(this).execute();
    }

    void updatePrivacy(final int privacy) {
        new PrivacyUpdateTask(this, privacy).execute();
    }

    void closeSettings() {
        // Runs before dismiss() while the fragment still has its context.
        SyncScheduler.startSyncIfEnabled(getContext());
        dismiss();
    }

    void confirmDelete() {
        AppNavigator.showDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.OK),
                getString(R.string.Are_you_sure_you_want_to_delete_this_journal),
                R.string.Are_you_sure_you_want_to_delete_this_journal);
    }

    /**
     * JournalDeleteTask.notifyJournalDeleted calls confirm() on the parent fragment if it
     * implements this, otherwise on the activity.
     */
    public interface DeleteListener {
        void confirm();
    }
}
