/*
 * Stand-in for DownloadNotification of the Play APK expansion downloader library, as changed by the app (obfuscated as impl.b_2), which no registry serves.
 * The Play APK expansion downloader library; here the licence server always refuses, so no
 * download is ever started.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

/** The download notification: keeps its title, progress and click intent. */
public class DownloadNotification {
    public static final int NOTIFICATION_ID = DownloadNotification.class.hashCode();

    public final Notification currentNotification = new Notification();
    private final NotificationManager notificationManager;
    private PendingIntent clientIntent;
    private DownloadProgressInfo progressInfo;
    private String title;
    private boolean localOnly;

    public DownloadNotification(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setClientIntent(PendingIntent clientIntent) {
        this.clientIntent = clientIntent;
        currentNotification.contentIntent = clientIntent;
    }

    public void onDownloadProgress(DownloadProgressInfo progress) {
        progressInfo = progress;
    }

    public void setTitle(String title, boolean localOnly) {
        this.title = title;
        this.localOnly = localOnly;
    }

    public void cancel() {
        progressInfo = null;
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
