/*
 * Place picker built on CityAreaDialogFragment. It keeps that dialog's layout and setup, but lists
 * accommodation subjects followed by a private-place entry and a favorites entry. The request code
 * comes from showPlaceList, and getRequestCode returns it.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SubjectItem;
import com.velbevik.view.download.DownloadItem;
import com.velbevik.view.navigation.TextDisplayHolder;

import java.util.ArrayList;
import java.util.List;

public class PlaceListDialogFragment extends CityAreaDialogFragment implements TextDisplayHolder.NameEditCallback {

    public static void showPlaceList(FragmentManager manager, int requestCode) {
        dismissDialog(manager, PlaceListDialogFragment.class.toString());
        PlaceListDialogFragment dialog = new PlaceListDialogFragment();
        Bundle p = new Bundle();
        // Stored for getRequestCode; a value of -1 falls back to the parent's 1041.
        p.putInt("type", requestCode);
        dialog.setArguments(p);
        dialog.show(manager, PlaceListDialogFragment.class.toString());
    }

    /**
     * Replaces the parent's loader restart, so a name edit reloads nothing here.
     */
    @Override
    public void onNameEdited() {
        // nothing
    }

    /**
     * For example, showPlaceList(fm, 7) gives 7 and showPlaceList(fm, -1) gives 1041. Without a
     * type key, Bundle.getInt yields 0, which is returned as is.
     */
    @Override
    public int getRequestCode() {

        Bundle extra = getArguments();
        if (extra != null) {
            int type = extra.getInt("type");
            if (type != -1) {
                return type;
            }
        }
        return super.getRequestCode();
    }

    @Override
    public List<DownloadItem> getItems() {
        List<DownloadItem> items = new ArrayList<>();
        boolean hasFavorites = false;
        // Unlike the parent, this method catches no exception, so a DAO failure propagates to the
        // caller.
        for (SubjectItem accommodation : SubjectItem.listAccommodationSubjects(SharePostDao.getInstance(getContext()))) {
            items.add(new DownloadItem(true, accommodation, true));
            hasFavorites = accommodation.hasFavorite;
        }
        items.add(new DownloadItem("=", getString(R.string.Private_Place), 12111112));
        hasFavorites = hasFavorites || Poi.hasFavoritePoi(SharePostDao.getInstance(getContext()));
        // With no accommodation subjects, the favorites flag comes only from Poi.hasFavoritePoi.
        items.add(new DownloadItem("9", getString(R.string.Favorites), 12111113, hasFavorites));
        return items;
    }

}
