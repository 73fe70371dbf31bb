/*
 * Stateless success callback whose one shared instance ignores the result; removeGeofences
 * attaches it.
 */
package com.velbevik.services;

import com.google.android.gms.tasks.OnSuccessListener;

final class NoOpSuccessListener implements OnSuccessListener {
	public static final NoOpSuccessListener INSTANCE = new NoOpSuccessListener();

	@Override
	public final void onSuccess(Object o) {
	}
}
