package com.velbevik.messenger;

/**
 * Hook run before the agency screen opens. The agency's messenger keeps no state of its own in
 * this app, so there is nothing to prepare.
 */
public final class MessengerHelper {

    private MessengerHelper() {
    }

    public static void prepare() {
    }
}
