/*
 * Adapts the picture viewer to journal entries. Each picture id is an entry's file name, and every
 * lookup, location update and deletion goes to JournalEntries through the SharePostDao instance
 * for the current context. getCursor builds the browsing cursor from the id array in the arguments
 * and records where browsing starts. deletePicture later shrinks that same array, so a cursor
 * built afterwards leaves the removed entry out. showComment fills the caption from the entry's
 * prefix and time and, when asked, reports the entry upward through onEntrySaved, which only
 * relays to the parent fragment or else the activity.
 */
package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.View;
import android.widget.TextView;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.Poi;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.task.PhotoTask;
import com.velbevik.tools.StringUtils;
import com.velbevik.mode.MapMode;
import com.velbevik.view.fragment.picture.PictureViewerFragment;

import java.util.ArrayList;
import java.util.List;

public final class JournalBrowserFragment
        extends PictureViewerFragment
        implements GestureDetector.OnGestureListener, JournalNoteEditDialogFragment.OnEntrySavedListener {

    @Override
    public DatabaseMaintenance findItem(String id) {
        // Same lookup as loadItem below; both treat the id as an entry file name.
        return JournalEntries.loadPictureByFileName(id, SharePostDao.getInstance(getContext()));
    }

    @Override
    public void setItemAt(int index, DatabaseMaintenance pictureData) {
        // Hands the entry's POI id and the viewer index to the map screen in LOCATE_POI mode; the
        // picture's own coordinates are not passed.
        AppNavigator.showMapFragment(getActivity(), pictureData.poiId, -1, MapMode.LOCATE_POI, true, index);
    }

    @Override
    public boolean hasPicture(String id) {
        // True when an entry with this file name exists; nothing else about the entry is checked.
        return JournalEntries.findByFileName(id, SharePostDao.getInstance(getContext())) != null;
    }

    @Override
    public String getPictureCaption(String id, final Context context) {
        // This caption is the stored path for the id; showComment is what fills the text caption
        // from the entry.
        return StoragePaths.getInstance(context).getPath(id);
    }

    @Override
    public Cursor getCursor() {
        final Bundle args = getArguments();
        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        // A missing or empty id array makes the method return null, leaving nothing to browse.
        final String[] ids = args.getStringArray("KY_JEIDLOCAL");
        if (ids != null && ids.length > 0) {
            final Cursor cursor = JournalEntries.queryImageFileNames(ids, SharePostDao.getInstance(getContext()));

            String currentId = args.getString("KY_JEIDLOCAL1");
            if (!StringUtils.isEmpty(currentId)) {
                // Finds the row whose first column matches the start id, ignoring case, and keeps
                // its index; e.g. rows a, b, c with start id "B" give selectedPosition 1. With no
                // match selectedPosition keeps its previous value, and the cursor is left on the
                // matched or the last row.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (currentId.equalsIgnoreCase(cursor.getString(0))) {
                        this.selectedPosition = i;
                        break;
                    }
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    public void saveLocation(final double latitude, final double longitude, final String entryId) {
        JournalEntries.updateLocation(entryId, latitude, longitude, SharePostDao.getInstance(getContext()));
    }

    @Override
    public void sendIntent(final Intent intent) {
        // The picked content Uri and the POI id from the arguments (the same key getMapPosition
        // reads) go to a background PhotoTask; the first constructor value is passed unchanged.
        new PhotoTask(
                83,
                this, getContext())
                .execute(intent.getData(),
                        getArguments().getInt("id_poi_key_of_br"));
    }

    @Override
    public DatabaseMaintenance loadItem(String id) {
        return JournalEntries.loadPictureByFileName(id, SharePostDao.getInstance(getContext()));
    }

    @Override
    public void updateItem(DatabaseMaintenance item) {
        // A null item is ignored; otherwise only latitude and longitude are written, keyed by the
        // item's file name.
        if (item == null) {
            return;
        }
        JournalEntries.updateLocation(item.fileName, item.latitude, item.longitude, SharePostDao.getInstance(getContext()));
    }

    @Override
    public boolean deletePicture(String entryId) {
        final String timestampId = JournalEntries.deleteEntry(entryId, SharePostDao.getInstance(getContext()));
        // deleteEntry's result names the id to drop from the browse list; an empty result leaves
        // the arguments untouched.
        if (!StringUtils.isEmpty(timestampId)) {
            final List<String> ids = new ArrayList<String>();
            final Bundle args = getArguments();
            for (final String id : args.getStringArray("KY_JEIDLOCAL")) {
                // Every copy of the deleted id is dropped, ignoring case; e.g. {a, b, A} without
                // "a" leaves {b}.
                if (!timestampId.equalsIgnoreCase(id)) {
                    ids.add(id);
                }
            }
            if (ids.isEmpty()) {
                // Removing the key once the list is empty makes getCursor return null on its next
                // call.
                args.remove("KY_JEIDLOCAL");
            } else {
                args.putStringArray("KY_JEIDLOCAL", ids.toArray(new String[0]));
            }
        }
        // Reports success whatever deleteEntry returned.
        return true;
    }

    @Override
    public org.mapsforge.core.GeoPoint getMapPosition() {
        // The map position comes from the POI in the arguments, not from any entry.
        return Poi.loadLocation(getArguments().getInt(
                "id_poi_key_of_br"),
                SharePostDao.getInstance(getContext()));
    }

    @Override
    public void showComment(String entryId, TextView captionView, boolean loadPosition) {
        final JournalItem data = JournalEntries.findByFileName(entryId, SharePostDao.getInstance(getContext()));
        String title = null;
        String subtile = null;
        if (data != null) {
            captionView.setVisibility(View.VISIBLE);
            title = StringUtils.normalize(data.prefix);
            // The subtitle is only built for a positive time: the local time formatted with year,
            // date and time, abbreviated.
            if (data.time > 0) {
                subtile = DateUtils.formatDateTime(this.getContext(),
                        StringUtils.toLocalTime(data.time, true), DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_ABBREV_ALL);
            }
        }
        // Both parts give "title", a blank line, then the subtitle; one part is shown alone;
        // neither hides the view. E.g. an entry with a prefix and time 0 shows just the prefix,
        // and an unknown id hides the caption.
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(subtile)) {
            if (!StringUtils.isEmpty(title)) {
                captionView.setText(StringUtils.normalize(title));
            } else if (!StringUtils.isEmpty(subtile)) {
                captionView.setText(StringUtils.normalize(subtile));
            } else {
                captionView.setVisibility(View.GONE);
            }
        } else {
            captionView.setText(String.format("%s\n\n%s", title, subtile));
        }

        if (loadPosition && data != null) {
            // Passes the entry's uid and local time up so the host can move to this entry's date;
            // false keeps the host from showing a toast.
            this.onEntrySaved(data.uid, StringUtils.toLocalTime(data.time, true), false);
        }
    }

    @Override
    public void onEntrySaved(final String id, final long entryDate, final boolean showToast) {
        // The parent fragment takes precedence over the activity; if neither is a listener the
        // event is dropped.
        if (this.getParentFragment() instanceof JournalNoteEditDialogFragment.OnEntrySavedListener) {
            ((JournalNoteEditDialogFragment.OnEntrySavedListener)
                    this.getParentFragment()).onEntrySaved(id, entryDate, showToast);
        } else if (this.getActivity() instanceof JournalNoteEditDialogFragment.OnEntrySavedListener) {
            ((JournalNoteEditDialogFragment.OnEntrySavedListener)
                    getActivity()).onEntrySaved(id, entryDate, showToast);
        }
    }
}
