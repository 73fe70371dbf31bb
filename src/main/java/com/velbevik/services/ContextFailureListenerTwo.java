/*
 * Keeps a context and implements the Play services failure callback with an empty body, so task
 * failures pass without effect.
 */
package com.velbevik.services;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;

final class ContextFailureListenerTwo implements OnFailureListener {
	private final Context context;

	public ContextFailureListenerTwo(Context context) {
		this.context = context;
	}

	@Override
	public final void onFailure(Exception exception) {
	}
}
