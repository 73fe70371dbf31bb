/*
 * Completion callback attached to the Firestore write that publishes a notification. It keeps the
 * NotificationData it was built with, and onComplete takes no action on either outcome.
 */
package com.velbevik.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.model.notification.NotificationData;

final class NotificationCompletionListener implements OnCompleteListener
	{
	private final NotificationData notification;

	public NotificationCompletionListener(final NotificationData notification)
		{
		this.notification = notification;
		}
	
	@Override
	public final void onComplete(final Task task)
		{
		}
	}
