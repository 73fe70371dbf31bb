/*
 * Shows the journal main layout, which hosts the main journal fragment. It takes that fragment's
 * change callback without acting on it, and back navigation opens the exploration map.
 */
package com.velbevik.view.journal;

import android.app.Activity;
import android.os.Bundle;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.journal.JournalMainFragment;

public class GuideTripJournalMainActivity extends BaseMtripActivity implements JournalMainFragment.JournalMainListener {

	@Override
	public final void initBilling(final Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
		setContentView(R.layout.guide_trip_journal_main_activity);
	}

	@Override
	public final void onJournalChanged() {
	}

	@Override
	public final void onBackNavigate() {
		AppNavigator.openExplorationMap(this);
	}

}
