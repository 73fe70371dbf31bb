/*
 * Saves the main journal's name on every edit of the title field, using the full text as it stands
 * after the change.
 */
package com.velbevik.view.fragment.journal;

import android.text.Editable;
import android.text.TextWatcher;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.JournalStore;

final class TitleTextWatcher implements TextWatcher {

    final JournalLoadTask loadTask;
    final JournalStore journal;

    TitleTextWatcher(final JournalLoadTask loadTask, final JournalStore journal) {
        this.loadTask = loadTask;
        this.journal = journal;
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public final void afterTextChanged(final Editable s) {
        // Runs on each keystroke rather than once when editing ends; when no journal was loaded,
        // the shareId passed is -1.
        JournalStore.updateMainName(s.toString(), journal != null ? journal.shareId : -1, SharePostDao.getInstance(loadTask.dialog.getContext()

        ));
    }
}
