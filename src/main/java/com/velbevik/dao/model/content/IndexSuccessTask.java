/*
 * A bolts continuation that takes the language codes produced by the previous task and runs
 * ContentIndex.importAll with them and with the settings captured at construction. When it
 * finishes it returns a completed task with a null result, so the next step waits until the import
 * is done.
 */
package com.velbevik.dao.model.content;

import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.database.ContentLoader;

import bolts.Continuation;
import bolts.Task;

/**
 * Imports the packs of an index for the language codes the previous task produced.
 */
public final class IndexSuccessTask implements Continuation<String[], Task<Void>> {
    private final ContentIndex index;
    private final String guideId;
    private final String temp;
    private final ContentLoader loader;
    private final boolean reset;
    private final boolean loadIndex;
    private final boolean force;
    private final boolean wipeAfter;
    private final SyncProgressCallback callback;
    private final ApiResult result;
    private final String message;
    /**
     * Not changed by the import: importAll counts finished packs in its own clone of this array.
     */
    private final double[] progress;

    public IndexSuccessTask(ContentIndex index, String guideId, String temp, ContentLoader loader, boolean reset,
                            boolean loadIndex, boolean force, boolean wipeAfter, SyncProgressCallback callback,
                            ApiResult result, String message, double[] progress) {
        this.index = index;
        this.guideId = guideId;
        this.temp = temp;
        this.loader = loader;
        this.reset = reset;
        this.loadIndex = loadIndex;
        this.force = force;
        this.wipeAfter = wipeAfter;
        this.callback = callback;
        this.result = result;
        this.message = message;
        this.progress = progress;
    }

    @Override
    public Task<Void> then(Task<String[]> task) throws Exception {
        // Passing all as false skips packs marked up to date unless force is set. If the previous
        // task's result is null, isWanted accepts every pack, so every language is imported.
        index.importAll(task.getResult(), guideId, temp, loader, false, false, reset, loadIndex, false, force,
                wipeAfter, false, callback, result, message, progress);
        return Task.forResult(null);
    }
}
