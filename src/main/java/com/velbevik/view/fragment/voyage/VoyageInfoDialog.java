package com.velbevik.view.fragment.voyage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.guides.R;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The rest of the main voyage's menu (the items from the "More" slot on): a tap opens the item
 * as the voyage screen's menu does.
 */
public class VoyageInfoDialog extends DialogFragment {

    /** identifier names the voyage shown; the main voyage's menu is listed. */
    public static void show(FragmentManager fragmentManager, int startIndex, String identifier, boolean isTourLeader) {
        VoyageInfoDialog dialog = new VoyageInfoDialog();
        Bundle args = new Bundle();
        args.putInt("startIndex", startIndex);
        args.putString("identifier", identifier);
        args.putBoolean("isTourLeader", isTourLeader);
        dialog.setArguments(args);
        dialog.show(fragmentManager, VoyageInfoDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<DeepLink> items = loadItems(getArguments().getInt("startIndex"));
        String language = AppPreferences.getInstance(getContext()).locale.getLanguage();
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).getTranslation(language);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.More)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        items.get(which).open((BaseMtripActivity) getActivity(), getArguments().getBoolean("isTourLeader"));
                    }
                })
                .create();
    }

    private List<DeepLink> loadItems(int startIndex) {
        Cursor cursor = null;
        try {
            SharePostDao dao = SharePostDao.getInstance(getContext());
            cursor = TripQueries.loadGroupedDestinations(dao);
            if (cursor != null && cursor.moveToFirst()) {
                ItineraryDay voyage = VoyageQueries.readVoyageInfo(dao.context, cursor);
                if (startIndex >= 0 && startIndex < voyage.items.size()) {
                    return new ArrayList<>(voyage.items.subList(startIndex, voyage.items.size()));
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return new ArrayList<>();
    }
}
