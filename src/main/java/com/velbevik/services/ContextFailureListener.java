/*
 * Failure callback for Play services tasks that keeps the given context and takes no action when a
 * task fails.
 */
package com.velbevik.services;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;

final class ContextFailureListener implements OnFailureListener {
    private final Context context;

    public ContextFailureListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onFailure(Exception exception) {
    }
}
