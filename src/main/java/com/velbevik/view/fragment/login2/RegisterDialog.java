/*
 * Email sign-in and sign-up form driven by the mode argument: 51 and 54 log in with email and
 * password, 52 and 55 create an account, and other modes show the sign-up layout. onViewCreated
 * shows the fields for the mode and installs a WaitingButton task. In that task, canStart
 * validates input, onTaskStarted copies and disables the fields, doInBackground calls
 * AccountService, and onTaskFinished re-enables the fields and hands the status to handleResult.
 * handleResult either shows a message or follow-up dialog and stays open, or on success notifies a
 * RegisterListener parent and dismisses. Resend-confirmation and forgot-password requests come
 * back through the DialogCallback methods and the forgot password button.
 */
package com.velbevik.view.fragment.login2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.api.AccountService;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class RegisterDialog extends BaseDialogFragment implements View.OnClickListener, BaseDialogFragment.DialogCallback {

	public static interface RegisterListener {
		public void onRegisterResult(int mode);
	}

	private int mode;
	/**
	 * View references set in onViewCreated and set to null in onDestroy.
	 */
	private EditTextMtrip nameField;
	private EditTextMtrip lastNameField;
	private EditTextMtrip passwordField;
	private EditTextMtrip emailField;
	private EditTextMtrip confirmPasswordField;
	private TextView joinButton;

	public static void showDialog(FragmentManager fm, int m) {
		// Dismisses any dialog shown under this class's tag before showing the new one.
		dismissDialog(fm, RegisterDialog.class.toString());
		RegisterDialog newFragment = new RegisterDialog();
		newFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle b = new Bundle();
		b.putInt("MODE_KEY", m);
		newFragment.setArguments(b);
		newFragment.show(fm, RegisterDialog.class.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// showDialog always sets the arguments. A bundle without MODE_KEY gives mode -1, which
		// falls to the sign-up layout in onViewCreated.
		mode = b.getInt("MODE_KEY", -1);
	}

	@Override
	public final void onDialogConfirmed(int id, final String message, Object tag) {
		// The id is the message resource that handleResult passes as the dialog id for status 202,
		// and for 200 in mode 55, so this branch serves the resend-confirmation dialog.
		if(id == R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__) {
			if(((com.velbevik.view.BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
				// The address is read on the UI thread before the task starts, and the background
				// thread only uses this copy.
				final String emailAddressToConfirm = emailField.getText().toString();
				new AsyncTask() {
					@Override
					protected final Object doInBackground(Object[] args) {
						// Stays -1 if resendConfirmation throws, which leads to the server
						// connection message.
						int reponse = -1;
						try {
							reponse = AccountService.resendConfirmation(emailAddressToConfirm, getContext());
						} catch (Exception e) {
							AppUtils.logError(e, false);
						}
						return reponse;
					}

					@Override
					protected final void onPostExecute(Object result) {
						Integer reponse = (Integer) result;
						// Nothing is shown when the activity went away during the request.
						// Otherwise postArg(143) answers the postEmptyMessage(143) made in
						// onPreExecute.
						if(!isActivityUnavailable()) {
							((com.velbevik.view.BaseMtripActivity) getActivity()).postArg(143);
							if(reponse == 200) {
								((com.velbevik.view.BaseMtripActivity) getActivity()).showMessage(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account);
							} else {
								AppNavigator.showOkMessageDialog((BaseMtripActivity) getActivity(), getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, new Object[]{"support@helpdesk.example"}));
							}
						}
					}

					@Override
					protected final void onPreExecute() {
						com.velbevik.view.BaseMtripActivity activity = (com.velbevik.view.BaseMtripActivity) getActivity();
						activity.postEmptyMessage(143);
					}
				}.execute(new Void[0]);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		emailField = null;
		nameField = null;
		passwordField = null;
		confirmPasswordField = null;
		joinButton = null;
		lastNameField = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.register_dialog, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		Context context = getContext();
		View backBtn = v.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new DismissClickListener(this));
		TextView title = (TextView) v.findViewById(R.id.titleDescriptionTV);
		nameField = (EditTextMtrip) v.findViewById(R.id.nameET);
		lastNameField = (EditTextMtrip) v.findViewById(R.id.lastNameET);
		emailField = (EditTextMtrip) v.findViewById(R.id.yourEmailET);
		passwordField = (EditTextMtrip)v.findViewById(R.id.couponET);
		confirmPasswordField = (EditTextMtrip)v.findViewById(R.id.confirmPasswordET);
		View forgotPasswordBtn = v.findViewById(R.id.forgotPwdBtn);
		// userEmailNameLL, confirmPasswordLL (held as emailLayout), loginLL and the forgot
		// password button start hidden, and the mode switch below shows the ones each mode needs.
		View userNameLayout = v.findViewById(R.id.userEmailNameLL);
		userNameLayout.setVisibility(View.GONE);
		View emailLayout = v.findViewById(R.id.confirmPasswordLL);
		emailLayout.setVisibility(View.GONE);
		View passwordLayout = v.findViewById(R.id.passwordll);
		View instructionLayout = v.findViewById(R.id.loginLL);
		instructionLayout.setVisibility(View.GONE);
		forgotPasswordBtn.setVisibility(View.GONE);
		joinButton = (TextView) v.findViewById(R.id.joinMtripBtn);
		WaitingButton waitingButton = (WaitingButton) v.findViewById(R.id.waitingJoinMtripBtn);
		// onTaskStarted must run before doInBackground, because doInBackground only reads the
		// values copied into taskPassword, taskName and taskEmail.
		waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {
			@Override
			public final boolean onTaskFinished(Object result) {
				Integer status = (Integer) result;
				// When the activity is gone, the fields stay disabled and no result is handled.
				if(isActivityUnavailable()) {
					return false;
				}
				nameField.setEnabled(true);
				lastNameField.setEnabled(true);
				emailField.setEnabled(true);
				passwordField.setEnabled(true);
				confirmPasswordField.setEnabled(true);
				handleResult(status.intValue());
				return false;
			}

			@Override
			public final boolean canStart() {
				// passwordField holds the password and confirmPasswordField holds its repeat, the
				// same way doTask reads them.
				String password = passwordField.getText().toString();
				String passwordConfirmation = confirmPasswordField.getText().toString();
				// modes 51 and 54 log in, modes 52 and 55 create an account
				if(mode == 51 || mode == 54) {
					// Login modes need a valid email and a password of at least 6 characters; the
					// name field is not checked.
					if(!AppUtils.isValidEmail(emailField.getText().toString())) {
						emailField.setError(getString(R.string.Please_enter_a_valid_email));
						return false;
					}
					if(!validatePassword(passwordField)) {
						return false;
					}
				} else if(StringUtils.isEmpty(nameField.getText().toString())) {
					// Every other mode needs a non-empty name and then a valid email.
					nameField.setError(getString(R.string.Please_enter_a_valid_username_of_at_least_decimalValue__characters, 1));
					return false;
				} else if(!AppUtils.isValidEmail(emailField.getText().toString())) {
					emailField.setError(getString(R.string.Please_enter_a_valid_email));
					return false;
				}
				if(mode == 52 || mode == 55) {
					if(!validatePassword(passwordField)) {
						return false;
					}
					// Sign-up modes also need a matching confirmation. For example, abc123 and
					// abc124 both pass the 6-character check but differ, so the mismatch message
					// is shown and nothing starts.
					if((password == null || passwordConfirmation == null || passwordConfirmation.length() <= 5 || !password.equals(passwordConfirmation))) {
						((com.velbevik.view.BaseMtripActivity) getActivity()).showMessage(R.string.The_passwords_do_not_match);
						return false;
					}
				}
				// The connectivity check runs only after every field rule passes, and its result
				// decides whether the task starts.
				return ((com.velbevik.view.BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in);
			}

			private String taskPassword;
			private String taskName;
			private String taskEmail;

			@Override
			public final void onTaskStarted() {
				// Copies the inputs on the UI thread and locks the fields so they cannot change
				// during the request; onTaskFinished unlocks them.
				taskPassword = passwordField.getText().toString();
				taskName = nameField.getText().toString();
				lastNameField.getText();
				taskEmail = emailField.getText().toString();
				nameField.setEnabled(false);
				lastNameField.setEnabled(false);
				emailField.setEnabled(false);
				passwordField.setEnabled(false);
				confirmPasswordField.setEnabled(false);
			}

			@Override
			public final Object doInBackground() {
				String password = taskPassword;
				String name = taskName;
				String email = taskEmail;
				Context context = getContext();
				// Any mode other than 51, 52, 54 or 55 returns null.
				switch(mode) {
				case 51:
				case 54:
					return AccountService.loginWithEmail(context, email, password, SharePostDao.getInstance(getContext()));
				case 52:
				case 55:
					int accountCreationResponse = AccountService.createAccount(context, mode, name, email, password);
					// A created account (201) triggers a confirmation email right away, and the
					// resend status replaces 201 as the result. So in modes 52 and 55,
					// handleResult never receives createAccount's own 201.
					if(accountCreationResponse == 201) {
						return AccountService.resendConfirmation(email, getContext());
					}
					return accountCreationResponse;
				}
				return null;
			}
		});
		forgotPasswordBtn.setOnClickListener(this);
		switch(mode) {
		default:
			joinButton.setText(R.string.Join);
			title.setText(R.string.Sign_Up);
			instructionLayout.setVisibility(View.VISIBLE);
			userNameLayout.setVisibility(View.VISIBLE);
			emailLayout.setVisibility(View.VISIBLE);
			passwordLayout.setVisibility(View.VISIBLE);
			break;
		case 54: {
			title.setText(R.string.Sign_In);
			joinButton.setText(R.string.Log_in);
			userNameLayout.setVisibility(View.VISIBLE);
			passwordLayout.setVisibility(View.VISIBLE);
			emailField.setVisibility(View.VISIBLE);
			emailField.setDefaultValue(((BaseMtripActivity)getActivity()).getSessionData().loadUserInfo(context).getEmail(context));
			forgotPasswordBtn.setVisibility(View.VISIBLE);
			break;
		}
		case 51: {
			joinButton.setText(R.string.Log_in);
			title.setText(R.string.Sign_In);
			emailField.setDefaultValue(((BaseMtripActivity)getActivity()).getSessionData().loadUserInfo(context).getEmail(context));
			userNameLayout.setVisibility(View.VISIBLE);
			passwordLayout.setVisibility(View.VISIBLE);
			forgotPasswordBtn.setVisibility(View.VISIBLE);
			break;
		}
		}
	}

	public final boolean validatePassword(EditTextMtrip passwordField) {
		// Fewer than 6 characters, for example 5, fails and sets the error on the given field; 6
		// or more passes.
		if(passwordField.getText().length() < 6) {
			passwordField.setError(getString(R.string.Please_enter_a_password_of_at_least_decimalValue__characters, 6));
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 on success or after showing a follow-up dialog, and returns the status itself
	 * after an error message. Only 200 outside mode 55, and 208, reach the listener call and
	 * dismiss the dialog.
	 */
	protected final int handleResult(int status) {
		switch(status) {
		case 200: {
			// In mode 55, a 200 after account creation shows the resend dialog and keeps this
			// dialog open. In other modes it counts as success.
			if(mode == 55) {
				AppNavigator.showDialog(this.getChildFragmentManager(), 
						getString(R.string.Resend),
						getString(R.string.OK), 
						getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__), 
						R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__);
				return 0;
			}	
			break;
		}
		case 201: {
			// 201 gives a mode-specific message and keeps the dialog open: an unknown address in
			// mode 51, invalid credentials in mode 54, and an unvalidated account otherwise.
			switch(mode) {
			case 51: {
				if(emailField != null) {
					AppNavigator.showOkMessageDialog((BaseMtripActivity) getActivity(), getString(R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account, emailField.getText().toString()));
				}
				return 0;
			} 
			case 54 : {
				if(emailField != null) {
					AppNavigator.showOkMessageDialog((BaseMtripActivity) getActivity(), getString(R.string.Please_provide_a_valid_email_and_password));
				}
				return 0;
			}
			} 
			AppNavigator.showOkMessageDialog((BaseMtripActivity) getActivity(),
					getString(R.string.The_account_exists_but_has_not_been_validated__)+"\n"+getString(R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account));

			return 0;
		}
		case 202: {
			AppNavigator.showDialog(this.getChildFragmentManager(), 
					getString(R.string.Resend),
					getString(R.string.OK), 
					getString(R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__), 
					R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__);
			return 0;
		}	
		case 203: {
			// emailField is read for every mode, and mode 54 shows an info message instead of a
			// dialog.
			String email = emailField.getText().toString();
			switch(mode) {
			case 51:
				email = emailField.getText().toString();
				break;
			case 54:
				((BaseMtripActivity)getActivity()).showInfo(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
				return status;
			default:
				break;
			}
			// With an address of at least 2 characters, a progress dialog offers a password reset
			// for that address. A single character such as a shows the missing information message
			// instead.
			if(email != null && email.length() >= 2) {
				FragmentActivity activity = getActivity();
				// 1439 identifies this dialog in onDialogCancelled
				AppNavigator.showProgressDialog(
						this.getChildFragmentManager(), 
						activity.getString(R.string.Forgot_password), 
						activity.getString(R.string.Cancel), 
						activity.getString(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect)+"\n\n"+
								activity.getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password), 
								1439, email);
				return status;
			} else {
				((com.velbevik.view.BaseMtripActivity) getActivity()).showTitledMessage(
						R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information, 
						R.string.Missing_informations);
				return status;
			}
		}
		case 205: {
			((com.velbevik.view.BaseMtripActivity) getActivity()).showTitledMessage(R.string.An_account_with_the_same_email_address_already_exists, R.string.Please_provide_another_email_address);
			return status;
		}
		case 208: {
			break;
		}
		default: {
			((com.velbevik.view.BaseMtripActivity) getActivity()).showTitledMessage(R.string.Authentication_failed, R.string.Please_retry);
			return status;
		}
		}
		// When shown through LoginFragment's click listeners, the parent is that LoginFragment.
		// With no RegisterListener parent, the dialog still dismisses.
		if(getParentFragment() instanceof RegisterListener) {
			((RegisterListener)getParentFragment()).onRegisterResult(mode);
		}
		dismiss();
		return 0;
	}

	@Override
	public void onClick(View v) {
		// In modes 51 and 54 the address comes from emailField. In every other mode it is read from
		// nameField and must have at least 2 characters before the format check.
		if(v.getId() == R.id.forgotPwdBtn) {
			String email;
			if(mode == 54 || mode == 51) {
				email = emailField.getText().toString();
			} else {
				email = nameField.getText().toString();
				if(email == null || email.length() < 2) {
					((BaseMtripActivity)getActivity()).
					showInfo(R.string.Please_enter_a_valid_email_address_associated_with_your_account_so_that_we_can_send_you_your_account_information);
					return;
				}
			}

			if(!AppUtils.isValidEmail(email)) {
				((BaseMtripActivity)getActivity()).showMessage(R.string.Please_enter_a_valid_email);
				return;
			}

			if (!((com.velbevik.view.BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
				return;
			}
			// The reset email is sent only after the format and connectivity checks pass.
			BaseMtripActivity.sendAuthEmail((BaseMtripActivity)getActivity(), email);
		}
	}

	@Override
	public final void onDialogCancelled(int id, String message, Object tag) {
		// Handles cancellation of the forgot-password progress dialog from handleResult, treating
		// message as the address and applying the same format and connectivity checks as onClick
		// before sending the reset email.
		if(id == 1439) {
			if(!AppUtils.isValidEmail(message)) {
				((BaseMtripActivity)getActivity()).showMessage(R.string.Please_enter_a_valid_email);
				return;
			}

			if (!((com.velbevik.view.BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
				return;
			}

			BaseMtripActivity.sendAuthEmail((BaseMtripActivity)getActivity(), message);
		}		
	}
	
	@Override
	public final void onDialogDismissed(int id) {
		return;		
	}
}
