/*
 * Edits a picture caption in a dialog. show() closes any open instance with the same tag and
 * passes the file name and journal flag as arguments. onViewCreated loads the picture's record in
 * the background and prefills the text. Saving uses the record's time, or the current time, writes
 * journal text off the UI thread and tells the listener at once.
 */
package com.velbevik.view.fragment.picture;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.JournalEntries;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Edits the caption of a picture. For a journal picture the entry's text is stored here; the new
 * caption then goes to the parent fragment, else the activity, as a CaptionSavedListener.
 */
public class CaptionEditDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String KEY_FILE_NAME = "file_name_key";
    private static final String KEY_JOURNAL = "is_journal";

    private EditText captionText;
    /**
     * The loaded record, null until the background load ends or when no picture matches.
     */
    private DatabaseMaintenance entry;

    public static void show(final FragmentManager manager, final String fileName, final boolean journalMode) {
        // Using the class name as tag keeps at most one caption dialog open.
        dismissDialog(manager, CaptionEditDialog.class.toString());
        final CaptionEditDialog dialog = new CaptionEditDialog();
        final Bundle args = new Bundle(2);
        args.putString(KEY_FILE_NAME, fileName);
        args.putBoolean(KEY_JOURNAL, journalMode);
        dialog.setArguments(args);
        dialog.show(manager, CaptionEditDialog.class.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.caption_edit_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        captionText = view.findViewById(R.id.captionET);
        view.findViewById(R.id.saveBtn).setOnClickListener(this);
        view.findViewById(R.id.backBtn).setOnClickListener(this);
        new AsyncTask<Void, Void, DatabaseMaintenance>() {
            @Override
            protected DatabaseMaintenance doInBackground(final Void... params) {
                return JournalEntries.loadPictureByFileName(getArguments().getString(KEY_FILE_NAME), SharePostDao.getInstance(getContext()));
            }

            @Override
            protected void onPostExecute(final DatabaseMaintenance result) {
                // The load can end after the dialog is closed, when captionText is already null,
                // so the result is dropped.
                if (isActivityUnavailable() || captionText == null) {
                    return;
                }
                entry = result;
                // With no stored text the field keeps what the layout gives it.
                if (result != null && !StringUtils.isEmpty(result.text)) {
                    captionText.setText(result.text);
                }
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionText = null;
    }

    @Override
    public void onClick(final View view) {
        // Any other tap, such as back, closes without saving.
        if (view.getId() != R.id.saveBtn) {
            dismiss();
            return;
        }
        final String fileName = getArguments().getString(KEY_FILE_NAME);
        final String caption = captionText.getText().toString();
        final DatabaseMaintenance saved = entry;
        // Example: a save before the load ends, or a record with time 0, uses the current time.
        final long time = saved != null && saved.time > 0 ? saved.time : System.currentTimeMillis();
        // The write only happens in journal mode once the record is loaded; it runs in the
        // background and a failure is only logged.
        if (getArguments().getBoolean(KEY_JOURNAL) && saved != null) {
            final SharePostDao db = SharePostDao.getInstance(getContext());
            AsyncTask.execute(() -> {
                try {
                    JournalEntries.updateEntryText(saved.localId, caption, StringUtils.toLocalTime(time, false), db);
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                }
            });
        }
        // The listener is told without waiting for the write; the parent fragment is asked before
        // the activity, and only one is told.
        if (getParentFragment() instanceof CaptionSavedListener) {
            ((CaptionSavedListener) getParentFragment()).onCaptionSaved(fileName, caption, time);
        } else if (getActivity() instanceof CaptionSavedListener) {
            ((CaptionSavedListener) getActivity()).onCaptionSaved(fileName, caption, time);
        }
        dismiss();
    }

    /**
     * Told the new caption of a picture and the time of its entry.
     */
    public interface CaptionSavedListener {
        void onCaptionSaved(String fileName, String caption, long time);
    }
}
