/*
 * Saves a JournalEditor's entry on a background thread and hands the result back on the main
 * thread. When editor.poi is set, saveEntry records a visit to it for the main trip and uses its
 * decoded picture as the icon. It then copies the note text, fills a missing location from
 * LocationProvider, sets the stored timestamp and saves through JournalEntries. Any exception is
 * logged and yields null, which onPostExecute still passes to onSaveResult unless the editor
 * reports lost state.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;

import com.velbevik.database.ImageUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.PoiVisitDao;
import com.velbevik.poi.Trip;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

final class JournalEditorSaveTask extends AsyncTask<Void, Void, JournalItem>
{
	final JournalEditor editor;
	
	JournalEditorSaveTask(final JournalEditor editor) {
		this.editor = editor;
	}
	
	@Override
	protected JournalItem doInBackground(final Void[] params) {return saveEntry();}
	
	@Override
	protected void onPostExecute(final JournalItem entry) {
		super.onPostExecute(entry);
		if (!editor.isStateLost()) {
			editor.onSaveResult(entry);
		}
	}
	
	private JournalItem saveEntry() {
		try
		{
			if (editor.poi != null) {
				PoiVisitDao.saveVisit(true, editor.poi.id, Trip.getMain(SharePostDao.getInstance(editor.getContext())).primaryKey, SharePostDao.getInstance(editor.getContext()));
				editor.entry.icon = ImageUtils.decodeThumbnail(editor.poi.picture, editor.getContext());
			}
			editor.entry.prefix = editor.noteText.getText().toString();
			if (!editor.entry.hasLocation()) {
				editor.entry.setLocation(LocationProvider.getInstance().getLastLocation());
			}
			editor.entry.setStoredTimestamp(StringUtils.formatTimestamp(editor.entry.createdAt));
			return JournalEntries.saveEntry(editor.entry, (BaseMtripActivity) editor.getActivity(), SharePostDao.getInstance(editor.getContext()));
		}
		catch (final Exception ex) {
			AppUtils.logError(ex, false);
			return (null);
		}
	}
	
}
