/*
 * Lets the user write a journal note and set its date and time in a full-screen dialog, then saves
 * it. showDialog passes an entry id and a start date, and onCreate reads them. onActivityCreated
 * starts loader 0, whose loadEntry finds the stored item or builds a new one in the background.
 * onLoadFinished keeps the result in entry and fills the form, so entry is null until then. Date
 * and time choices rewrite entry's timestamp through saveDate. The save button stores the item on
 * a background task, notifies an OnEntrySavedListener and dismisses.
 */
package com.velbevik.view.fragment.journal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateRangeFragment;
import com.velbevik.view.fragment.dialog.TimePickerDialogFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class JournalNoteEditDialogFragment extends BaseDialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<JournalItem>, DateRangeFragment.DateRangeListener, TimePickerDialogFragment.TimeSetCallback
{
	
	private TextView saveButton;
	
	private EditTextMtrip noteText;
	
	private TextView dateText;
	
	private TextView timeText;
	
	/**
	 * This is the item being edited. Only onLoadFinished sets it, onDestroy clears it, and the
	 * save, date and time handlers read it.
	 */
	JournalItem entry;
	
	private DateFormat dateFormat;
	
	private DateFormat timeFormat;
	
	private String entryId;
	
	/**
	 * This is the start date from the arguments. Bundle.getLong gives 0 when the key is absent,
	 * and loadEntry then stamps a new item with the current time instead.
	 */
	private long startDate;
	
	@Override
	public void onLoadFinished(final Loader<JournalItem> loader, final JournalItem book) {
		if (!isActivityUnavailable()) {
			// saveButton is null before onViewCreated and after onDestroy, so a result arriving
			// then is dropped and entry is left as it was.
			if (saveButton == null) {return;}
			this.entry = book;
			// onViewCreated already set Add. Here a complete item keeps Add, while an incomplete
			// item or a null result switches the label to Save.
			if ((book != null) && (book.isComplete())) {
				saveButton.setText(R.string.Add);
			}
			else {saveButton.setText(R.string.Save);}
			if ((book != null) && (book.prefix != null)) {
				noteText.setText(book.prefix);
			}
			// With no positive createdAt the labels show the current time, but this fallback does
			// not change entry itself.
			if ((book != null) && (book.createdAt > 0)) {
				showDate(book.createdAt);
			}
			else {showDate(new Date().getTime());}
		}
	}
	
	@Override
	public void onLoaderReset(final Loader<JournalItem> loader) {}
	
	/**
	 * The two argument keys must match the ones onCreate reads. A dialog already shown under the
	 * class-name tag is passed to dismissDialog first.
	 */
	public static void showDialog(final FragmentManager fm, final String entryId, final long newDate) {
		dismissDialog(fm, JournalNoteEditDialogFragment.class.toString());
		final JournalNoteEditDialogFragment dialog = new JournalNoteEditDialogFragment();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle args = new Bundle(2);
		args.putString("journal_entry_id_local", entryId);
		args.putLong("startDate", newDate);
		dialog.setArguments(args);
		dialog.show(fm, JournalNoteEditDialogFragment.class.toString());
	}
	
	@Override
	public void onDateChosen(final long date, final boolean dateRange) {
		long newDate = date;
		if (entry.createdAt > 0) {
			// keep the entry's time of day, only the date changes
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(entry.createdAt);
			final int hour = calendar.get(Calendar.HOUR_OF_DAY);
			final int minute = calendar.get(Calendar.MINUTE);
			// Example: createdAt is 14:30 on one day and date is midnight of another, so the
			// result is that other day at 14:30, with seconds and milliseconds taken from date.
			// When createdAt is not positive, date is used unchanged.
			calendar.setTimeInMillis(date);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			newDate = calendar.getTimeInMillis();
		}
		saveDate(newDate);
	}
	
	private void saveDate(final long newDate) {
		entry.setStoredTimestamp(newDate);
		showDate(newDate);
	}
	
	private void showDate(final long newDate) {
		if (newDate > 0) {
			dateText.setText(dateFormat.format(newDate));
			timeText.setText(timeFormat.format(newDate));
			dateText.setVisibility(View.VISIBLE);
			timeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle bundle = getArguments();
		if (bundle != null) {
			entryId = bundle.getString("journal_entry_id_local");
			startDate = bundle.getLong("startDate");
		}
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<JournalItem> onCreateLoader(final int id, final Bundle args) {
		return (new AsyncTaskLoader<JournalItem>(getActivity())
		{
			
			@Override
			public JournalItem loadInBackground() {return loadEntry();}
			
			@Override
			public void onStartLoading() {
				super.onStartLoading();
				// An AsyncTaskLoader does not load on its own when started, so forceLoad makes
				// loadInBackground run. No result is cached, so every start reloads from storage.
				forceLoad();
			}
			
		});
	}
	
	@Override
	public boolean onTimeChosen(final int hour, final int minute, final int requestId) {
		// The choice is ignored while no item is loaded or the activity is unavailable. Example:
		// createdAt at 09:15 on some day and 18:40 chosen gives that day at 18:40, keeping
		// createdAt's seconds. With no positive createdAt, today's date is used.
		if ((entry != null) && (!isActivityUnavailable())) {
			final Calendar cal = Calendar.getInstance();
			if (entry.createdAt > 0) {cal.setTimeInMillis(entry.createdAt);}
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			saveDate(cal.getTimeInMillis());
		}
		return (true);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.guide_trip_journal_edit_note_only_activity, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(this);
		saveButton = view.findViewById(R.id.saveBtn);
		saveButton.setText(R.string.Add);
		saveButton.setOnClickListener(this);
		dateText = view.findViewById(R.id.dateTV);
		timeText = view.findViewById(R.id.timeTV);
		noteText = view.findViewById(R.id.noteET);
		KeyboardUtils.attachKeyboardBehavior(noteText);
		dateText.setOnClickListener(this);
		timeText.setOnClickListener(this);
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			dismiss();
			break;
		case R.id.saveBtn:
			// The text is copied into entry first. An empty note closes the dialog without
			// starting a save.
			entry.prefix = noteText.getText().toString();
			if (StringUtils.isEmpty(entry.prefix)) {
				dismiss();
				break;
			}
			// Saving runs off the main thread. A null result, which saveEntry returns after
			// logging any exception, leaves the dialog open with the typed text.
			new AsyncTask()
			{
				
				@Override
				protected Object doInBackground(final Object[] params) {return saveEntry();}
				
				@Override
				protected void onPostExecute(final Object result) {
					final JournalItem entry = (JournalItem) result;
					super.onPostExecute(entry);
					if (!isActivityUnavailable() && entry != null) {
						// A parent fragment listener comes before the activity. When neither
						// implements the interface, the dialog still closes after a successful
						// save.
						if (getParentFragment() instanceof OnEntrySavedListener) {
							((OnEntrySavedListener)getParentFragment()).onEntrySaved(entry.name, StringUtils.formatTimestamp(entry.createdAt), entry.isComplete());
						} else if (getActivity() instanceof OnEntrySavedListener) {
							((OnEntrySavedListener)getActivity()).onEntrySaved(entry.name, StringUtils.formatTimestamp(entry.createdAt), entry.isComplete());
						}
						dismiss();
					}
				}
				
				private JournalItem saveEntry() {
					try
					{
						// A missing location is filled from LocationProvider's last location
						// before the item is saved.
						if (!entry.hasLocation()) {
							entry.setLocation(LocationProvider.getInstance().getLastLocation());
						}
						entry.setStoredTimestamp(StringUtils.formatTimestamp(entry.createdAt));
						return JournalEntries.saveEntry(entry, (BaseMtripActivity) getActivity(), SharePostDao.getInstance(getContext()));
					}
					catch (final Exception ex) {
						AppUtils.logError(ex, false);
						return (null);
					}
				}
				
			}.execute();
			break;
		case R.id.dateTV:
			AppNavigator.showTimeDialog(getChildFragmentManager(), false, entry.createdAt > 0 ? entry.createdAt : -1);
			break;
		case R.id.timeTV:
			final Calendar cal = Calendar.getInstance();
			// The time picker opens at the item's hour and minute, or at the current time when
			// createdAt is not positive.
			if (entry.createdAt > 0) {cal.setTimeInMillis(entry.createdAt);}
			TimePickerDialogFragment.showTimePicker(getChildFragmentManager(), cal.get(Calendar.HOUR_OF_DAY),	cal.get(Calendar.MINUTE), -1);
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This destroys the loader started in onActivityCreated, then drops the views and the
		// item.
		getLoaderManager().destroyLoader(0);
		saveButton = null;
		noteText = null;
		entry = null;
		dateText = null;
		timeText = null;
		dateFormat = null;
		timeFormat = null;
	}
	
	private JournalItem loadEntry() {
		try
		{
			// A stored entry is returned unchanged. Otherwise a new JournalItem for the main journal
			// is stamped with startDate when positive, else with now. On failure, returns an empty
			// JournalItem rather than null, so the form is still filled.
			final JournalItem foundEntry = JournalEntries.findById(entryId, SharePostDao.getInstance(getContext()));
			if (foundEntry != null) {return (foundEntry);}
			final JournalItem newEntry = new JournalItem(2, JournalStore.loadMainJournal(true, SharePostDao.getInstance(getContext())).localId);
			if (startDate > 0) {
				newEntry.setStoredTimestamp(startDate);
			}
			else {newEntry.setStoredTimestamp(new Date().getTime());}
			return (newEntry);
		}
		catch (final Exception ex) {
			AppUtils.logError(ex, false);
			return (new JournalItem());
		}
	}
	
	/**
	 * The listener receives the saved item's name, its createdAt passed through
	 * StringUtils.formatTimestamp, and its isComplete flag, as note, createdAt and added.
	 */
	public interface OnEntrySavedListener
	{
		
		void onEntrySaved(final String note, final long createdAt, final boolean added);
		
	}
	
}
