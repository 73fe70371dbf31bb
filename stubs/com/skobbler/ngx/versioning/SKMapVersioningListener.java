/*
 * Stand-in for the Skobbler (Telenav) SKMaps SDK SKMapVersioningListener, which no registry serves.
 * Plain stand-in: no map is rendered; it keeps the state the app sets and reads.
 */
package com.skobbler.ngx.versioning;

public interface SKMapVersioningListener {
    void onMapVersionSet(int version);

    void onVersionFileDownloadTimeout();

    void onNewVersionDetected(int version);

    void onNoNewVersionDetected();
}
