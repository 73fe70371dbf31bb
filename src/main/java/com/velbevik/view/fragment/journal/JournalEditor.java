package com.velbevik.view.fragment.journal;

import android.widget.EditText;

import com.velbevik.k.marker.JournalItem;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * A note editor for a journal entry, optionally about a POI: a click on save
 * (JournalEditorClickListener) stores the entry on a JournalEditorSaveTask, whose result comes back
 * in onSaveResult.
 */
abstract class JournalEditor extends BaseDialogFragment {
    /** The POI the note is about; null for a plain note. */
    Poi poi;
    JournalItem entry;
    EditText noteText;

    final boolean isStateLost() {
        return isActivityUnavailable() || entry == null || noteText == null;
    }

    void onSaveClicked() {
        new JournalEditorSaveTask(this).execute();
    }

    /**
     * The saved entry, or null when saving failed.
     */
    abstract void onSaveResult(JournalItem entry);
}
