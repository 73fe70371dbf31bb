package com.velbevik.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/**
 * Notification channels, builders and cancellation.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /** The notification manager, with the channel created first on Android 8 and later. */
    public static NotificationManager getNotificationManager(Context context, String channelName, String channelId, boolean important) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName,
                    important ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    /** A notification with title and text that opens contentIntent (may be null) and dismisses itself. */
    public static NotificationCompat.Builder createBuilder(String title, String text, String channelId, Context context, PendingIntent contentIntent) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    /** Like createBuilder, with longText shown when the notification is expanded. */
    public static NotificationCompat.Builder createBigTextBuilder(String title, String text, String longText, String channelId, Context context, PendingIntent contentIntent) {
        return createBuilder(title, text, channelId, context, contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(longText));
    }

    /** Opens the intent's activity when the notification is touched. */
    public static PendingIntent createPendingIntent(Context context, Intent intent, int requestCode) {
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelById(Context context, int notificationId) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    /** Cancels the notification whose data (a JSON object) carries its id under "nid". */
    public static void clearNotification(String data, Context context) {
        try {
            final int id = new JSONObject(data).optInt("nid", -1);
            if (id > 0) {
                cancelById(context, id);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
