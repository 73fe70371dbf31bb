package com.velbevik.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.api.DeviceBinding;

/**
 * Registers the device binding off the main thread; the task result is always null.
 */
public final class BackgroundTasks$1 extends AsyncTask<Void, Void, Void> {

    public BackgroundTasks$1(Context context) {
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
