/*
 * Three-entry options list dialog. showOptions displays it under its class-name tag, and it
 * reports with request code 90.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.view.download.DownloadItem;
import com.velbevik.view.fragment.dialog.ListDialog;

import java.util.Arrays;
import java.util.List;

public class ItineraryOptionsDialogFragment extends ListDialog {
    public static void showOptions(FragmentManager manager) {
        dismissDialog(manager, ItineraryOptionsDialogFragment.class.toString());
        ItineraryOptionsDialogFragment dialog = new ItineraryOptionsDialogFragment();
        Bundle p = new Bundle();
        dialog.setArguments(p);
        dialog.show(manager, ItineraryOptionsDialogFragment.class.toString());
    }

    @Override
    public List<DownloadItem> getItems() {
        // Arrays.asList gives a fixed-size list, so entries cannot be added or removed. The ids
        // 12111111 to 12111113 tell the choices apart; 12111112 and 12111113 are also used by
        // PlaceListDialogFragment for other entries.
        List<DownloadItem> items = Arrays.asList(
                new DownloadItem("\u00ca", getString(R.string.Load_an_itinerary), 12111111),
                new DownloadItem("\u00c1", getString(R.string.Save_your_itinerary), 12111112),
                new DownloadItem("\u00c2", getString(R.string.Share_your_itinerary), 12111113));
        return items;
    }

    @Override
    public int getRequestCode() {
        return 90;
    }

}
