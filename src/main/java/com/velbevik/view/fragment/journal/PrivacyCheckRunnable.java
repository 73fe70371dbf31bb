package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

/**
 * Posted so the publish dialog's privacy buttons are checked once laid out.
 */
final class PrivacyCheckRunnable implements Runnable {
    private final JournalPrivacyTask task;
    private final RadioGroup group;

    PrivacyCheckRunnable(final JournalPrivacyTask task, final RadioGroup group) {
        this.task = task;
        this.group = group;
    }

    @Override
    public void run() {
        task.checkPrivacy(group);
    }
}
