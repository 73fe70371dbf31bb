/*
 * Saves the Firebase instance-ID token into app preferences under the key UFT_WEROIGER once the
 * token task succeeds. A failed task writes nothing, so any earlier token stays.
 */
package com.velbevik.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.velbevik.tools.AppPreferences;

final class FcmTokenListener implements OnCompleteListener
	{
	private final AppPreferences sharedPrefs;
	
	public FcmTokenListener(AppPreferences sharedPrefs)
		{
		this.sharedPrefs = sharedPrefs;
		}
	
	@Override
	public final void onComplete(Task task)
		{
		final AppPreferences prefs = sharedPrefs;
		if (task.isSuccessful())
			{
			// The result is cast to InstanceIdResult, so this listener only fits tasks that return
			// an instance-ID result.
			prefs.writeStringPref("UFT_WEROIGER", ((InstanceIdResult) task.getResult()).getToken());
			}
		}
	}
