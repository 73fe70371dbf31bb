/*
 * Posts an evening reminder to review the day's activities and keeps an exact alarm that fires it.
 * The alarm broadcast arrives in onReceive, which checks the action, the current group's review
 * permission and whether any POI is still unreviewed before notifying, then re-arms the alarm for
 * the next 19:00. scheduleReview and cancelReview build the same action-based intent, so the alarm
 * they cancel matches the one they set.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.ReviewQueries;
import com.velbevik.tools.AlarmHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;

import java.util.Calendar;
import java.util.Objects;

public class UserReviewReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast with any other action returns before the try, so it neither notifies nor
        // reschedules.
        String action = (context.getPackageName() + ".action.URR");
        if (!action.equalsIgnoreCase(intent.getAction())) {
            return;
        }
        try {
            GroupInfo groupInfo = GroupInfo.loadCurrent(SharePostDao.getInstance(context));
            // A missing group, or one whose canReviewActivities is false, ends here; the finally
            // block still reschedules.
            if ((groupInfo == null) || (!groupInfo.canReviewActivities)) {
                return;
            }

            if (!ReviewQueries.hasUnreviewedPoi(SharePostDao.getInstance(context)))
                return;

            String title = context.getString(R.string.app_icone_name);
            String body = context.getString(R.string.We_want_to_hear_about_your_day___Please_rate_and_review_today_s_activities__);

            String CHANNEL_ID = "ALERT_CHANNEL_1";
            // The fixed id 13241 makes each new reminder replace the previous one instead of
            // stacking.
            int notifId = 13241;


            Intent intentNotif = (new Intent(context, UserReviewListActivity.class))
                    .putExtra("fbMode", 11256)
                    .putExtra("BRODCAST_INFO_NOTIFICATION_ID", notifId)
                    .putExtra("NOTIFICATION_ID", notifId)
                    .putExtra("title_key", title);
            // The same PendingIntent opens the review list from both the notification body and its
            // rate action.
            PendingIntent pi = NotificationHelper.createPendingIntent(context, intentNotif, 0);
            NotificationManager notificationManager = NotificationHelper.getNotificationManager(context,
                    context.getString(R.string.Event),
                    CHANNEL_ID,
                    false);
            Notification notification = NotificationHelper.createBuilder(title, body, CHANNEL_ID, context, pi)
                    .addAction(R.drawable.rating_notification, context.getString(R.string.Rate_it__), pi)
                    .build();
            notificationManager.notify(notifId, notification);

        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            // Runs after every path inside the try, including early returns and exceptions, so the
            // reminder recurs each day.
            scheduleReview(context);
        }
    }


    private static Intent createReviewIntent(Context context) {
        final String action = context.getPackageName() + ".action.URR";
        // filterEquals here treats any intent with the same action as equal; otherwise it falls
        // back to the standard comparison.
        return (new Intent(context, UserReviewReceiver.class) {
            @Override
            public boolean filterEquals(Intent other) {
                if (null == other)
                    return false;
                if (Objects.equals(action, other.getAction()))
                    return true;
                return super.filterEquals(other);
            }
        }).setAction(action);
    }


    public static void scheduleReview(Context context) {
        try {
            // Clears the earlier alarm first, so rescheduling replaces it instead of adding
            // another.
            cancelReview(context);

            Intent intent = createReviewIntent(context);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            if (null == alarmManager) {
                return;
            }

            // Request code 13241 with FLAG_UPDATE_CURRENT gives a stable PendingIntent that the
            // cancel below can match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    13241, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            Calendar targetCal = Calendar.getInstance();
            targetCal.set(Calendar.HOUR_OF_DAY, 19);
            targetCal.set(Calendar.MINUTE, 0);
            targetCal.set(Calendar.SECOND, 0);
            targetCal.set(Calendar.MILLISECOND, 0);
            // Targets today at 19:00:00.000 unless that moment has passed: called at 18:30 it
            // fires today at 19:00, called at 20:15 it moves one day ahead to 19:00 tomorrow,
            // rolling over month ends.
            if (Calendar.getInstance().getTime().after(targetCal.getTime()))
                targetCal.add(Calendar.DAY_OF_WEEK, 1);

            alarmManager.cancel(pendingIntent);
            // RTC_WAKEUP counts wall-clock time and wakes the device when the alarm is due.
            AppUtils.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(), pendingIntent);

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Cancels through AlarmHelper with the same action-based intent that scheduleReview registers.
     */
    public static void cancelReview(Context context) {
        Intent intent = createReviewIntent(context);
        AlarmHelper.cancelAlarm(intent, context);
    }

}
