/*
 * Login choice screen with a Facebook button, a join button and an email login button. The
 * Facebook result comes back through shareLink, which verifies the access token with
 * AccountService on a background thread and passes the status to handleLoginResponse. Email
 * results come back from the child RegisterDialog through onRegisterResult. Both success paths
 * pass mode and session to the parent fragment, or else the activity, when it implements
 * LoginSelectionListener, and then dismiss this fragment. mode is package-visible so the click
 * listeners can read it.
 */
package com.velbevik.view.fragment.login2;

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

import androidx.core.content.ContextCompat;

import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.velbevik.api.AccountService;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseShareFragment;

import java.util.Arrays;

public final class LoginFragment extends BaseShareFragment implements RegisterDialog.RegisterListener {

	public static interface LoginSelectionListener {
		public void onLoginResult(int mode, int session);
	}

	int mode;
	private int session;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// Without arguments, mode and session stay 0 and pendingRequestCode is left unset. A
		// bundle missing a key gives -1.
		if(b != null) {
			mode = b.getInt("MODE_KEY", -1);	
			session = b.getInt("facebook-session", -1);
			// request code handled in shareLink once the Facebook login returns
			pendingRequestCode = 309;
		}
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Ends any existing Facebook login before the button is used.
		if(isLoggedIn()) {
			LoginManager.getInstance().logOut();
		}
	}

	@Override
	public final void shareLink(int resultCode) {
		// Any other code makes no server call. super.shareLink runs either way, before the
		// background result arrives.
		if(resultCode == 309) {
			showWarning(143);
			new AsyncTask() {
				@Override
				protected final Object doInBackground(Object[] args) {
					// Stays -1 if verifyLogin throws, which handleLoginResponse reports as a
					// failed authentication.
					int reponse = -1;
					try {
						SharePostDao shareDao = SharePostDao.getInstance(getContext());
						reponse = AccountService.verifyLogin(getContext(), BaseShareFragment.getAccessToken(), "", "", "", "", "", "", "", shareDao, "verifyUserLoginFacebook");
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
					return reponse;
				}

				@Override
				protected final void onPostExecute(Object result) {
					Integer reponse = (Integer) result;
					if(!isActivityGone()) {
						showErrorMessage(143);
						// Only 200 and 208 are tracked as a Facebook login, but every status
						// reaches handleLoginResponse, and none does once the activity is gone.
						if(reponse == 200 || reponse == 208) {
							getContext();
							new EventBuilder().put("method", "facebook");
							AnalyticsTracker.trackEvent("Account", "Login", "Facebook", true, false, getContext());
						}
						handleLoginResponse(reponse.intValue());
					}
				}
			}.execute(new Void[0]);
		} else {
			showErrorMessage(143);
		}
		super.shareLink(resultCode);
	}

	/**
	 * 200 and 208 notify the listener, dismiss and return 0. 203, 205 and anything else show a
	 * titled message, keep the fragment open and return the status; for example, -1 shows the
	 * retry message and returns -1.
	 */
	protected final int handleLoginResponse(int status) {
		switch(status) {
		case 200:
		case 208: {
			break;
		}
		case 203: {
			((BaseMtripActivity) getActivity()).showTitledMessage(R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect, 
					R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password);
			return status;
		}
		case 205: {
			((BaseMtripActivity)getActivity()).showTitledMessage(R.string.An_account_with_the_same_email_address_already_exists, R.string.Please_provide_another_email_address);
			return status;
		}
		default: {
			((BaseMtripActivity) getActivity()).showTitledMessage(R.string.Authentication_failed, R.string.Please_retry);
			return status;
		}
		}
		// The parent fragment wins over the activity. With neither listening, the result is
		// dropped but the fragment still dismisses.
		if(getParentFragment() instanceof LoginSelectionListener) {
			((LoginSelectionListener)getParentFragment()).onLoginResult(mode, session);
		} else if(getActivity() instanceof LoginSelectionListener) {
			((LoginSelectionListener)getActivity()).onLoginResult(mode, session);
		}
		dismissFragment();
		return 0;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_selection_fragment, container, false);
	}

	@Override
	public final void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		v.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
		TypefaceSpan greySpanner = new GreyTextSpan();
		v.findViewById(R.id.instruction1TV).setVisibility(View.GONE);
		// setFragment sends the Facebook result to this fragment. The native app is tried first,
		// with the web as fallback.
		LoginButton facebookBtn = (com.facebook.login.widget.LoginButton)v.findViewById(R.id.login_button);
		facebookBtn.setFragment(this);
		facebookBtn.setPermissions(Arrays.asList("public_profile", "email"));
		facebookBtn.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
		v.findViewById(R.id.joinMtripBtn).setOnClickListener(new JoinClickListener(this));
		v.findViewById(R.id.loginToMtripBtn).setOnClickListener(new LoginClickListener(this));
		String emailFormIndication = getString(R.string.email_address);
		String orEmailText = getString(R.string.or_use_your) + " " + emailFormIndication;
		try {
			SpannableStringBuilder builder = new SpannableStringBuilder(orEmailText);
			// indexOf takes the first occurrence, so the span covers the email text where it first
			// appears; for example, it starts at 12 after an 11-character prefix and a space. If
			// the text is absent, no span is set.
			int startPostion = orEmailText.indexOf(emailFormIndication);
			if(startPostion != -1) {
				builder.setSpan(greySpanner, startPostion, startPostion + emailFormIndication.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
			TextView header = (TextView) v.findViewById(R.id.orTV);
			header.setText(builder);
		} catch(Exception e) {
			((TextView) v.findViewById(R.id.orTV)).setText(orEmailText);
			AppUtils.logError(e, true);
		}
	}

	/**
	 * Recolours text dark grey and nothing else: neither override calls the TypefaceSpan version,
	 * so the empty family name is never applied.
	 */
	final class GreyTextSpan extends TypefaceSpan {
		public GreyTextSpan() {
			super("");
		}

		@Override
		public final void updateDrawState(TextPaint paint) {
			applyColor(paint);
		}

		@Override
		public final void updateMeasureState(TextPaint paint) {
			applyColor(paint);
		}

		private void applyColor(Paint paint) {
			paint.setColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
		}
	}

	@Override
	public final void onRegisterResult(int mode) {
		getContext();
		new EventBuilder().put("method", "email");
		AnalyticsTracker.trackEvent("Account", "Login", "email", true, false, getContext());
		if(getParentFragment() instanceof LoginSelectionListener) {
			((LoginSelectionListener)getParentFragment()).onLoginResult(mode, session);
		} else if(getActivity() instanceof LoginSelectionListener) {
			((LoginSelectionListener)getActivity()).onLoginResult(mode, session);
		}
		dismissFragment();
	}
}
