/*
 * Decides what a pull-to-refresh does once the fragment knows an account exists. The background
 * step checks whether a main journal share exists; if the fragment is no longer added, nothing
 * happens. Without a main journal the spinner stops and the publish dialog opens; with one, the
 * connection is checked again and either the spinner stops or loadData(true, false) runs, which
 * stops the spinner when it finishes.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.view.BaseMtripActivity;

final class JournalRefreshTask extends AsyncTask {
	final JournalPagerFragment fragment;

	JournalRefreshTask(final JournalPagerFragment fragment) {
		this.fragment = fragment;
	}

	protected final Object doInBackground(final Object[] params) {
		return JournalStore.hasMainShareId(SharePostDao.getInstance(fragment.getContext()));
	}

	protected final void onPostExecute(final Object object) {
		final Boolean hasMainJournal = (Boolean) object;
		super.onPostExecute(hasMainJournal);
		if (!fragment.isAdded()) {
			return;
		}
		if (!hasMainJournal) {
			fragment.refreshLayout.setRefreshing(false);
			PublishJournalDialogFragment.showDialog(fragment.getChildFragmentManager());
		} else {
			// The connection can change while the background check runs, so it is checked again
			// before loading.
			if (!((BaseMtripActivity) fragment.getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
				if (fragment.refreshLayout != null) {
					fragment.refreshLayout.setRefreshing(false);
				}
			} else {
				fragment.loadData(true, false);
			}
		}
	}
}
