/*
 * Shows a full-screen dialog that hosts an AddTravelItemFragment as its child and acts as that
 * fragment's host. The child drives the dialog's buttons through setValidateEnabled and
 * refreshSaveState, and reports results through onItemSaved, onItemUpdated and onItemAdded. The
 * dialog forwards those results to its parent fragment if it implements the listener, otherwise to
 * the activity. The edit-mode flag read in onCreate decides whether the validate button reads Save
 * or Add, so it must be set before onViewCreated runs.
 */
package com.velbevik.view.fragment.travel.activityedit;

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
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.flight.TransportParentListener;

public class AddTravelItemDialog extends BaseDialogFragment implements TransportParentListener, AddTravelItemFragment.AddTravelItemListener {

	private AddTravelItemFragment searchFragment;
	private TextView validateButton;
	private boolean editMode;
	private WaitingButton waitingButton;

	public AddTravelItemDialog(){}

	/**
	 * Any dialog already shown under this class tag is dismissed first. The three values are
	 * packed into one Bundle, and onViewCreated hands that same Bundle to the child fragment.
	 */
	public static void show(FragmentManager manager, boolean is_edit_mode, String NETWORK_3G_PING_SPEED_ID, String KY_DATA){
		dismissDialog(manager, AddTravelItemDialog.class.toString());
		final AddTravelItemDialog dialog = new AddTravelItemDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		args.putBoolean("is_edit_mode", is_edit_mode);
		args.putString("NETWORK_3G_PING_SPEED_ID", NETWORK_3G_PING_SPEED_ID);
		args.putString("KY_DATA", KY_DATA);
		dialog.setArguments(args);
		dialog.show(manager, AddTravelItemDialog.class.toString());
	}


	//---------------------------------------------------- Activity ----------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Missing arguments mean add mode. The flag is read here so that onViewCreated and
		// refreshSaveState can choose the button label.
		editMode = args != null && args.getBoolean("is_edit_mode");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.trackScreen("Add travel item");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		validateButton = null;
		// waitingButton is only assigned in onViewCreated, so it is null if the view was never
		// created.
		if(waitingButton != null)
			waitingButton.release();
		searchFragment = null;
	}

	@Override
	public final void onItemSaved(String itemId) {
		// The parent fragment takes precedence over the activity. If neither implements the
		// listener, the event is dropped, but the dialog still dismisses.
		if(getParentFragment() instanceof AddTravelItemFragment.AddTravelItemListener)
			((AddTravelItemFragment.AddTravelItemListener)getParentFragment()).onItemSaved(itemId);
		else if(getActivity() instanceof AddTravelItemFragment.AddTravelItemListener)
			((AddTravelItemFragment.AddTravelItemListener)getActivity()).onItemSaved(itemId);
		dismiss();
	}

	@Override
	public final void onItemUpdated(String itemId) {
		if(getParentFragment() instanceof AddTravelItemFragment.AddTravelItemListener)
			((AddTravelItemFragment.AddTravelItemListener)getParentFragment()).onItemUpdated(itemId);
		else if(getActivity() instanceof AddTravelItemFragment.AddTravelItemListener)
			((AddTravelItemFragment.AddTravelItemListener)getActivity()).onItemUpdated(itemId);
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		KeyboardUtils.applyInputMode(this);
		return inflater.inflate(R.layout.add_items_root_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FragmentManager fragmentManager = getChildFragmentManager();
		// Looking up the child by tag first reuses a fragment the FragmentManager restored after
		// recreation, so no second copy is added.
		searchFragment = (AddTravelItemFragment) fragmentManager.findFragmentByTag(AddTravelItemFragment.class.toString());
		if(searchFragment == null) {
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			searchFragment = new AddTravelItemFragment();
			searchFragment.setArguments(getArguments());
			transaction.add(R.id.fragment_container_search_acco, searchFragment, AddTravelItemFragment.class.toString());
			transaction.commit();
		}
		view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
		validateButton = (TextView) view.findViewById(R.id.validateBtn);
		validateButton.setText(editMode ? R.string.Save: R.string.Add);
		// The button starts disabled and stays that way until the child calls
		// setValidateEnabled(true).
		validateButton.setEnabled(false);
		waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
	}

	@Override
	public final void setValidateEnabled(boolean enabled) {
		// The child may call this before the view exists or after onDestroy has cleared the field.
		if(validateButton == null) return;
		validateButton.setEnabled(enabled);
	}

	@Override
	public final void refreshSaveState() {
		if(editMode)
			validateButton.setText(R.string.Save);
		else
			validateButton.setText(R.string.Add);
		if(searchFragment == null) return;
		// Each refresh installs a new SaveTravelItemTask bound to the current child, then asks the
		// child to recompute its own save state.
		waitingButton.setWaitingTask(new SaveTravelItemTask(searchFragment));
		searchFragment.updateSaveState();
	}


	@Override
	public final void closeDialog() {
		dismiss();
	}

	/**
	 * This forwards the event the same way as onItemSaved, but it does not dismiss, so the dialog
	 * stays open for further edits.
	 */
	@Override
	public final void onItemAdded() {
		if(getParentFragment() instanceof AddTravelItemFragment.AddTravelItemListener)
			((AddTravelItemFragment.AddTravelItemListener)getParentFragment()).onItemAdded();
		else if(getActivity() instanceof AddTravelItemFragment.AddTravelItemListener)
			((AddTravelItemFragment.AddTravelItemListener)getActivity()).onItemAdded();
	}
}
