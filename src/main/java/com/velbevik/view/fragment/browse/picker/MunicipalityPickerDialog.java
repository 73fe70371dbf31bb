/*
 * Builds a single-choice list. Its first row stands for no filter, and its other rows are the
 * municipality column of the query, in cursor order. The current choice is read from a parent
 * fragment that implements Listener. A tap reports the chosen string back to that parent and
 * closes the dialog. A failing query is logged and leaves only the first row.
 */
package com.velbevik.view.fragment.browse.picker;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * Lists the municipalities of the subject's POIs; "All cities" clears the filter. The choice goes
 * to the parent fragment.
 */
public final class MunicipalityPickerDialog extends DialogFragment {

    /**
     * The screen filtered by municipality.
     */
    public interface Listener {

        void onMunicipalityChanged(String municipality);

        String getMunicipality();
    }

    public static void show(FragmentManager fm, int subjectId) {
        MunicipalityPickerDialog dialog = new MunicipalityPickerDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("subjectId", subjectId);
        dialog.setArguments(arguments);
        dialog.show(fm, MunicipalityPickerDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> municipalities = new ArrayList<>();
        // Index 0 holds the empty string, which is the value reported for All cities. The list and
        // the labels array share indexes, so tapping label i reports municipalities.get(i).
        municipalities.add("");
        Cursor cursor = null;
        try {
            cursor = Poi.queryMunicipalities(SharePostDao.getInstance(getContext()), getArguments().getInt("subjectId"));
            while (cursor != null && cursor.moveToNext()) {
                // Rows read before an exception stay in the list, because the catch only logs.
                municipalities.add(cursor.getString(cursor.getColumnIndex("ZA_ZMUNICIPALITY")));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        String[] labels = new String[municipalities.size()];
        labels[0] = getString(R.string.All_cities);
        for (int i = 1; i < labels.length; i++) {
            labels[i] = municipalities.get(i);
        }
        Listener listener = getParentFragment() instanceof Listener ? (Listener) getParentFragment() : null;
        // indexOf gives -1 for a municipality that is not listed, and Math.max turns that into 0,
        // which marks All cities. An empty current value also matches index 0.
        int checked = listener == null ? 0 : Math.max(0, municipalities.indexOf(listener.getMunicipality()));
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // The parent is looked up again at tap time; without a Listener parent, the
                    // tap only dismisses.
                    if (getParentFragment() instanceof Listener) {
                        ((Listener) getParentFragment()).onMunicipalityChanged(municipalities.get(which));
                    }
                    dismiss();
                })
                .create();
    }
}
