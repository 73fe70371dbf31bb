package com.velbevik.dao.model;

/**
 * State of one guide (or trip) on the device: which of its parts are ready offline, filled by
 * OfflineStorageUtils.buildDownloadState and read by the download service to queue the missing
 * parts, plus the options of one download or content update.
 */
public class ApiResult {

    public String sku;
    /** Name of the guide's folder on the download servers and of its stored parts: the sku. */
    public String guideName;
    public int tripId;
    /** City guide. */
    public boolean ncpEnabled;
    /** Remote-only check: the local database is not cleaned up and the task queue is not waited on. */
    public boolean skipQueue;
    /** Guide shipped with the app; its data is only copied locally. */
    public boolean bundled;
    public int storedVersion;

    public boolean checked;
    public boolean guideReady;
    public boolean poiDbReady;
    public boolean metroRoutesReady;
    public boolean streetRoutesReady;
    public boolean picturesReady;
    public boolean wikiReady;
    public boolean graphicsReady;
    public boolean graphicsIndexReady;
    public boolean settingsReady;
    public boolean dataFresh;
    public boolean weatherReady;
    public boolean mapReady;
    public boolean contentReady;

    // options of a download or update
    public boolean isPreview;
    public boolean isSilent;
    public boolean isPartial;
    public boolean offline;
    public boolean fullSync;
    public boolean noImages;
    public boolean forceAll;

    public ApiResult(String sku, boolean ncpEnabled, boolean skipQueue, int tripId) {
        this.sku = sku;
        this.guideName = sku;
        this.ncpEnabled = ncpEnabled;
        this.skipQueue = skipQueue;
        this.tripId = tripId;
    }

    public boolean hasTrip() {
        return tripId > 0;
    }

    public boolean isLocalOnly() {
        return bundled;
    }

    public boolean isIndexInstalled() {
        return poiDbReady;
    }

    public boolean isUpToDate() {
        return dataFresh;
    }

    /** The pictures and graphics of the guide's content are on the device. */
    public boolean isComplete() {
        return contentReady;
    }

    /** Every part of the guide is ready offline. */
    public boolean isSuccess() {
        return missingParts().length() == 0;
    }

    private String missingParts() {
        StringBuilder missing = new StringBuilder();
        append(missing, guideReady, "guide");
        append(missing, poiDbReady, "poi_db");
        append(missing, streetRoutesReady, "streets");
        append(missing, metroRoutesReady, "metro");
        append(missing, picturesReady, "pictures");
        append(missing, wikiReady, "wiki");
        append(missing, graphicsReady, "graphics");
        append(missing, graphicsIndexReady, "graphics_index");
        append(missing, settingsReady, "settings");
        append(missing, dataFresh, "data_fresh");
        append(missing, weatherReady, "weather");
        append(missing, mapReady, "map");
        append(missing, contentReady, "content");
        return missing.toString();
    }

    private static void append(StringBuilder missing, boolean ready, String part) {
        if (!ready) {
            missing.append(missing.length() == 0 ? "" : ",").append(part);
        }
    }

    /** The sku and the parts still missing, e.g. "paris[map,wiki]". */
    @Override
    public String toString() {
        return sku + "[" + missingParts() + "]";
    }
}
