/*
 * Full-screen list dialog offering the kinds of error a user can report about a place. show
 * replaces any copy already shown under the same tag; getItems supplies eight rows and
 * createAdapter wraps them in ReportErrorAdapter. Each row carries a string resource id, and four
 * of these ids are the ones ReportSubmitTask compares reasonRes against.
 */
package com.velbevik.view.fragment.dialog2;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.download.DownloadItem;
import com.velbevik.view.fragment.dialog.ListDialog;

import java.util.Arrays;
import java.util.List;

public class ReportPoiErrorDialog extends ListDialog {

    public static void show(final FragmentManager fragmentManager) {
        dismissDialog(fragmentManager, ReportPoiErrorDialog.class.toString());
        final ReportPoiErrorDialog reportPoiErrorDialog = new ReportPoiErrorDialog();
        reportPoiErrorDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        // An empty arguments bundle is set, so getArguments is non-null for this dialog.
        reportPoiErrorDialog.setArguments(new Bundle());
        reportPoiErrorDialog.show(fragmentManager, ReportPoiErrorDialog.class.toString());
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // Stops before touching the list or tracking when the activity is unavailable.
        if (isActivityUnavailable()) {
            return;
        }
        if (this.listView != null) {
            this.listView.setSelector(R.drawable.guide_html_bkg_row_items_with_selection);
        }
        Analytics.trackScreen("ReportPoiError");
    }

    @Override
    public final List<DownloadItem> getItems() {
        // Each item is an icon string, its localized label and that label's resource id; the
        // Transport icon comes from a string resource rather than a literal.
        return Arrays.asList(new DownloadItem("\"", this.getString(R.string.Description), R.string.Description),
                new DownloadItem("M", this.getString(R.string.Location_on_Map), R.string.Location_on_Map),
                new DownloadItem("\u00d2", this.getString(R.string.Address___Contact), R.string.Address___Contact),
                new DownloadItem("&", this.getString(R.string.Opening_Hours), R.string.Opening_Hours),
                new DownloadItem("j", this.getString(R.string.Prices), R.string.Prices),
                new DownloadItem(this.getString(R.string.transport_icon), this.getString(R.string.Transport), R.string.Transport),
                new DownloadItem("\u00cb", this.getString(R.string.Closed), R.string.Closed),
                new DownloadItem("I", this.getString(R.string.Others), R.string.Others));
    }

    @Override
    public final ArrayAdapter createAdapter(final List list) {
        return new ReportErrorAdapter(this, list, this.getContext());
    }

    @Override
    public final int getRequestCode() {
        return 84;
    }
}
