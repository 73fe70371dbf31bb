/*
 * Hands each received broadcast to the expansion-file downloader, which starts ApkExpansionService
 * only when a download is still needed. If the package lookup fails, the error is logged and not
 * rethrown, so the broadcast ends without further action.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.velbevik.dao.services.ApkExpansionService;
import com.velbevik.tools.AppUtils;

public class ApkExpansionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderService.startDownloadServiceIfRequired(context, intent, ApkExpansionService.class);
        } catch (final PackageManager.NameNotFoundException e) {
            AppUtils.logError(e, false);
        }
    }
}
