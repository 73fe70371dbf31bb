/*
 * Shows either a login button or the signed-in user's name and avatar, and logs out after
 * confirmation. onCreate sets up the Facebook login callback manager and access-token tracker; if
 * the SDK throws, it sets initFailed and shows the error. onViewCreated wires the login button,
 * the name and avatar views, and the root view, whose click opens a logout confirmation.
 * onActivityCreated runs loadProfile, which checks for a stored account off the UI thread and then
 * shows the login button or starts UserProfileImageTask. Confirming the logout dialog runs the
 * logout in the background; a login result of 54 reloads the profile. onDestroy nulls the view
 * fields, so the tasks check isActivityGone and null before touching views.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.login2.LoginFragment;

/** Facebook login button with loading and errors display. */
public final class UserProfileFragment extends BaseMtripFragment
    implements BaseDialogFragment.DialogCallback, LoginFragment.LoginSelectionListener {

	/** Root view; a click on it asks to log out. */
	private View rootView;

	/** Login button. */
	private View loginButton;

	/** User name. */
	TextView nameView;

	/** User profile avatar. */
	CircleImageView avatarView;

	/** Facebook callback manager receiving activity results. */
	private com.facebook.CallbackManager facebookCallbackManager;

	/** Facebook tracker reloading the profile when it changes. */
	private com.facebook.AccessTokenTracker accessTokenTracker;

	/** Set when the Facebook SDK failed to start: use <code>isInitialized()</code> to test. */
	private boolean initFailed;

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_profile_fragment, container, false);
	}

	/** {@inheritDoc} */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loginButton = view.findViewById(R.id.loginBtn);
		// Hidden until loadProfile knows whether an account exists, so it does not flash for
		// signed-in users.
		loginButton.setVisibility(View.GONE);
		loginButton.setOnClickListener(new ShowLoginDialogListener(this));
		nameView = (TextView) view.findViewById(R.id.nameTV);
		avatarView = (CircleImageView) view.findViewById(R.id.iconContactTV);
		avatarView.setPaddingHack(1.0F);
		rootView = view;
		// The confirmation dialog this opens uses R.string.Log_out_from_account as its request
		// code, which onDialogConfirmed matches.
		rootView.setOnClickListener(new LogoutClickListener(this));
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadProfile();
	}

	/** Load and display login button and user name. */
	private void loadProfile() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override protected Boolean doInBackground(Void... params) {
				return checkLoggedIn();
			}

			@Override protected void onPostExecute(Boolean loggedIn) {
				super.onPostExecute(loggedIn);
				// The fragment may have left its activity while the check ran, so views are left
				// untouched.
				if(isActivityGone()) return;

				// Null means the account check threw; it is treated the same as having no account.
				if(loggedIn == null || !loggedIn) {
					if(loginButton != null) loginButton.setVisibility(View.VISIBLE);
					nameView.setVisibility(View.INVISIBLE);
				} else {
					if(loginButton != null) loginButton.setVisibility(View.GONE);

					nameView.setVisibility(View.VISIBLE);

					// The name and avatar are filled in later by this task, off the UI thread.
					UserProfileImageTask task = new UserProfileImageTask(UserProfileFragment.this);
					task.execute();
				}
			}

			/** @return <code>true</code> when an account exists, and
			 * <code>null</code> when the check failed.
			 */
			private Boolean checkLoggedIn() {
				try {
					Context context = getContext();
					return AppPreferences.hasAccount(context);
				} catch(Exception ignored) {
					return null;
				}
			}
		};
		task.execute();
	}

	/** @return <code>false</code> when Facebook SDK was not correctly
	 * initialized.
	 */
	boolean isInitialized() {
		// False when onCreate caught an SDK error; callers skip Facebook calls in that case.
		return !initFailed;
	}

	/** {@inheritDoc} */
	@Override public void onDialogDismissed(int requestCode) {
		// do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void onDialogCancelled(int reqCode, String tag, Object data) {
		// do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void onDialogConfirmed(int requestCode, String tag, Object data) {
		// Only the logout confirmation is handled; other dialogs routed here are ignored.
		if(requestCode != R.string.Log_out_from_account)
			return;

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override protected Boolean doInBackground(Void... params) {
				return performLogout();
			}

			/** @return <code>true</code> when logout was correctly done. */
			private Boolean performLogout() {
				try {
					// The SDK session is closed first, then the stored account is removed through
					// AppPreferences.logout with the DAO.
					com.facebook.login.LoginManager.getInstance().logOut();

					Context context = getContext();
					AppPreferences prefs = AppPreferences.getInstance(context);
					SharePostDao dao = SharePostDao.getInstance(getContext());
					return prefs.logout(context, dao);
				} catch(Exception ignored) {
					// Any failure gives false. onPostExecute then keeps the current views, since
					// the account may still be stored.
					return Boolean.FALSE;
				}
			}

			@Override
			protected void onPreExecute() {
				// Disabling the root view stops a second logout confirmation while this one runs;
				// the same progress id is passed to hideProgress.
				rootView.setEnabled(false);
				showProgress(145);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(isActivityGone()) return;

				hideProgress(145);

				// Re-enabled whether or not the logout succeeded.
				if(null != rootView) rootView.setEnabled(true);
				// On failure the signed-in views stay as they are.
				if(result == null || !result) return;
				if(loginButton != null) loginButton.setVisibility(View.VISIBLE);
				if(null != nameView) nameView.setVisibility(View.INVISIBLE);
				// Clears the avatar bitmap so the previous user's picture is not left on screen.
				if(avatarView != null) avatarView.setImageBitmap(null);
			}
		};
		task.execute();
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only if the SDK started, because the callback manager is unusable
		// otherwise.
		if(facebookCallbackManager != null && isInitialized()) {
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			facebookCallbackManager = new com.facebook.internal.CallbackManagerImpl();
			// The login callback does nothing itself; profile refreshes go through the token
			// tracker and onLoginResult instead.
			com.facebook.login.LoginManager.getInstance().registerCallback(facebookCallbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
				@Override public void onSuccess(com.facebook.login.LoginResult result) {
					// do nothing
				}

				@Override public void onError(com.facebook.FacebookException error) {
					// do nothing
				}

				@Override public void onCancel() {
					// do nothing
				}
			});

			// Any token change, including login and logout, reloads the name and avatar.
			accessTokenTracker = new com.facebook.AccessTokenTracker() {
				@Override
				public void onCurrentAccessTokenChanged(com.facebook.AccessToken oldAccessToken, com.facebook.AccessToken currentAccessToken) {
					UserProfileImageTask task = new UserProfileImageTask(UserProfileFragment.this);
					task.execute();
				}
			};
		} catch(ExceptionInInitializerError error) {
			// Both catch blocks set the flag so isInitialized stays false, and show the error
			// message in a dialog.
			initFailed = true;
			BaseMtripActivity activity = (BaseMtripActivity) getActivity();
			AppNavigator.showOkMessageDialog(activity, error.getMessage());
		} catch(Throwable t) {
			initFailed = true;
			BaseMtripActivity activity = (BaseMtripActivity) getActivity();
			AppNavigator.showOkMessageDialog(activity, t.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override public void onDestroy() {
		super.onDestroy();
		facebookCallbackManager = null;
		avatarView = null;
		nameView = null;
		rootView = null;
		loginButton = null;

		// The field is read into a local and nulled only after tracking stops.
		com.facebook.AccessTokenTracker tracker = accessTokenTracker;
		if(tracker != null) {
			// stop tracking
			if(tracker.isTracking()) {
				tracker.stopTracking();
			}
			accessTokenTracker = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onLoginResult(int requestCode, int resultCode) {
		// Only result code 54 reloads the profile; other results leave the views as they are.
		if(resultCode == 54) {
			loadProfile();
		}
	}
}
