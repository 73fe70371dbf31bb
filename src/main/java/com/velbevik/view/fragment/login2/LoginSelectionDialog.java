/*
 * Full-screen dialog that hosts a LoginFragment and relays its result. showDialog replaces any
 * dialog with the same tag and stores mode and session as arguments, which onViewCreated hands to
 * the child LoginFragment. The child reports back through onLoginResult, which forwards to this
 * dialog's parent fragment or activity and then dismisses the dialog.
 */
package com.velbevik.view.fragment.login2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class LoginSelectionDialog extends BaseDialogFragment implements LoginFragment.LoginSelectionListener {

	public static void showDialog(FragmentManager fm, int mode, int session) {
		dismissDialog(fm, LoginSelectionDialog.class.toString());
		LoginSelectionDialog newFragment = new LoginSelectionDialog();
		newFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle b = new Bundle();
		b.putInt("MODE_KEY", mode);		
		b.putInt("facebook-session", session);		
		newFragment.setArguments(b);
		newFragment.show(fm, LoginSelectionDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_selection_dialog, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// On restore the fragment manager brings back the existing child, so adding another here
		// would stack a second LoginFragment.
		if (savedInstanceState != null) return;
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		LoginFragment newFragment = new LoginFragment();
		newFragment.setArguments(getArguments());
		transaction.add(R.id.fragment_container, newFragment);
		transaction.commit();
	}

	@Override
	public final void onLoginResult(int mode, int session) {
		// The parent fragment is tried before the activity. With neither listening, the dialog
		// still dismisses.
		if(getParentFragment() instanceof LoginFragment.LoginSelectionListener) {
			((LoginFragment.LoginSelectionListener)getParentFragment()).onLoginResult(mode, session);
		} else if(getActivity() instanceof LoginFragment.LoginSelectionListener) {
			((LoginFragment.LoginSelectionListener)getActivity()).onLoginResult(mode, session);
		}
		dismiss();
	}
}
