/*
 * Hosts a TransportFormFragment in a full-screen dialog and manages the header's back and validate
 * controls for it. show first closes any dialog under the same tag, then passes the mode,
 * transport type and transport JSON as arguments, which the form receives unchanged. The form
 * reports back through TransportParentListener. setValidateEnabled toggles the validate button,
 * refreshSaveState relabels it and attaches a SaveTransportTask to the waiting button, and
 * closeDialog dismisses.
 */
package com.velbevik.view.fragment.transport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.flight.TransportParentListener;

/**
 * Full-screen dialog hosting the car, train or bus form (TransportFormFragment) with its save
 * button. A positive mode edits the transport given as JSON and opens it again once saved.
 */
public class AlertDialogFragment extends BaseDialogFragment implements TransportParentListener {

    private TransportFormFragment formFragment;
    private TextView validateButton;
    private WaitingButton waitingButton;

    public static void show(FragmentManager manager, int mode, String transportType, String transportJson) {
        dismissDialog(manager, AlertDialogFragment.class.toString());
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", mode);
        args.putString("NETWORK_3G_PING_SPEED_ID", transportType);
        args.putString("KY_DATA", transportJson);
        dialog.setArguments(args);
        dialog.show(manager, AlertDialogFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_items_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fragmentManager = getChildFragmentManager();
        // Looking the form up by tag first reuses the one the child FragmentManager restores after
        // recreation, so a second form is not stacked on top.
        formFragment = (TransportFormFragment) fragmentManager.findFragmentByTag(TransportFormFragment.class.toString());
        if (formFragment == null) {
            formFragment = new TransportFormFragment();
            // The form gets this dialog's own arguments bundle, so it sees the same mode, type and
            // JSON.
            formFragment.setArguments(getArguments());
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container_search_acco, formFragment, TransportFormFragment.class.toString())
                    .commit();
        }
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        validateButton = (TextView) view.findViewById(R.id.validateBtn);
        // Stays disabled until the form calls setValidateEnabled(true).
        validateButton.setEnabled(false);
        waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are dropped here, so the callbacks below check for null and do nothing after
        // destruction.
        validateButton = null;
        if (waitingButton != null) {
            waitingButton.release();
        }
        waitingButton = null;
        formFragment = null;
    }

    @Override
    public final void setValidateEnabled(boolean enabled) {
        if (validateButton != null) {
            validateButton.setEnabled(enabled);
        }
    }

    @Override
    public final void refreshSaveState() {
        if (validateButton == null || formFragment == null) {
            return;
        }
        // Existing, non-empty transport data labels the button Save. Null or empty data labels it
        // Add.
        validateButton.setText(formFragment.getTransportData() != null && !formFragment.getTransportData().isEmpty()
                ? R.string.Save : R.string.Add);
        // waitingButton is assigned alongside validateButton in onViewCreated and cleared with it
        // in onDestroy, so the guard above covers it too.
        waitingButton.setWaitingTask(new SaveTransportTask(formFragment));
        formFragment.notifyValidity();
    }

    @Override
    public final void closeDialog() {
        dismiss();
    }
}
