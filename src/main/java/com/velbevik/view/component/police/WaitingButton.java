package com.velbevik.view.component.police;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;

/**
 * A button that runs a {@link WaitingTask} when tapped: the task may refuse to start, then its
 * work runs off the main thread while the button shows a spinner instead of its label, and the
 * result goes back to the task on the main thread.
 */
public class WaitingButton extends FrameLayout implements View.OnClickListener {

    /**
     * The job of a waiting button.
     *
     * @param <T> what the background work hands to {@link #onTaskFinished}
     */
    public interface WaitingTask<T> {

        /**
         * Main thread, on tap: false keeps the button as it is (e.g. invalid input, no connection).
         */
        default boolean canStart() {
            return true;
        }

        /**
         * Main thread, just before the work starts.
         */
        default void onTaskStarted() {
        }

        /**
         * Off the main thread.
         */
        T doInBackground();

        /**
         * Main thread, with the result of {@link #doInBackground()}.
         *
         * @return true when the job is done for good: the button stays disabled; false lets the
         * user tap again
         */
        boolean onTaskFinished(T result);

        /**
         * Whether a tap while the work runs cancels it.
         */
        default boolean allowCancel() {
            return false;
        }

        /**
         * Main thread, after the running work was cancelled.
         */
        default void onCancelled() {
        }
    }

    private final TextView label;
    private final ProgressBar progress;
    private WaitingTask task;
    private Worker worker;
    private boolean loading;
    /** When false the spinner stays after the result until {@link #endLoading()}. */
    private boolean autoEndLoading = true;

    public WaitingButton(Context context) {
        this(context, null);
    }

    public WaitingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaitingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setDuplicateParentStateEnabled(true);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text});
        label.setText(a.getText(2));
        ColorStateList color = a.getColorStateList(1);
        if (color != null) {
            label.setTextColor(color);
        }
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, label.getTextSize()));
        a.recycle();
        if (!isInEditMode()) {
            label.setTypeface(FontUtils.getKelsonBold(context));
        }
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        super.setOnClickListener(this);
    }

    public void setWaitingTask(WaitingTask task) {
        this.task = task;
    }

    public void setAutoEndLoading(boolean autoEndLoading) {
        this.autoEndLoading = autoEndLoading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onClick(View v) {
        if (task == null) {
            return;
        }
        if (loading) {
            if (worker != null && task.allowCancel()) {
                cancel();
            }
            return;
        }
        if (task.canStart()) {
            startLoading(true);
        }
    }

    /**
     * Shows the spinner; with <code>runTask</code> the task's work starts too, without asking
     * {@link WaitingTask#canStart()} (the caller has already decided).
     */
    public void startLoading(boolean runTask) {
        showLoading(true);
        if (runTask && task != null && worker == null) {
            task.onTaskStarted();
            worker = new Worker(task);
            worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Hides the spinner and shows the label again.
     */
    public void endLoading() {
        showLoading(false);
    }

    /**
     * Stops the running work, if any; the task is told through {@link WaitingTask#onCancelled()}.
     */
    public void cancel() {
        Worker running = worker;
        worker = null;
        showLoading(false);
        if (running != null) {
            running.cancel(true);
            running.task.onCancelled();
        }
    }

    /**
     * Cancels the work and lets go of the task, e.g. when the screen goes away.
     */
    public void release() {
        cancel();
        task = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        label.setEnabled(enabled);
    }

    private void showLoading(boolean show) {
        loading = show;
        label.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void finish(Worker done, Object result) {
        if (worker != done) {
            // cancelled or released meanwhile
            return;
        }
        worker = null;
        boolean finished = false;
        try {
            finished = done.task.onTaskFinished(result);
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        if (autoEndLoading) {
            showLoading(false);
        }
        if (finished) {
            setEnabled(false);
        }
    }

    private final class Worker extends AsyncTask<Void, Void, Object> {
        final WaitingTask task;

        Worker(WaitingTask task) {
            this.task = task;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return task.doInBackground();
            } catch (Exception e) {
                AppUtils.logError(e, false);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            finish(this, result);
        }
    }
}
