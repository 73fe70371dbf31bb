/*
 * Shows a full-screen dialog that hosts the travel form as a child fragment and owns the validate
 * button at its root. The create-or-edit choice is stored under "isCreate" in the argument bundle,
 * and that same bundle is handed to the child, so both read one flag. The child calls back through
 * FragmentHost. refreshValidateButton binds a save task to the waiting button, and closeDialog
 * dismisses the dialog after a save or delete succeeds.
 */
package com.velbevik.view.fragment.travel.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.FragmentHost;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class AddTravelDialog extends BaseDialogFragment implements FragmentHost {

    private TravelCreateFragment travelFragment;
    private TextView validateButton;
    private boolean isCreate;
    private WaitingButton waitingButton;

    /**
     * The class-name tag passed to dismissDialog is the same tag later passed to show, so an
     * earlier dialog is looked up by the tag this method gives it.
     */
    public static void showDialog(FragmentManager fManager, boolean create) {
        dismissDialog(fManager, AddTravelDialog.class.toString());

        AddTravelDialog frag = new AddTravelDialog();
        frag.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putBoolean("isCreate", create);
        frag.setArguments(args);

        frag.show(fManager, AddTravelDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments fall back to edit mode, because the flag reads as false.
        isCreate = (args != null) && args.getBoolean("isCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen("Create travel");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view reference and cancels the waiting button's task as the dialog goes away.
        validateButton = null;
        if (waitingButton != null) {
            waitingButton.cancel();
        }
        travelFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KeyboardUtils.applyInputMode(this);
        return inflater.inflate(R.layout.add_items_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The form is looked up by tag first. When the dialog is recreated, the child manager
        // restores the existing form, and adding another would put two forms in the container.
        travelFragment = (TravelCreateFragment) getChildFragmentManager().findFragmentByTag(TravelCreateFragment.class.toString());
        if (travelFragment == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            travelFragment = new TravelCreateFragment();
            // Passes the dialog's own argument bundle so the form reads the same isCreate flag.
            travelFragment.setArguments(getArguments());
            ft.add(R.id.fragment_container_search_acco, travelFragment, TravelCreateFragment.class.toString());
            ft.commit();
        }

        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

        validateButton = view.findViewById(R.id.validateBtn);
        // The label reads Add in create mode and Save in edit mode.
        if(isCreate) {
            validateButton.setText(R.string.Add);
        } else {
            validateButton.setText(R.string.Save);
        }
        validateButton.setEnabled(true);
        waitingButton = view.findViewById(R.id.waitingValidationBtn);
    }

    /**
     * The form calls this from its onActivityCreated, so it relies on onViewCreated having already
     * assigned validateButton and waitingButton. It binds a new SaveTravelTask for the current
     * form. With no form yet, only the label is set.
     */
    @Override
    public final void refreshValidateButton() {
        if (isCreate) {
            validateButton.setText(R.string.Add);
        } else {
            validateButton.setText(R.string.Save);
        }
        if (travelFragment == null) {
            return;
        }
        waitingButton.setWaitingTask(new SaveTravelTask(travelFragment));
    }

    @Override
    public final void closeDialog() {
        dismiss();
    }

    @Override
    public final void onToggled(boolean isAdded) {
    }
}
