/*
 * Hosts PictureFullScreenFragment inside a full-screen dialog with no title. show() replaces any
 * dialog already shown under the class-name tag and packs the document string and front flag into
 * arguments. On first creation only, onViewCreated hands those same arguments to a new child
 * picture fragment.
 */
package com.velbevik.view.fragment.document.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * a class for displaying the dialog in full-screen mode
 */
public class AlbumDialog extends BaseDialogFragment
{

    public static void show(final FragmentManager fragmentMgr, String data, boolean isFront)
    {
        //dismiss an old instance if it is already present
        dismissDialog(fragmentMgr,AlbumDialog.class.toString());

        AlbumDialog dialog = new AlbumDialog();
        // The full-screen theme is set before show(), because setStyle only takes effect when the
        // dialog is created.
        dialog.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle arguments = new Bundle();
        // PictureFullScreenFragment.onCreate reads these two keys back, so a rename must be made
        // on both sides.
        arguments.putString("blobData", data);
        arguments.putBoolean("isFront", isFront);

        dialog.setArguments(arguments);
        //display the dialog
        dialog.show(fragmentMgr, AlbumDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.trip_journal_album_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager restores the picture fragment itself.
        if (savedInstanceState != null)
        {
            return;
        }
        final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        final PictureFullScreenFragment fragment = new PictureFullScreenFragment();
        // The child gets this dialog's Bundle unchanged, so it sees the blobData and isFront
        // values set in show().
        fragment.setArguments(getArguments());
        fragmentTransaction.add(R.id.fragment_container_album, fragment);
        fragmentTransaction.commit();
    }
}
