/*
 * Lets the user write or edit a text-only journal note and set its date and time. onCreateContent
 * loads an existing entry when the "facebook-session" extra is positive, otherwise creates a
 * JournalEntry(2), then fills the note field and shows the date. applyTime is the one path that
 * both writes a time into the entry and refreshes the four date views. The date and time pickers
 * report back through onDateChosen and onTimeChosen, a result with request code 923 can set the
 * location, and saveNote either stores the entry and returns its id and date or cancels on an
 * empty note.
 */
package com.velbevik.view.journal;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.JournalEntry;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.dialog.DateRangeFragment;
import com.velbevik.view.fragment.dialog.TimePickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GuideTripJournalEditNoteOnlyActivity extends BaseMtripActivity implements DateRangeFragment.DateRangeListener, TimePickerDialogFragment.TimeSetCallback {

	/**
	 * Package-private so the static helpers below can read and change it; set once in
	 * onCreateContent and never null afterwards.
	 */
	JournalEntry entry;

	private TextView hourView;
	private TextView datePeriodView;
	private TextView dayView;
	private TextView dayNameView;

	/**
	 * Built in onCreateContent with JournalArgs.LOCALE; showDate needs them, so no date may be
	 * shown before they exist.
	 */
	private SimpleDateFormat dayNameFormat;
	private SimpleDateFormat dayFormat;
	private SimpleDateFormat hourFormat;
	private SimpleDateFormat periodFormat;
	
	@Override
	public void onDateChosen(long dateTime, boolean hasChanged) {
		applyTime(dateTime);
	}
	
	/**
	 * Writes the entry before the views, so the displayed date always matches what saveNote
	 * stores.
	 */
	private void applyTime(long dateTime) {
		entry.setDate(dateTime);
		showDate(new Date(dateTime));
	}
	
	/**
	 * A null date leaves the four views as they were.
	 */
	private void showDate(Date d) {
		if (d != null) {
			dayView.setText(dayFormat.format(d));
			dayNameView.setText(dayNameFormat.format(d));
			hourView.setText(hourFormat.format(d));
			datePeriodView.setText(periodFormat.format(d));
		}
	}

	@Override
	public boolean onTimeChosen(int hour, int minutes, int actionType) {
		// Ignored once the activity is finishing or has no entry; true is still returned.
		if (entry != null && !isFinishing()) {

			// Starts from the entry date so only hour and minute change: an entry at 08:15:42 with
			// 14:05 picked becomes 14:05:42; with no date the current time is the base.
			Calendar cal = Calendar.getInstance();
			Date d = entry.getDate();
			if (d != null) {
				cal.setTime(d);
			}

			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minutes);
			long time = cal.getTimeInMillis();
			applyTime(time);
		}
		return true;
	}
	
	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		super.onCreateContent(savedInstanceState);
		setContentView(R.layout.guide_trip_journal_edit_note_only_activity);

		View cancelBtn = findViewById(R.id.backBtn);
		cancelBtn.setOnClickListener(new BackClickListener(this));

		dayFormat = new SimpleDateFormat("dd", JournalArgs.LOCALE);
        dayNameFormat = new SimpleDateFormat("EEE", JournalArgs.LOCALE);
        
        // 12-hour time without the marker, which periodFormat shows separately: 14:05 shows as
        // 2:05 in hourView and the AM/PM marker in datePeriodView.
        hourFormat = new SimpleDateFormat("h':'mm", JournalArgs.LOCALE);
        periodFormat = new SimpleDateFormat("a", JournalArgs.LOCALE);
        
        int sessionId = getIntent().getIntExtra("facebook-session", -1);
        
        TextView confirmBtn = (TextView) findViewById(R.id.saveBtn);
        // On a fresh instance entry is null here; if findEntry returns null the button still reads
        // Save while a new entry is created below.
        if (entry == null && sessionId > 0) {
        	entry = getDao().findEntry(sessionId);
        	confirmBtn.setText(R.string.Save);
        } else {
        	confirmBtn.setText(R.string.Add);
        }
        
        if (entry == null) {
        	entry = new JournalEntry(2);
        }
        
        // The views must be found before the showDate or applyTime calls below, which write into
        // them.
        dayView = (TextView) findViewById(R.id.dayTV);
        dayNameView = (TextView) findViewById(R.id.dayNameTV);
        hourView = (TextView) findViewById(R.id.hourTV);
        datePeriodView = (TextView) findViewById(R.id.datePeriodTV);
        
        EditTextMtrip text = (EditTextMtrip) findViewById(R.id.noteET);

		KeyboardUtils.attachKeyboardBehavior(text);
        
        if (entry.note != null) {
        	text.setText(entry.note);
        }
        
        text.setTypeface(FontUtils.getIconTypeface(getApplicationContext()));
        
        Date d = entry.getDate();
        
        // With no entry date, the KY_d value or the current time is stored in the entry and
        // displayed.
        if (d != null) {
	        showDate(d);
        } else {
        	// -1 marks a missing KY_d extra, so a value of exactly -1 also falls back to the
        	// current time.
        	long initDate = getIntent().getLongExtra("KY_d", -1L);
        	if (initDate != -1L) {
        		applyTime(initDate);
        	} else {
        		applyTime(System.currentTimeMillis());
        	}
        }

		findViewById(R.id.changeDateLL).setOnClickListener(new ChangeDateClickListener(this));
		findViewById(R.id.changeTimeLL).setOnClickListener(new ChangeTimeClickListener(this));

		confirmBtn.setOnClickListener(new SaveClickListener(this, text));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request 923 with data is used; missing keys in the bundle
		// read as 0.0 through Bundle.getDouble.
		if (resultCode == RESULT_OK && requestCode == 923 && data != null) {
			Bundle bundle = data.getBundleExtra("LOCATION_BUNDLE_KEY");
			if (bundle != null) {
				entry.setLatitude(bundle
						.getDouble("center_latitude_key"));
				entry.setLongitude(bundle
						.getDouble("center_longitude_key"));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCancel() {
		// Ends with no data; saveNote also lands here for an empty note.
		setResult(RESULT_CANCELED);
		finish();
	}

	static void openDatePicker(GuideTripJournalEditNoteOnlyActivity activity) {
		Date d = activity.entry.getDate();
		// -1 is passed when the entry has no date.
		AppNavigator.showTimeDialog(activity.getSupportFragmentManager(), false, d != null ? d.getTime() : -1L);
	}

	static void openTimePicker(GuideTripJournalEditNoteOnlyActivity activity) {
		Date d = activity.entry.getDate();
		Calendar cal = Calendar.getInstance();
		if (d != null) {
			cal.setTime(d);
		}
		// The picker opens at the entry's hour and minute, or at the current time when the entry
		// has no date, with action type -1.
		TimePickerDialogFragment.showTimePicker(activity.getSupportFragmentManager(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), -1);
	}

	// An empty note is not saved; the screen is closed as cancelled
	static void saveNote(GuideTripJournalEditNoteOnlyActivity activity, EditTextMtrip text) {
		// The text is copied into the entry before the emptiness check, so even a cancelled save
		// leaves the typed text on the entry.
		activity.entry.note = text.getText().toString();
		if (StringUtils.isEmpty(activity.entry.note)) {
			activity.onCancel();
			return;
		}
		// An existing location, for example one set through request 923, is kept; otherwise the
		// last known fix is used when there is one.
		if (!activity.entry.hasLocation()) {
			Location location = LocationProvider.getInstance().getLastLocation();
			if (location != null) {
				activity.entry.setLatitude(location.getLatitude());
				activity.entry.setLongitude(location.getLongitude());
			}
		}
		activity.getDao().saveEntry(activity.entry, activity, SharePostDao.getInstance(activity.getApplicationContext()));
		// The caller receives the entry's date and id; unlike the screen with a photo, no
		// new-entry flag is sent.
		Intent data = new Intent();
		data.putExtra("date", activity.entry.getDateTime());
		data.putExtra("KY_ID_JOURNAL", activity.entry.id);
		activity.setResult(RESULT_OK, data);
		activity.finish();
	}
}
