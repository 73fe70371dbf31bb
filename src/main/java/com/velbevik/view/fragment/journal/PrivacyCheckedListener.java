/*
 * Forwards each checked-change of the radio group to the privacy task as the checked button's id
 * only; the group argument is not used.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

/**
 * Saves a privacy choice made in the publish dialog.
 */
final class PrivacyCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final JournalPrivacyTask task;

    PrivacyCheckedListener(final JournalPrivacyTask task) {
        this.task = task;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // Android passes -1 here when the group's checks are cleared, and it is forwarded to
        // savePrivacy unfiltered.
        task.savePrivacy(checkedId);
    }
}
