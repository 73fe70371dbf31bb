package com.velbevik.dao.model.content;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.model.ContentPack;
import com.velbevik.dao.model.GuideRecord;
import com.velbevik.dao.model.NearbyPoiRecord;
import com.velbevik.dao.model.Persistable;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.database.ContentLoader;

import java.util.HashMap;

/**
 * The content index of a guide (storage.example/export/v2/download_index/<guide>.json): when it
 * was built and the packs of rows it offers, one per language.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ContentIndex {

    @JsonProperty("timestamp")
    public long timestamp;

    @JsonProperty("packs")
    public ContentPack[] packs;

    /**
     * Before a restored session checks its guide: the rows the loader still holds in its batch are
     * written, so the checks read them.
     */
    public static void prepare(ContentLoader loader) throws Exception {
        loader.close();
    }

    /**
     * Marks each pack whose stored download record is as new as the pack, so importAll can skip
     * it.
     */
    public final void checkRecords(HashMap<String, DownloadInfo> records, String guideId, String temp, ContentLoader loader) {
        if (packs == null) {
            return;
        }
        for (ContentPack pack : packs) {
            if (pack != null) {
                pack.upToDate = !DownloadInfo.needsUpdate(records, pack.timestamp, parseId(guideId), pack.getFile(), "", -1, -1, false, guideId);
            }
        }
    }

    /**
     * Saves the rows of the packs of the given languages (a pack without a language belongs to
     * all). Without all, packs marked up to date are skipped. Each saved pack gets a download
     * record. Stops between packs once the callback stops running.
     */
    public final void importAll(String[] languages, String guideId, String temp, ContentLoader loader, boolean all,
                                boolean checkOnly, boolean reset, boolean loadIndex, boolean silent, boolean force,
                                boolean wipeAfter, boolean preview, SyncProgressCallback callback, ApiResult result,
                                String message, double[] progress) throws Exception {
        if (packs == null || checkOnly) {
            return;
        }
        if (reset) {
            loader.reset();
        }
        int parentId = parseId(guideId);
        double[] status = progress != null ? progress.clone() : new double[]{packs.length, 0};
        for (ContentPack pack : packs) {
            if (callback != null && !callback.isRunning()) {
                break;
            }
            if (pack == null || (!all && !force && pack.upToDate) || !isWanted(pack.language, languages)) {
                continue;
            }
            loader.prepareFiles(pack);
            save(loader, pack.languages, parentId);
            for (GuideRecord guide : pack.guides != null ? pack.guides : new GuideRecord[0]) {
                save(loader, new Persistable[]{guide}, guide.guideId); // each row keeps its own guide (setId)
            }
            save(loader, pack.accommodations, parentId);
            save(loader, pack.hotelDescriptions, parentId);
            for (NearbyPoiRecord nearby : pack.nearbyPois != null ? pack.nearbyPois : new NearbyPoiRecord[0]) {
                save(loader, new Persistable[]{nearby}, nearby.poi); // each row's parent is its own POI (setId)
            }
            save(loader, pack.sources, parentId);

            DownloadInfo record = new DownloadInfo();
            record.timestamp = pack.timestamp;
            record.path = "";
            record.downloaded = true;
            record.itemId = -1;
            record.parentId = parentId;
            record.type = pack.getFile();
            record.sku = guideId;
            loader.saveDownloadRecord(record);

            if (callback != null) {
                status[1] = status[1] + 1;
                callback.onResult(status, message, result);
            }
        }
    }

    private static void save(ContentLoader loader, Persistable[] rows, int parentId) throws Exception {
        if (rows != null && rows.length > 0) {
            loader.saveItems(rows, parentId);
        }
    }

    private static boolean isWanted(String language, String[] languages) {
        if (language == null || languages == null) {
            return true;
        }
        for (String wanted : languages) {
            if (language.equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    private static int parseId(String guideId) {
        try {
            return Integer.parseInt(guideId);
        } catch (Exception e) {
            return -1;
        }
    }
}
