/*
 * Writes the journal name on every text change through the task's dialog, sending the field's full
 * text with the loaded journal's share id, or -1 while the dialog holds no journal info.
 */
package com.velbevik.view.fragment.journal;

import android.text.Editable;
import android.text.TextWatcher;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.JournalStore;

final class PrivacyTextWatcher
        implements TextWatcher {
    final JournalPrivacyTask task;

    PrivacyTextWatcher(final JournalPrivacyTask task) {
        this.task = task;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Runs once per edit, so each keystroke writes the name.
        JournalStore.updateMainName(editable.toString(),
                        this.task.fragment.journalInfo != null ? this.task.fragment.journalInfo.shareId : -1, SharePostDao.getInstance(
                        task.fragment.getContext()));
    }
}
