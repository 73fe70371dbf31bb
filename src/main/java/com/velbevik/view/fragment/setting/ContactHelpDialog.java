/*
 * Shows a full-screen dialog with a close button and a call button that dials a phone number read
 * from a string resource. showDialog dismisses any instance already shown under the class-name
 * tag, then shows a new one with empty arguments. onViewCreated hands this fragment to the close
 * and call listeners, and the call listener reaches back to callEmergencyNumber. The screen is
 * reported to analytics once the activity exists.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class ContactHelpDialog extends BaseDialogFragment {

	public static void showDialog(androidx.fragment.app.FragmentManager fragmentManager){
		//dismiss fragment if showing
		dismissDialog(fragmentManager, ContactHelpDialog.class.toString());

		//prepare fragment
		ContactHelpDialog fragment = new ContactHelpDialog();
		// The full-screen theme has to be set before show, because the style is applied when the
		// dialog is created.
		fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle args = new Bundle();
		fragment.setArguments(args);

		//show fragment using fragmentManager
		fragment.show(fragmentManager, ContactHelpDialog.class.toString());
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 return inflater.inflate(R.layout.contact_help_dialog, container, false);
	}

	/** {@inheritDoc} */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Each listener keeps a reference to this fragment so it can dismiss it or call back into
		// it.
		view.findViewById(R.id.closeIcon).setOnClickListener(new ContactHelpCloseListener(this));
		view.findViewById(R.id.callBtn).setOnClickListener(new ContactHelpCallListener(this));
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Analytics runs here, after the activity is attached, rather than at view creation.
		Analytics.trackScreen("Contact-Help");
	}

	/** Dials the emergency phone number. */
	void callEmergencyNumber() {
		// The "tel:" prefix turns the resource text into a telephone URI for the dial helper.
		AppUtils.dialPhone(getContext(), "tel:" + getString(R.string.emergency_phone_call));
	}

}
