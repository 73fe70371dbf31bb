/*
 * Full-screen dialog for naming and publishing the main journal. Once the activity is created, a
 * JournalPrivacyTask loads the journal into journalInfo and wires the name field and privacy
 * buttons. publish runs PublishJournalTask in the background, and finishPublish tells the parent
 * fragment, or else the activity, and dismisses the dialog. The auto-sync switch writes its state
 * straight to app preferences.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class PublishJournalDialogFragment extends BaseDialogFragment {

    /**
     * Null until JournalPrivacyTask loads it and again after onDestroy; the name writers send
     * share id -1 while it is null.
     */
    JournalStore journalInfo;
    /**
     * Cleared in onDestroy; JournalPrivacyTask checks it for null before touching the view.
     */
    EditTextMtrip nameEdit;

    public static void showDialog(final FragmentManager manager) {
        // Any dialog under the same tag is handed to dismissDialog before a new one is shown under
        // that tag.
        dismissDialog(manager, PublishJournalDialogFragment.class.toString());
        final PublishJournalDialogFragment dialog = new PublishJournalDialogFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(manager, PublishJournalDialogFragment.class.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_publish_journal_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
        this.nameEdit = view.findViewById(R.id.yourTripNameET);
        view.findViewById(R.id.publishJournalBtn).setOnClickListener(new PublishClickListener(this));
        final SwitchButton autoSync = view.findViewById(R.id.autoSyncJournalSB);
        // The switch starts from the stored auto-sync preference.
        autoSync.setChecked(AppPreferences.isAutoSyncEnabled(getContext()));
        autoSync.setOnCheckedChangeListener(new AutoSyncCheckedListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.nameEdit = null;
        this.journalInfo = null;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started once the view exists, because the task fills nameEdit and finds the radio group
        // in the view.
        new JournalPrivacyTask(this).execute();
    }

    /**
     * Notifies the parent fragment or the activity that the journal was published, then closes the dialog.
     */
    void finishPublish() {
        if (this.getParentFragment() instanceof OnPublishListener) {
            ((OnPublishListener) this.getParentFragment()).onJournalPublished();
        } else if (this.getActivity() instanceof OnPublishListener) {
            ((OnPublishListener) this.getActivity()).onJournalPublished();
        }
        this.dismiss();
    }

    void publish() {
        new PublishJournalTask(this).execute();
    }

    void setAutoSync(final boolean enabled) {
        // Stored at once; no publish step is needed for it.
        AppPreferences.setAutoSyncEnabled(getContext(), enabled);
    }

    public interface OnPublishListener {
        void onJournalPublished();
    }
}
