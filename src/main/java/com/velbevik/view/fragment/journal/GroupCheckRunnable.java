/*
 * Sets the privacy radio group from the loaded journal's privacy value and only then attaches the
 * UserFilters listener. Because of that order, the initial programmatic selection is not reported
 * back through the load task, so it does not start a privacy update.
 */
package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;

final class GroupCheckRunnable implements Runnable {

    private final JournalLoadTask owner;
    private final JournalStore journal;
    private final RadioGroup group;

    public GroupCheckRunnable(final JournalLoadTask loadTask, final JournalStore journal, final RadioGroup group) {
        owner = loadTask;
        this.journal = journal;
        this.group = group;
    }

    @Override
    public final void run() {
        // privacy value 2 marks a private journal
        if (journal.privacy == 2) {
            group.check(R.id.privateJournalRB);
        } else {
            group.check(R.id.publicJournalRB);
        }
        group.setOnCheckedChangeListener(new UserFilters(owner));
    }
}
