/*
 * Shows an alert with a POI's rating and its vote count. show stores the POI id in the fragment
 * arguments, and onCreateDialog reads it back to look the POI up when the dialog is built.
 */
package com.velbevik.view.fragment.poi.rating;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;

/**
 * The rating of a POI and the number of votes it comes from.
 */
public final class RatingVotesDialog extends DialogFragment {

    public static void show(FragmentManager fm, int poiId) {
        RatingVotesDialog dialog = new RatingVotesDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("poiId", poiId);
        dialog.setArguments(arguments);
        dialog.show(fm, RatingVotesDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Poi poi = Poi.findById(getArguments().getInt("poiId"), SharePostDao.getInstance(getContext()));
        // When no POI matches the id, the message is left empty and the dialog still opens.
        String message = poi == null ? "" : getString(R.string.Rating_STRING_from_STRING_votes,
                String.valueOf(poi.rating), String.valueOf(poi.numberOfVotes));
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .create();
    }
}
