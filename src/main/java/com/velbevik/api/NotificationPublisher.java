/*
 * Publishes a contextual notification by adding a new document to a Firestore messages collection.
 * The message and action data first pass through AppPreferences.getRawText. They are then packed,
 * together with ids, read and deleted flags, a type tag and a timestamp, into one field map. The
 * write runs asynchronously, and its completion is handed to NotificationCompletionListener.
 */
package com.velbevik.api;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.dao.model.notification.NotificationData;
import com.velbevik.tools.AppPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class NotificationPublisher
	{
	public static void publishNotification(NotificationData data, Context context)
		{
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		
		Map<String, Object> parms = new HashMap<String, Object>();
		
		String bodyText = AppPreferences.getInstance(context).getRawText(data.message);
		
		parms.put("Body", bodyText);
		
		String json = AppPreferences.getInstance(context).getRawText(data.actionData);
		parms.put("data", json);
		
		// Firestore field names are case-sensitive, so this nested "Data" map and the "data"
		// string above are stored as two separate fields.
		Map<String, Object> composite = new HashMap<String, Object>();
		composite.put("alert", bodyText);
		composite.put("nid", data.nid);
		composite.put("voyage_id", data.voyageId);
		
		parms.put("Data", composite);
		// createdAt is the device clock at publish time, not a server timestamp.
		parms.put("createdAt", new Date());
		parms.put("deleted", false);
		parms.put("nid", data.nid);
		parms.put("read", false);
		parms.put("type", "contextual_notification");
		parms.put("userId", data.userId);
		parms.put("device", "android");
		Task<DocumentReference> task = db.collection("apps/mtrip_guides/messages").add(parms);
		// add returns at once, so the outcome is known only when the listener's onComplete runs.
		task.addOnCompleteListener(new NotificationCompletionListener(data));
		}
		
	}
