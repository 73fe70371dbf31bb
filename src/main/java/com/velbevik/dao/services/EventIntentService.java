/*
 * Queues work onto a JobIntentService and, on a background thread, dispatches it by an integer
 * action code to scheduling calls in several receivers, passing the shared SharePostDao instance
 * where they need data. Callers enqueue through the two static methods, which both use job id 10,
 * and onHandleWork reads the "action" extra they set; getGmtTimeDiff is a separate helper
 * measuring seconds between now and a given time.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.velbevik.database.SharePostDao;
import com.velbevik.time.TimeUtils;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.services.UserReviewReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EventIntentService extends JobIntentService {
	/**
	 * The action should be one of the codes onHandleWork handles (10, 11 or 12); any other value
	 * is queued but does nothing.
	 */
	public static void enqueueAction(Context context,int action) {
	    Intent intent = new Intent(context,EventIntentService.class);
	    intent.putExtra("action", action);
		final int reqIdJobNotificationMostVisitedLoop = 10;
		enqueueWork(context, EventIntentService.class, reqIdJobNotificationMostVisitedLoop, intent);
	}

	public static void enqueueVoyageAction(Context context,int volageId) {
		Intent intent = new Intent(context,EventIntentService.class);
		intent.putExtra("action", 1212);
		intent.putExtra("VOYAGE_ID", volageId);
		final int reqIdJobNotificationMostVisitedLoop = 10;
		enqueueWork(context, EventIntentService.class, reqIdJobNotificationMostVisitedLoop, intent);
	}


	/**
	 * Calendar.getTime returns the current instant as epoch milliseconds whatever the calendar's
	 * zone, so the result is TimeUtils.secondsBetween applied to now and the argument.
	 */
	public static long getGmtTimeDiff(long dateInDeviceTimeZone){
		Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date GMTTime    = gmtCal.getTime();
		long GMT_time = GMTTime.getTime();
		long adjustmentForLocation = TimeUtils.secondsBetween(GMT_time,dateInDeviceTimeZone);
		return adjustmentForLocation;
	}


	@Override
	public final void onHandleWork(Intent intent) {
		
		if (intent == null)
			return;
	   

		// A missing extra yields -1, which matches no case, so the work is dropped; case 1212 also
		// reads VOYAGE_ID, passing -1 when it is absent.
		int action = intent.getIntExtra("action", -1);
		switch (action) {
		case 11:
			UserReviewReceiver.scheduleReview(getApplicationContext());
	    	break;
		case 10:
			CheckingFlightReceiver.scheduleCheckInAlarms(SharePostDao.getInstance(getApplicationContext()));
			break;
		case 12:
			EventVisitReceiver.scheduleVisitNotifications(SharePostDao.getInstance(getApplicationContext()));
			break;
		case 1212:{
			int voyageId = intent.getIntExtra("VOYAGE_ID",-1);
			NotificationReceiver.scheduleVoyageNotifications(voyageId, SharePostDao.getInstance(getApplicationContext()));
			break;
		}
		}
	}
}
