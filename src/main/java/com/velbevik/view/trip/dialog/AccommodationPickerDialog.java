package com.velbevik.view.trip.dialog;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.AdapterDialog;

/**
 * Asks where the accommodation used as starting point comes from: a private place typed by the
 * user or the accommodations of the guide. The pick goes to onItemPicked with the request code.
 */
public class AccommodationPickerDialog extends AdapterDialog<ArrayAdapter<String>> {

    static final int PRIVATE_PLACE = 12111112;
    static final int BROWSE_ACCOMMODATIONS = 12111113;
    private static final String KEY_REQUEST_CODE = "KEY_PICKER_REQUEST_CODE";

    public static void show(FragmentManager fm, int requestCode) {
        dismissDialog(fm, AccommodationPickerDialog.class.toString());
        AccommodationPickerDialog dialog = new AccommodationPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        dialog.show(fm, AccommodationPickerDialog.class.toString());
    }

    @Override
    protected ArrayAdapter<String> createAdapter() {
        final int[] ids = {PRIVATE_PLACE, BROWSE_ACCOMMODATIONS};
        return new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.Private_Place), getString(R.string.Accommodation)}) {
            @Override
            public long getItemId(int position) {
                return ids[position];
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }
        };
    }

    @Override
    protected int getRequestCode() {
        return getArguments().getInt(KEY_REQUEST_CODE);
    }
}
