/*
 * Captures one start command's service, info value and intent so it can be posted as a Runnable;
 * run hands them unchanged to LocationService.handleCommand.
 */
package com.velbevik.dao.services;

import android.content.Intent;

/**
 * Runs one start command of LocationService on its handler thread.
 */
final class StartCommandRunnable implements Runnable {
    private final LocationService service;
    private final int infoIntent;
    private final Intent intent;

    public StartCommandRunnable(LocationService service, int infoIntent, Intent intent) {
        this.service = service;
        this.infoIntent = infoIntent;
        this.intent = intent;
    }

    @Override
    public final void run() {
        LocationService.handleCommand(service, infoIntent, intent);
    }
}
