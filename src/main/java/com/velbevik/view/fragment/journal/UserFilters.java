package com.velbevik.view.fragment.journal;

import android.widget.RadioGroup;

/**
 * Hands a privacy choice in the journal settings to the load task that filled them.
 */
final class UserFilters implements RadioGroup.OnCheckedChangeListener {
    private final JournalLoadTask owner;

    UserFilters(final JournalLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        owner.onPrivacyChecked(checkedId);
    }
}
