/*
 * Stateless success callback exposed as one shared instance; onSuccess ignores whatever result the
 * task delivers.
 */
package com.velbevik.services;

import com.google.android.gms.tasks.OnSuccessListener;

final class NoOpSuccessListenerTwo implements OnSuccessListener {
    public static final NoOpSuccessListenerTwo INSTANCE = new NoOpSuccessListenerTwo();

	@Override
	public final void onSuccess(Object o) {
	}
}
