/*
 * Manages a single return-to-ship reminder for cruise stops. scheduleCruiseAlarm stores the
 * trigger time under key.SAVE_TIME, cancels any earlier alarm and sets an exact wall-clock alarm
 * whose intent carries a serialized map point. When the alarm fires, onReceive posts a
 * notification that opens the route map with that point. The alarm and the notification both use
 * the fixed id 15543241, so at most one cruise alarm and one cruise notification exist at a time.
 * Both cancel paths clear the saved time before cancelling.
 */
package com.velbevik.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.cursor.GuideActions;
import com.velbevik.guides.R;
import com.velbevik.tools.AlarmHelper;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.map.CruiseRouteMapActivity;

import java.util.Calendar;
import java.util.Objects;

public class CruiseReceiver extends BroadcastReceiver {


    /**
     * Rebuilds the map point from the KGE string written by scheduleCruiseAlarm and hands it to
     * GuideActions.fetchLastLocation. If the extra is missing, the GeoPoint constructor receives
     * null.
     */
    public static void showRouteFromIntent(BaseMainMtripActivity baseMainMtripActivity, Intent intent) {
        GuideActions.fetchLastLocation(baseMainMtripActivity, new org.mapsforge.core.GeoPoint(intent.getStringExtra("KGE")));
    }

    /**
     * Schedule an alarm to fire at the given time.
     *
     * @param context The program context.
     * @param time    The time to schedule.
     */
    public static void scheduleCruiseAlarm(Context context, long time, org.mapsforge.core.GeoPoint mapPointScale) {
        // The time is in epoch milliseconds on the wall clock, because the alarm uses RTC_WAKEUP.
        // A null map point throws only after cancelCruiseAlarm has already removed the earlier
        // alarm and the saved time; the exception is then logged.
        try {
            AppPreferences prefs = AppPreferences.getInstance(context);
            cancelCruiseAlarm(context);

            Intent intent = buildCruiseIntent(context);
            intent.putExtra("KGE", mapPointScale.serialize());

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null)
                return;

            // The fixed request code together with the CR action identifies the one cruise alarm.
            // FLAG_UPDATE_CURRENT swaps in the new KGE extra.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15543241, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The Calendar round trip returns the same milliseconds that were passed in.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // The time is saved before the alarm is set. cancelCruiseAlarm and sendCruiseBroadcast
            // remove it.
            prefs.setLong("key.SAVE_TIME", time);
            am.cancel(pendingIntent);
            AppUtils.setExactAlarm(am, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }


    /**
     * The preference is removed before the AlarmManager null check, so it is cleared even when no
     * alarm service is returned.
     */
    public static void cancelCruiseAlarm(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.removeKey("key.SAVE_TIME");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null)
            return;

        Intent intent = buildCruiseIntent(context);
        // The request code and action must match the ones used when scheduling, or cancel finds
        // nothing; extras take no part in the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 15543241, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pendingIntent);
    }

    private static Intent buildCruiseIntent(Context context) {
        return buildActionIntent(context, context.getPackageName() + ".action.CR");
    }

    /**
     * Intent subclass whose filterEquals reports a match for any intent with the same action and
     * otherwise falls back to the standard comparison.
     */
    private static Intent buildActionIntent(Context context, String action) {
        return new Intent(context, CruiseReceiver.class) {
            @Override
            public final boolean filterEquals(Intent subject) {
                if (subject == null) {
                    return false;
                }
                boolean b = Objects.equals(action, subject.getAction());
                return b || super.filterEquals(subject);
            }
        }.setAction(action);
    }

    /**
     * Clears the saved time and cancels the cruise alarm through AlarmHelper. Nothing is broadcast
     * here.
     */
    public static void sendCruiseBroadcast(Context context) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        prefs.removeKey("key.SAVE_TIME");
        AlarmHelper.cancelAlarm(buildCruiseIntent(context), context);
    }


    @Override
    public void onReceive(Context context, final Intent intent) {
        try {
            String ci = context.getPackageName() + ".action.CR";
            // Only the CR action is handled; any other action is ignored.
            if (ci.equalsIgnoreCase(intent.getAction())) {
                String serializedMapPointScale = intent.getStringExtra("KGE");
                String titleKey = context.getString(R.string.Cruise);
                String bodyKey = context.getString(R.string.It_s_time_to_head_back_to_your_ship__);

                Intent mapIntent = new Intent(context, CruiseRouteMapActivity.class);
                mapIntent.putExtra("fbMode", 1122356);
                mapIntent.putExtra("KGE", serializedMapPointScale);
                // Both extras carry the fixed cruise id, which matches the notify id below.
                mapIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", 15543241);
                mapIntent.putExtra("NOTIFICATION_ID", 15543241);
                mapIntent.putExtra("title_key", titleKey);
                PendingIntent pendingIntent = NotificationHelper.createPendingIntent(context, mapIntent, 0);

                String alert = context.getString(R.string.Route);
                // Posting with the fixed id replaces any cruise notification still shown.
                NotificationHelper.getNotificationManager(context, alert, "ALERT_SHIP_1", true)
                        .notify(15543241,
                                NotificationHelper.createBuilder(
                                        titleKey,
                                        bodyKey,
                                        "ALERT_SHIP_1",
                                        context, pendingIntent)
                                        .addAction(R.drawable.rating_notification, context.getString(R.string.Route), pendingIntent)
                                        .build());
            }
        } catch (Exception ex) {
            // On failure, the error is logged and no notification is posted.
            AppUtils.logError(ex, false);
        }
    }
}
