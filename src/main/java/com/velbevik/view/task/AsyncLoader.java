package com.velbevik.view.task;

import android.os.AsyncTask;

/**
 * Work done off the main thread with the hooks of an AsyncTask, without its parameters:
 * {@link #onPreExecute()}, {@link #doInBackground()}, {@link #onProgressUpdate(Object[])} for each
 * {@link #publishProgress(Object[])}, then {@link #onPostExecute(Object)}, or {@link #onCancelled()}
 * after {@link #cancel()}.
 */
public abstract class AsyncLoader<Params, Progress, Result> {

    /**
     * The task running the work.
     */
    public final AsyncTask<Params, Progress, Result> asyncTask = new Task();

    /**
     * Off the main thread.
     */
    public abstract Result doInBackground();

    public void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    @SafeVarargs
    public final AsyncLoader<Params, Progress, Result> execute(Params... params) {
        asyncTask.execute(params);
        return this;
    }

    /**
     * Called from {@link #doInBackground()}; the values reach {@link #onProgressUpdate} on the
     * main thread.
     */
    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        ((Task) asyncTask).publish(values);
    }

    /**
     * Stops the work; {@link #onPostExecute(Object)} is then not called.
     */
    public final void cancel() {
        asyncTask.cancel(true);
    }

    public final boolean isCancelled() {
        return asyncTask.isCancelled();
    }

    private final class Task extends AsyncTask<Params, Progress, Result> {

        @Override
        protected void onPreExecute() {
            AsyncLoader.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return AsyncLoader.this.doInBackground();
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            AsyncLoader.this.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncLoader.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            AsyncLoader.this.onCancelled();
        }

        void publish(Progress[] values) {
            publishProgress(values);
        }
    }
}
