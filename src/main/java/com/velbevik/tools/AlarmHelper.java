package com.velbevik.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm scheduling helpers.
 */
public final class AlarmHelper {

    private AlarmHelper() {
    }

    /**
     * Cancels the alarm set with a broadcast of this intent (same action, data and request code
     * 0), if there is one.
     */
    public static void cancelAlarm(Intent intent, Context context) {
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent == null) {
            return;
        }
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }
}
