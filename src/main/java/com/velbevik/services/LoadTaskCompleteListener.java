/*
 * Completion callback attached to the geofence registration; it holds the load task that
 * registered it and only queries whether the task succeeded.
 */
package com.velbevik.services;

import android.os.AsyncTask;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class LoadTaskCompleteListener implements OnCompleteListener {
	private final AsyncTask task;

	public LoadTaskCompleteListener(AsyncTask mTask) {
		this.task = mTask;
	}

	@Override
	public final void onComplete(Task completedTask) {
		completedTask.isSuccessful();
	}
}
