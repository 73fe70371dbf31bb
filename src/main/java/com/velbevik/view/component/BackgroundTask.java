package com.velbevik.view.component;

import com.velbevik.view.task.AsyncLoader;

/**
 * Work done off the main thread that reports no progress: {@link #doInBackground()}, then
 * {@link #onPostExecute(Object)} on the main thread.
 *
 * @param <Params> type of the (unused) execute arguments
 * @param <Result> what the work hands back
 */
public abstract class BackgroundTask<Params, Result> extends AsyncLoader<Params, Void, Result> {
}
