/*
 * List dialog whose entries come from SubjectItem.buildMenuItems, with a TextDisplayHolder built
 * over the filter row of its layout. onCreateDialog inflates the layout, creates the holder and
 * routes list item clicks to this fragment. Activity results are then forwarded to the holder with
 * a NameEditCallback taken from the parent fragment, the activity or this dialog.
 * PlaceListDialogFragment reuses this dialog and layout, changing only the items, the request code
 * and the reaction to a name edit.
 */
package com.velbevik.view.trip.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.SubjectItem;
import com.velbevik.view.download.DownloadItem;
import com.velbevik.view.fragment.dialog.ListDialog;
import com.velbevik.view.navigation.TextDisplayHolder;

import java.util.List;

public class CityAreaDialogFragment extends ListDialog implements TextDisplayHolder.NameEditCallback {

    /**
     * The class-name tag is used both for dismissDialog and for show, so an earlier copy of this
     * dialog is found and closed. The empty bundle makes getArguments non-null.
     */
    public static void showCityArea(FragmentManager manager) {
        dismissDialog(manager, CityAreaDialogFragment.class.toString());
        CityAreaDialogFragment dialog = new CityAreaDialogFragment();
        Bundle p = new Bundle();
        dialog.setArguments(p);
        dialog.show(manager, CityAreaDialogFragment.class.toString());
    }

    /**
     * Created in onCreateDialog, so it is null until the dialog is built; onActivityResult returns
     * early in that case.
     */
    private TextDisplayHolder itemPicker;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (itemPicker == null) {
            return;
        }

        // The first NameEditCallback found is used: the parent fragment, then the host activity,
        // then this dialog itself.
        if (getParentFragment() instanceof TextDisplayHolder.NameEditCallback) {
            itemPicker.onActivityResult(requestCode, resultCode, data, (TextDisplayHolder.NameEditCallback) getParentFragment());
        } else if (getActivity() instanceof TextDisplayHolder.NameEditCallback) {
            itemPicker.onActivityResult(requestCode, resultCode, data, (TextDisplayHolder.NameEditCallback) getActivity());
        } else {
            itemPicker.onActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        // Inflating through the builder's context applies the MtripAlertDialogStyle theme to the
        // layout.
        LayoutInflater inflater = (LayoutInflater) alertBuilder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listViewLayout = inflater.inflate(getLayoutId(), null);

        itemPicker = new TextDisplayHolder(listViewLayout.findViewById(R.id.filterBtnLL), SharePostDao.getInstance(getContext()), isNameRequired(), this);
        // listView is the field inherited from ListDialog, and this fragment handles its item
        // clicks.
        listView = (ListView) listViewLayout.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        AlertDialog dialog = alertBuilder
                .setView(listViewLayout)
                .create();
        // Button styling waits until the dialog is shown, because an AlertDialog has no buttons
        // before then.
        dialog.setOnShowListener(new CityAreaShowListener(this, dialog));
        return dialog;
    }

    @Override
    public List<DownloadItem> getItems() {

        // Any exception while building the items returns null instead of throwing.
        SharePostDao dao = null;
        try {
            dao = SharePostDao.getInstance(getContext());
            return SubjectItem.buildMenuItems(dao);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onNameEdited() {
        // Restarts loader 0 with this fragment as its callbacks, so its data is fetched again
        // after a name edit.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.list_view_v3_city_area;
    }

    /**
     * Both flags are final, so subclasses keep a name that is neither editable nor required;
     * isNameRequired is passed to the holder in onCreateDialog.
     */
    @Override
    public final boolean isNameEditable() {
        return false;
    }

    @Override
    public final boolean isNameRequired() {
        return false;
    }

    @Override
    public int getRequestCode() {
        // 1041 is also the fallback that PlaceListDialogFragment returns.
        return 1041;
    }
}
