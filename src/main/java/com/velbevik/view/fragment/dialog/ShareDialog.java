/*
 * Lists share actions in a centered recycler dialog: one row to share the current location, plus a
 * row to share the itinerary page when the main voyage has a public URL. Each row's view holder
 * handles its tap by sharing the last known location or by starting ItineraryShareTask. When no
 * last location exists, shareLocation starts a location request under code 4930, and
 * onLocationResult shares the location once a result arrives with that code.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.MapDao;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.share.ItineraryShareTask;
import com.velbevik.share.ShareUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.RecyclerDialogFragment;
import com.velbevik.view.web.HtmlUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends RecyclerDialogFragment<ShareDialog.ShareItem> {

    public ShareDialog() {
    }

    /**
     * mailOnly is kept in the arguments of the dialog.
     */
    public static void showDialog(FragmentManager fm, boolean mailOnly) {
        // Any dialog already shown under this class's tag is closed first, so only one share
        // dialog is visible at a time.
        BaseDialogFragment.dismissDialog(fm, ShareDialog.class.toString());
        ShareDialog shareDialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putBoolean("mailOnly", mailOnly);
        shareDialog.setArguments(args);
        shareDialog.show(fm, ShareDialog.class.toString());
    }

    @Override
    public final void onLocationResult(final int modeUsed, final int requestCode, Location location) {
        // The base class handles the result first, and sharing then happens only for code 4930
        // with a non-null location.
        super.onLocationResult(modeUsed, requestCode, location);
        if (requestCode == 4930 && location != null) {
            shareLocation(location);
        }
    }

    private void shareLocation(Location location) {
        try {
            if (location != null) {
                Intent shareLocationIntent = new Intent(Intent.ACTION_SEND);
                shareLocationIntent.setType("text/html");
                // The shared text is the resource message, a line break and the built URL as a
                // link, converted from HTML before it goes into the intent.
                String shortUrl = MapDao.buildLocationUrl(location);
                shareLocationIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        AppUtils.fromHtml(
                                getContext().getString(R.string.My_current_location_tow_points_) + "<br>" +
                                        HtmlUtils.toLink(shortUrl)));
                ShareUtils.startChooser(getActivity(), shareLocationIntent);
                // The dialog closes right after the chooser starts, without waiting for the user's
                // choice.
                dismiss();
            } else {
                // A null location starts a location request under code 4930 instead of sharing,
                // and onLocationResult calls back here when a result arrives.
                startLocationService(4930, true);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    @Override
    public final boolean isLocationRequired() {
        return true;
    }

    @Override
    public final ArrayList<ShareItem> loadItems() {
        // The location row is added first. The itinerary row needs a main voyage with a non-empty
        // publicUrl, and a failed lookup is logged while the list keeps the rows already added.
        ArrayList<ShareItem> items = new ArrayList<ShareItem>();
        try {
            items.add(new ShareItem("LOC_TYPE", getString(R.string.Share_your_location)));
            ItineraryDay main = VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(getContext()));
            if (main != null && !StringUtils.isEmpty(main.publicUrl)) {
                items.add(new ShareItem("SHARE_TYPE", getString(R.string.Share_your_itinerary_page)));
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return items;
    }

    @Override
    public final RecyclerView.Adapter createAdapter(ArrayList items) {
        return new ShareAdapter(items, (byte) 0);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.recycler_view_dialog_center;
    }

    /**
     * The type string selects the action in ShareViewHolder.onClick, and the label is the text
     * shown on the row.
     */
    public static final class ShareItem {
        String type;
        String label;

        public ShareItem(String type, String label) {
            this.type = type;
            this.label = label;
        }
    }

    protected final class ShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<ShareItem> items;
        final int textColor;

        ShareAdapter(List list, byte b) {
            this(list);
        }

        private ShareAdapter(List<ShareItem> items) {
            this.items = items;
            // The color is resolved once here and applied to every view holder this adapter
            // creates.
            this.textColor =  ContextCompat.getColor(ShareDialog.this.getContext(), R.color.darkGreyColor);
        }

        @Override
        public final ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) ShareDialog.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new ShareViewHolder(inflater.inflate(R.layout.list_view_v3_item, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ShareViewHolder viewHolder = (ShareViewHolder) holder;

            ShareItem shareItem = null;
            // A position outside the list leaves the holder's type and label as they were.
            if (this.items != null && position < this.items.size()) {
                shareItem = this.items.get(position);
            }

            if (shareItem != null) {
                viewHolder.type = shareItem.type;
                viewHolder.label.setText(shareItem.label);
            }
        }

        @Override
        public final int getItemCount() {
            if (this.items != null) {
                return this.items.size();
            }
            return 0;
        }

        @Override
        public final int getItemViewType(int position) {
            // Every row uses the same layout, so one constant view type is enough.
            return 1;
        }

        final class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public String type;
            public TextView label;

            public ShareViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
                // The icon view is hidden, and the label is centered and colored to fit a
                // text-only row.
                v.findViewById(R.id.iconITV).setVisibility(View.GONE);
                label = v.findViewById(R.id.itemBtn1);
                label.setTextColor(textColor);
                label.setGravity(Gravity.CENTER);
            }

            @Override
            public final void onClick(View v) {
                // The type is set when the holder is bound; a holder that was never bound has a
                // null type, so a tap on it does nothing.
                if ("LOC_TYPE".equals(this.type)) {
                    Analytics.logEvent("ShareTravelInfo-loc");
                    // The provider's last location may be null, in which case shareLocation starts
                    // a location request instead of sharing.
                    shareLocation(LocationProvider.getInstance().getLastLocation());
                } else if ("SHARE_TYPE".equals(this.type)) {
                    Analytics.logEvent("ShareTravelInfo-trip");
                    new ItineraryShareTask(SharePostDao.getInstance(getContext()), (BaseMtripActivity) ShareDialog.this.getActivity()).execute();
                    // The dialog closes right after the share task starts, without waiting for the
                    // task to finish.
                    ShareDialog.this.dismiss();
                }
            }
        }
    }
}
