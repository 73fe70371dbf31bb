package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.JournalEntries;
import com.velbevik.tools.AppUtils;

/**
 * Marks one entry removed off the main thread, then either reloads the list or tells the parent
 * the day is empty. A null result, which any failure produces, leaves the list as it is.
 */
final class JournalEntryRemoveTask extends AsyncTask<Void, Void, Boolean>
{
	final JournalEntriesFragment.EntryAdapter adapter;
	
	final String entryId;
	
	JournalEntryRemoveTask(final JournalEntriesFragment.EntryAdapter adapter, final String entryId) {
		this.adapter = adapter;
		this.entryId = entryId;
	}
	
	@Override
	protected Boolean doInBackground(final Void[] params) {return markRemoved();}
	
	@Override
	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		// The limit is 1 with a header and 0 without. Example: no header and 2 items gives 2 - 1 =
		// 1 > 0, so the list reloads. Without such a parent the list just reloads.
		if (!adapter.fragment.isStateLost() && result != null) {
			// the parent handles the case where no entry is left
			if (adapter.getItemCount() - 1 <= (adapter.fragment.headerCount > 0 ? 1 : 0)
					&& adapter.fragment.getParentFragment() instanceof JournalEntriesFragment.JournalMainListener) {
				((JournalEntriesFragment.JournalMainListener)adapter.fragment.getParentFragment()).onRemovedLast(adapter.fragment.date);
				return;
			}
			adapter.fragment.reload();
		}
	}
	
	private Boolean markRemoved() {
		try
		{
			return JournalEntries.markRemoved(entryId, SharePostDao.getInstance(adapter.fragment.getContext()));
		}
		catch (final Exception ex) {
			AppUtils.logError(ex, false);
			return (null);
		}
	}
	
}
