/*
 * Reports a failed geofence registration to the user: when the task given to onComplete did not
 * succeed, its exception is formatted into a long toast shown through the load task's manager
 * context.
 */
package com.velbevik.dao.services;

import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class GeofenceCompleteListener implements OnCompleteListener {
    private final GeofenceLoadTask task;

    public GeofenceCompleteListener(GeofenceLoadTask task) {
        this.task = task;
    }


    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            String errorMessage = ErrorMessageFormatter.getErrorMessage(this.task.manager.context, task.getException());
            Toast.makeText(this.task.manager.context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
