/*
 * Background task that reads the user's name and id from stored preferences. When the SDK is up
 * and the stored name or avatar URL is empty, it falls back to the current Facebook profile and
 * saves the missing values. On the UI thread it then sets the owner fragment's name and avatar
 * views. Its result array holds the name at index 0 and the id as text at index 1; null means
 * nothing is shown. UserProfileFragment starts it after finding an account and on each
 * access-token change.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.PictureLoader;

/** Task loading the user name and profile image. */
final class UserProfileImageTask extends AsyncTask<Void, Void, String[]> {
	/** Fragment owner. */
	private final UserProfileFragment owner;

	/** Simple constructor initializing member fields.
	 * @param fragment parent user profile fragment.
	 */
	UserProfileImageTask(UserProfileFragment fragment) {
		super();
		owner = fragment;
	}

	/** {@inheritDoc} */
	@Override protected String[] doInBackground(Void... params) {
		return loadAvatarAndName();
	}

	/** {@inheritDoc} */
	@Override protected void onPostExecute(String[] profile) {
		super.onPostExecute(profile);
		// Stops if the fragment left its activity or the load failed.
		if(owner.isActivityGone()) return;
		if(profile == null) return;

		if(owner.avatarView != null) {

			// An empty id clears the avatar instead of loading one.
			if(StringUtils.isEmpty(profile[1])) {
				owner.avatarView.setImageBitmap(null);
			} else {
				Context context = owner.avatarView.getContext();
				StringBuilder filename = new StringBuilder();
				// The cache file name is the id without spaces plus "_cover_img", so id 42 gives
				// "42_cover_img".
				filename.append(profile[1].trim().replaceAll(" ", ""));
				filename.append("_cover_img");
				// The URL is read again from preferences, so it includes an avatar URL saved by
				// the fallback.
				String url = owner.appData.loadUserInfo(context).getAvatarUrl(context);
				StoragePaths sPaths = StoragePaths.getInstance(context);
				PictureLoader.load(filename.toString(), url, owner.avatarView, sPaths.picturesDir);
			}
		}

		if(owner.nameView != null) {
			owner.nameView.setText(profile[0]);
		}
	}

	/** Load profile image and user name.
	 * @return <code>String</code> array with name and user id, or <code>null</code>.
	 */
	private String[] loadAvatarAndName() {
		try {
			// initialize
			Context context = owner.getContext();

			AppPreferences prefs = AppPreferences.getInstance(context);
			UserProfile userInfo = prefs.loadUserInfo(context);

			// The fallback needs a working SDK and is used only when the name or the avatar URL is
			// missing.
			if(owner.isInitialized()
           && (StringUtils.isEmpty(userInfo.name)
                || StringUtils.isEmpty(userInfo.getAvatarUrl(context)))) {
				// fall back to the current Facebook profile
				com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
				if(accessToken != null && accessToken.getToken() != null) {
					if(com.facebook.AccessToken.getCurrentAccessToken() == null)
						return null;
					com.facebook.Profile profile = com.facebook.Profile.getCurrentProfile();
					// Without a current profile nothing is shown, and the result is null.
					if(profile == null)
						return null;
					String name = profile.getName();

					name = StringUtils.normalize(name);

					// The normalized name is saved so later runs find it in preferences and skip
					// the fallback.
					AppPreferences.setUserName(name, context);

					// A profile-picture URL built from the profile id is stored only when none
					// exists yet.
					if(StringUtils.isEmpty(userInfo.getAvatarUrl(context)))
						AppPreferences.setUserExtra(
								"https://graph.facebook.com/"+profile.getId()+"/picture?type=normal",
								context
						);

					String[] pair = new String[2];
					pair[0] = name;
					// On this path the id is written as text even when it is zero.
					pair[1] = ""+userInfo.userId;
					return pair;
				}
			}

			String[] pair = new String[2];
			pair[0] = userInfo.name;
			// An id of 0 or below gives an empty string, which makes onPostExecute clear the
			// avatar.
			pair[1] = userInfo.userId > 0? ""+userInfo.userId: "";
			return pair;
		} catch(Exception e) {
			AppUtils.logError(e, false);
			return null;
		}
	}
}
