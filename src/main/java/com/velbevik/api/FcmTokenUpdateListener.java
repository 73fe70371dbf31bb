/*
 * This public listener does the same job as the package-private one. When the instance-ID task
 * succeeds, its token overwrites the UFT_WEROIGER preference, and a failed task writes nothing.
 */
package com.velbevik.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.velbevik.tools.AppPreferences;

public final class FcmTokenUpdateListener implements OnCompleteListener
	{
	private final AppPreferences sharedPrefs;
	
	public FcmTokenUpdateListener(AppPreferences sharedPrefs)
		{
		this.sharedPrefs = sharedPrefs;
		}
	
	@Override
	public final void onComplete(Task task)
		{
		final AppPreferences prefs = sharedPrefs;
		if (task.isSuccessful())
			{
			// The cast means this listener must only be attached to a task whose result is an
			// InstanceIdResult.
			prefs.writeStringPref("UFT_WEROIGER", ((InstanceIdResult) task.getResult()).getToken());
			}
		}
	}
