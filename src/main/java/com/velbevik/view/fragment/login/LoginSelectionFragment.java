/*
 * Presents the login choices (a Facebook login button, a join button and an email login button)
 * and reports a successful login to whichever parent fragment or host activity implements
 * LoginSelectionListener. onCreate reads the mode and session id from the arguments and sets
 * pendingRequestCode to 309. onLoginRequested with that code verifies the Facebook session through
 * AccountService on a background AsyncTask. handleLoginResult then either notifies the listener
 * and calls finishLogin, or shows an error message. Email results arrive through onRegisterResult,
 * which takes the same notify-and-finish path, and showJoinDialog and showLoginDialog choose a
 * RegisterDialog mode from the stored mode.
 */
package com.velbevik.view.fragment.login;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.velbevik.api.AccountService;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.EventBuilder;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment;
import com.velbevik.view.fragment.login2.RegisterDialog;

import java.util.Arrays;

public final class LoginSelectionFragment extends BaseFragment implements RegisterDialog.RegisterListener {

	/**
	 * Callback that receives the stored mode and session id once a Facebook or email login
	 * succeeds; the parent fragment is asked first, then the activity.
	 */
	public interface LoginSelectionListener {
		void onSelectionMade(int mode, int sessionId);
	}

	/**
	 * Selection mode from MODE_KEY, -1 when that key is absent; the two static dialog helpers
	 * branch on it and it is handed to the listener on Facebook success.
	 */
	int mode;
	/**
	 * Value of the "facebook-session" argument, -1 when absent, passed unchanged to the listener.
	 */
	private int sessionId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments both fields stay 0 and pendingRequestCode is not set here.
		if (args != null) {
			mode = args.getInt("MODE_KEY", -1);
			sessionId = args.getInt("facebook-session", -1);

			this.pendingRequestCode = 309;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (shouldLogOut()) {
			LoginManager.getInstance().logOut();
		}
	}


	@Override
	protected void onLoginRequested(int requestCode) {
		// Any code other than 309 only hides loading indicator 93; in both branches
		// super.onLoginRequested runs after this block, while the task may still be pending.
		if (requestCode != 309) {
			hideLoading(93);
		} else {
			showLoading(93);

			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void[] params) {
					return requestLogin();
				}

				private Integer requestLogin() {
					// Starts at -1 so that a thrown exception yields -1, which handleLoginResult
					// sends to its default Authentication_failed message.
					Integer code = -1;
					try {
						code = AccountService.verifyLogin(LoginSelectionFragment.this
								.getContext(), getSessionKey(), "", "", "", "", "", "", "", SharePostDao.getInstance(LoginSelectionFragment.this.getContext()), "verifyUserLoginFacebook");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
					return code;
				}

				@Override
				protected void onPostExecute(Integer code) {

					// When isFinishedState returns true the result is dropped: the loading
					// indicator is not hidden and handleLoginResult is not called.
					final boolean isFinished = isFinishedState();

					if (!isFinished) {
						hideLoading(93);

						// Only 200 and 208 are tracked as a Facebook login; the isFinished value
						// passed on is always false here because of the guard above.
						if (code == 200 || code == 208) {
							getContext();
							EventBuilder t = new EventBuilder();
							t.put("method", "facebook");
							Analytics.flush();
							AnalyticsTracker.trackEvent("Account", "Login", "Facebook", true, isFinished, getContext());
						}

						handleLoginResult(code.intValue());
					}
				}


			};
			task.execute(new Void[0]);
		}
		super.onLoginRequested(requestCode);
	}

	/**
	 * Returns 0 on success (200 or 208) and the incoming code otherwise, after a titled message:
	 * 203 wrong password, 205 email already in use, anything else authentication failed. For
	 * example, -1 from a failed request shows Authentication_failed and returns -1.
	 */
	protected int handleLoginResult(int code) {
		switch (code) {
			case 208:
			case 200:
				// If neither the parent fragment nor the activity implements the listener, nobody
				// is notified but finishLogin still runs.
				if (getParentFragment() instanceof LoginSelectionListener) {
					((LoginSelectionListener) getParentFragment()).onSelectionMade(
							mode, sessionId);
				} else if (getActivity() instanceof LoginSelectionListener) {
					((LoginSelectionListener) getActivity()).onSelectionMade(
							mode, sessionId);
				}
                finishLogin();
				return 0;

			// The error branches cast getActivity() to BaseMtripActivity, so any other host type
			// throws ClassCastException here.
			case 203:
				((BaseMtripActivity) getActivity()).showTitledMessage(
						R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect,
						R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
				break;

            case 205:
                ((BaseMtripActivity) getActivity()).showTitledMessage(
                        R.string.An_account_with_the_same_email_address_already_exists,
                        R.string.Please_provide_another_email_address);
                break;
			default:
				((BaseMtripActivity) getActivity()).showTitledMessage(
                        R.string.Authentication_failed,
                        R.string.Please_retry);
				break;
		}

		return code;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_selection_fragment, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		View backBtn = view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new BackClickListener(this));


		// One span instance, applied below only to the email part of the "or use your" text.
		final DarkTypefaceSpan spanType = new DarkTypefaceSpan();

		view.findViewById(R.id.instruction1TV).setVisibility(View.GONE);

		// Bouton de login Facebook
		com.facebook.login.widget.LoginButton loginFacebookButton = (LoginButton) view.findViewById(R.id.login_button);
		loginFacebookButton.setFragment(this);
		loginFacebookButton.setReadPermissions(Arrays.asList("public_profile", "email"));
		loginFacebookButton.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

		View joinBtn = view.findViewById(R.id.joinMtripBtn);
		joinBtn.setOnClickListener(new JoinClickListener(this));

		View loginBtn = view.findViewById(R.id.loginToMtripBtn);
		loginBtn.setOnClickListener(new LoginClickListener(this));

		String email = getString(R.string.email_address);
		String orTxt = getString(R.string.or_use_your) + " " + email;
		SpannableStringBuilder orText = new SpannableStringBuilder(orTxt);
		// orTxt ends with email, so a match always exists; indexOf returns the first one, so the
		// text of or_use_your is styled instead if it already contains the same words.
		int emailIndex = orTxt.indexOf(email);
		if (emailIndex != -1)
			orText.setSpan(spanType, emailIndex, emailIndex + email.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		((TextView) view.findViewById(R.id.orTV)).setText(orText);
	}

	/**
	 * TypefaceSpan with an empty family name, used only to recolour text: both the draw and the
	 * measure paint get darkGreyColor, resolved from getContext() on every call.
	 */
	private class DarkTypefaceSpan extends TypefaceSpan {
		public DarkTypefaceSpan() {
			super("");
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			applyDarkColor(ds);
		}

		@Override
		public void updateMeasureState(TextPaint ds) {
			applyDarkColor(ds);
		}

		private void applyDarkColor(Paint ds) {
			ds.setColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.darkGreyColor));
		}
	}

	/**
	 * Email path: logs an "email" login event, then does the same listener dispatch and
	 * finishLogin as a Facebook success, but with the mode given by the dialog rather than the
	 * mode field.
	 */
	@Override
	public void onRegisterResult(int mode) {

        getContext();
        EventBuilder t = new EventBuilder();
        t.put("method", "email");
        Analytics.flush();
        AnalyticsTracker.trackEvent("Account", "Login", "email", true, false, getContext());

		if (getParentFragment() instanceof LoginSelectionListener) {
			((LoginSelectionListener) getParentFragment()).onSelectionMade(
					mode, sessionId);
		} else if (getActivity() instanceof LoginSelectionListener) {
			((LoginSelectionListener) getActivity()).onSelectionMade(
					mode, sessionId);
		}

		finishLogin();

	}

	// Opens the email dialog in the mode matching the current selection mode
	static void showJoinDialog(LoginSelectionFragment fragment) {
		int mode = fragment.mode;
		// Mapping: mode 53 opens dialog mode 52, 54 opens 55, and any other value, including -1,
		// opens 49.
		if (mode != 53) {
			if (mode != 54) {
				RegisterDialog.showDialog(fragment.getChildFragmentManager(), 49);
				return;
			}
			RegisterDialog.showDialog(fragment.getChildFragmentManager(), 55);
			return;
		}
		RegisterDialog.showDialog(fragment.getChildFragmentManager(), 52);
	}

	// Opens the email dialog in the mode matching the current selection mode; other modes do nothing
	static void showLoginDialog(LoginSelectionFragment fragment) {
		int mode = fragment.mode;
		// Mapping: 47 opens 48, 53 opens 51, and 54 is passed through unchanged as 54.
		if (mode != 47) {
			if (mode == 53) {
				RegisterDialog.showDialog(fragment.getChildFragmentManager(), 51);
				return;
			}
			if (mode == 54) {
				RegisterDialog.showDialog(fragment.getChildFragmentManager(), mode);
				return;
			}
		} else {
			RegisterDialog.showDialog(fragment.getChildFragmentManager(), 48);
		}
	}

}
