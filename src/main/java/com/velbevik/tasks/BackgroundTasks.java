package com.velbevik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.api.DeviceBinding;

/**
 * Background tasks of the app.
 */
public final class BackgroundTasks {

    /**
     * Registers the device binding off the main thread; the task result is always null. Run after
     * a logout, so the binding no longer names the user.
     */
    public static final class LogoutTask extends AsyncTask<Void, Void, Void> {

        public LogoutTask(Context context) {
            this.context = context;
        }

        @Override
        protected final Void doInBackground(Void[] voids) {
            return warmCache();
        }

        private Void warmCache() {
            DeviceBinding.registerDeviceBinding(this.context);
            return null;
        }

        final Context context;

    }
}
