package com.velbevik.view.fragment.journal;

/**
 * Hands the end of a journal deletion back to the task that started it.
 */
final class JournalDeletedCallback implements JournalMainFragment.JournalCallback {
    private final JournalDeleteTask task;

    JournalDeletedCallback(final JournalDeleteTask task) {
        this.task = task;
    }

    @Override
    public void onFinished() {
        task.notifyJournalDeleted();
    }
}
