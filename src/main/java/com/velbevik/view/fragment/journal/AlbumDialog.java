/*
 * Shows a full-screen, untitled dialog that hosts a JournalBrowserFragment and passes that
 * fragment's callbacks up the hierarchy. showAlbum first clears any album already shown under the
 * same tag. It then packs the start index, the id array and the journal local id into arguments,
 * and onViewCreated gives those same arguments to the browser. Entry-saved and picture-changed
 * events go to the parent fragment when it implements the matching listener, otherwise to the
 * activity, and are dropped if neither does.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.picture.PictureViewerFragment;

/**
 * The <code>AlbumDialog</code> displays the journal album view
 */
public class AlbumDialog extends BaseDialogFragment implements PictureViewerFragment.PictureChangeListener, JournalNoteEditDialogFragment.OnEntrySavedListener {

    /**
     * Shows the album dialog
     * @param manager the fragment manager
     */
    public static void showAlbum(final FragmentManager manager, final int currentIndex, final String[] ids, final String journalLocalId) {
        // Clears any album dialog shown under the same tag before a new one is created and shown
        // with that tag.
        dismissDialog(manager, AlbumDialog.class.toString());

        final AlbumDialog dialog = new AlbumDialog();
        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);

        final Bundle args = new Bundle();
        // These keys reach JournalBrowserFragment unchanged, since onViewCreated passes this whole
        // bundle on as the browser's arguments.
        args.putInt("current_selection", currentIndex);
        args.putString("KY_JEIDLOCAL1", journalLocalId);
        args.putStringArray("KY_JEIDLOCAL", ids);

        dialog.setArguments(args);
        dialog.show(manager, AlbumDialog.class.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_journal_album_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager restores the browser itself, so adding one here
        // would put a second copy in the container.
        if (savedInstanceState != null) {
            return;
        }

        final FragmentTransaction fm = getChildFragmentManager().beginTransaction();

        final JournalBrowserFragment browser = new JournalBrowserFragment();
        browser.setArguments(getArguments());
        fm.add(R.id.fragment_container_album, browser);

        fm.commit();
    }

    @Override
    public final void onEntrySaved(final String entryLocalId, final long entryDate, final boolean clearCache) {
        if (getParentFragment() instanceof JournalNoteEditDialogFragment.OnEntrySavedListener) {
            ((JournalNoteEditDialogFragment.OnEntrySavedListener) getParentFragment()).onEntrySaved(entryLocalId, entryDate, clearCache);
        } else if (getActivity() instanceof JournalNoteEditDialogFragment.OnEntrySavedListener) {
            ((JournalNoteEditDialogFragment.OnEntrySavedListener) getActivity()).onEntrySaved(entryLocalId, entryDate, clearCache);
        }
    }

    @Override
    public final void onPictureChanged() {
        // Sync is requested before the event is forwarded, so it runs even when neither the parent
        // fragment nor the activity listens.
        SyncScheduler.startSyncIfEnabled(getContext());
        if (getParentFragment() instanceof PictureViewerFragment.PictureChangeListener) {
            ((PictureViewerFragment.PictureChangeListener) getParentFragment()).onPictureChanged();
        } else if (getActivity() instanceof PictureViewerFragment.PictureChangeListener) {
            ((PictureViewerFragment.PictureChangeListener) getActivity()).onPictureChanged();
        }
    }
}
