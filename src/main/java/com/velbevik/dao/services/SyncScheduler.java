/*
 * Static helpers that build an intent with an integer "action" extra and some option extras, then
 * hand it to AutoSyncManadgerIntentService.enqueueWork so the work runs on that service. startSync
 * checks connectivity first: when offline it only sets a user-ask flag in AppPreferences, and when
 * online it clears both flags before enqueueing. Each enqueue path catches exceptions and logs
 * them without rethrowing, so a failed enqueue never reaches the caller.
 */
package com.velbevik.dao.services;

import android.content.Context;
import android.content.Intent;

import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

public final class SyncScheduler {

    /**
     * Starts a sync if auto sync is enabled in the preferences.
     */
    public static void startSyncIfEnabled(final Context context) {
        // Passes action 0, so an offline call records the request with setUserAskSyncJ rather than
        // enableUserAskSync.
        if (AppPreferences.isAutoSyncEnabled(context))
            startSync(context, 0);
    }

    /**
     * Enqueues the given sync action. When offline, only records that a sync was asked for.
     */
    public static void startSync(final Context context, final int userManualSync) {
        // A null context returns before any preference is read or written; the other enqueue
        // methods apart from requestFullSync have no such check.
        if (context == null)
            return;

        try {
            if (!AppUtils.isNetworkConnected(context)) {
                // Offline with action 0, the request is recorded with setUserAskSyncJ(true); any
                // other action value goes through enableUserAskSync. Nothing is enqueued in either
                // case.
                if (userManualSync == 0)
                    AppPreferences.setUserAskSyncJ(context, true);
                else
                    AppPreferences.enableUserAskSync(context);

                return;
            }

            // Clearing both flags here means a request recorded while offline is dropped as soon
            // as any online sync is enqueued.
            AppPreferences.setUserAskSync(context, false);
            AppPreferences.setUserAskSyncJ(context, false);
            Intent myIntent = new Intent(context, AutoSyncManadgerIntentService.class);
            // The action value is passed through unchanged, so startSync(context, 7) enqueues the
            // same action code as requestFullSync, but only after the network check.
            myIntent.putExtra("action", userManualSync);
            AutoSyncManadgerIntentService.enqueueWork(context, myIntent);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Sends an action to the sync queue.
     */
    public static void sendSyncAction(final Context context, final int action) {
        // Unlike startSync, this enqueues without a network check and leaves the user-ask flags
        // alone.
        try {
            Intent myIntent = new Intent(context, AutoSyncManadgerIntentService.class);
            myIntent.putExtra("action", action);
            AutoSyncManadgerIntentService.enqueueWork(context, myIntent);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Enqueues a forced download sync, optionally followed by sync action 8.
     */
    public static void startForcedSync(final Context context, final boolean sendSyncAfter, final boolean forceDl,
                                       final boolean downloadAllGuides) {
        try {
            Intent myIntent = new Intent(context, AutoSyncManadgerIntentService.class);
            // Action 16 always carries voy_id -1 and voy_id1 false; the caller sets only FORCE_DL
            // and FORCE_DL_ALL_GUIDE.
            myIntent.putExtra("action", 16);
            myIntent.putExtra("FORCE_DL_ALL_GUIDE", downloadAllGuides);
            myIntent.putExtra("voy_id", -1);
            myIntent.putExtra("voy_id1", false);
            myIntent.putExtra("FORCE_DL", forceDl);
            AutoSyncManadgerIntentService.enqueueWork(context, myIntent);

            // Action 8 is enqueued only after the action 16 intent has been enqueued, and only
            // when sendSyncAfter is true.
            if (sendSyncAfter) sendSyncAction(context, 8);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Enqueues a full sync.
     */
    public static void requestFullSync(final Context context) {
        // A null context is ignored; otherwise this is sendSyncAction with action 7.
        if (context == null)
            return;
        sendSyncAction(context, 7);
    }

    /**
     * Enqueues an offline data import.
     */
    public static void startImport(final Context context, final boolean downloadedFiles,
                                   final boolean counterMode, final boolean isNewKit,
                                   final String kitPackageName) {
        try {
            Intent myIntent = new Intent(context, AutoSyncManadgerIntentService.class);
            // Action 3 carries the four caller options and always sets action_import to true.
            myIntent.putExtra("action", 3);
            myIntent.putExtra("GINGERBREAD", downloadedFiles);
            myIntent.putExtra("KITNEW", isNewKit);
            myIntent.putExtra("KITNEWSK2", kitPackageName);
            myIntent.putExtra("COUNTER", counterMode);
            myIntent.putExtra("action_import", true);
            AutoSyncManadgerIntentService.enqueueWork(context, myIntent);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }
}
