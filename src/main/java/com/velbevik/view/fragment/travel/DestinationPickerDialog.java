/*
 * Shows a dialog of destination cities parsed from a delimited string in its arguments, and
 * reports the chosen city to the parent fragment or the activity. show() packs the city list and
 * the caller's values into a Bundle. loadItems() splits the list into DestinationItem objects and
 * drops duplicates using equals(). onLoadFinished() picks a lone city automatically; otherwise the
 * adapter binds each city with its picture and a status marker. A tap on a row, like the automatic
 * pick, goes through selectItem(), which reads the same Bundle back before the dialog dismisses
 * itself.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.RecyclerDialogFragment;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;

import java.util.ArrayList;

/**
 * Dialog to pick a travel destination city
 */
public class DestinationPickerDialog extends RecyclerDialogFragment<DestinationPickerDialog.DestinationItem> {

    /**
     * The caller values are kept only so selectItem() can hand them back unchanged with the picked
     * city. cityList must follow the record and field format that loadItems() splits.
     */
    public static void show(FragmentManager fragmentManager, String cityList, int voyageId, int dayNumber, int viewId, String travelType) {

        // Any dialog already showing under the same tag, the class name string also used by show()
        // below, is dismissed first, so the previous picker does not stay on screen.
        dismissDialog(fragmentManager, DestinationPickerDialog.class.toString());

        DestinationPickerDialog destinationPickerDialog = new DestinationPickerDialog();
        Bundle bundle = new Bundle();
        bundle.putString("KY_DATA", cityList);
        bundle.putInt("voyage_id", voyageId);
        bundle.putInt("day_number", dayNumber);
        bundle.putInt("view_id", viewId);
        bundle.putString("travel_type", travelType);
        destinationPickerDialog.setArguments(bundle);
        destinationPickerDialog.show(fragmentManager, DestinationPickerDialog.class.toString());

    }

    /**
     * A list of exactly one city is selected, and the dialog closes before the list is ever
     * displayed. Null, empty and longer lists go to the base class to be shown.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<DestinationItem>> loader, ArrayList<DestinationItem> data) {

        // If only one item in list then just return it
        if (data != null && data.size() == 1) {

            selectItem(data.get(0));

            dismiss();
            return;
        }

        super.onLoadFinished(loader, data);
    }

    @Override
    public ArrayList<DestinationItem> loadItems() {

        ArrayList<DestinationItem> items = new ArrayList<>();

        try {

            Bundle bundle = getArguments();
            String rawData = bundle.getString("KY_DATA");

            // Records are separated by "_#_" and fields by "---###---", and only records with
            // exactly five fields are kept. Example:
            // "PAR---###---Paris---###---12---###---p.jpg---###---x" gives code PAR, name Paris,
            // pk 12, image p.jpg and status 10, because "x" is not an integer and falls back to
            // the default.
            String[] allItems = rawData.split("_#_");
            String[] itemData = null;

            for (String item : allItems) {

                itemData = item.split("---###---");
                if (itemData.length == 5) {

                    // Create the new city object
                    DestinationItem destinationItem = new DestinationItem(itemData[0], itemData[1], StringUtils.parseIntOrDefault(itemData[2], -1), itemData[3], StringUtils.parseIntOrDefault(itemData[4], 10));
                    // Duplicates are detected through DestinationItem.equals. A later record whose
                    // code matches an earlier one, ignoring case, is dropped and the first is
                    // kept, unless both are ghost cities with different pks.
                    if (items.contains(destinationItem)) {
                        continue;
                    }

                    // Add the city in list
                    items.add(destinationItem);
                }
            }
        } catch (Exception ex) {
            // Any failure, including missing arguments or a null list string, is logged, and the
            // cities collected up to that point are returned.
            AppUtils.logError(ex, false);
        }

        return items;

    }

    /**
     * Notifies the listener with the picked city's code and pk plus the values stored by show().
     * Callers dismiss the dialog only after this returns, so the arguments and the parent are
     * still attached.
     */
    private void selectItem(DestinationItem selectedCity) {

        // Get the caller data
        Bundle bundle = getArguments();

        // The parent fragment takes precedence over the activity. If neither implements the
        // listener, the pick is dropped. manualPick is passed as true in both branches, including
        // the automatic single-city pick.
        if (getParentFragment() instanceof OnDestinationPickedListener) {

            ((OnDestinationPickedListener) getParentFragment()).onDestinationPicked(bundle.getInt("view_id"), selectedCity.code, true, selectedCity.pk,
                    bundle.getInt("voyage_id"), bundle.getInt("day_number"), bundle.getInt("destination_pk"), bundle.getString("travel_type"));

        } else if (getActivity() instanceof OnDestinationPickedListener) {

            ((OnDestinationPickedListener) getActivity()).onDestinationPicked(bundle.getInt("view_id"), selectedCity.code, true, selectedCity.pk,
                    bundle.getInt("voyage_id"), bundle.getInt("day_number"), bundle.getInt("destination_pk"), bundle.getString("travel_type"));

        }

    }

    @Override
    public RecyclerView.Adapter createAdapter(ArrayList<DestinationItem> items) {
        return new DestinationAdapter(items);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.recycler_view_dialog_center;
    }

    /// The city object
    public static final class DestinationItem {

        /**
         * pk becomes -1 and status becomes 10 when their text fields are not integers.
         */
        public int pk;
        public int status;
        public String code;
        public String name;
        public String imageName;

        public DestinationItem(final String code, final String name, final int pk, final String imageName, final int status) {

            this.code = code;
            this.name = name;
            this.pk = pk;
            this.imageName = imageName;
            this.status = status;

        }

        /**
         * Two items are equal when their codes match ignoring case; a null code on this side is
         * compared as the result of nullToEmpty. Ghost cities share one code, so they must also
         * have the same pk. Example: ghost_city/3 and GHOST_CITY/3 are equal, while ghost_city/3
         * and ghost_city/4 are not.
         */
        @Override
        public boolean equals(Object obj) {

            if (!(obj instanceof DestinationItem)) {
                return false;
            }

            DestinationItem other = (DestinationItem) obj;
            boolean equals = StringUtils.nullToEmpty(this.code).equalsIgnoreCase(other.code);

            // Ghost cities are told apart by their pk
            if (equals && "ghost_city".equalsIgnoreCase(this.code)) {
                equals = this.pk == other.pk;
            }

            return equals;
        }
    }

    /// The listener used to notify caller about the selected city
    public interface OnDestinationPickedListener {
        void onDestinationPicked(int viewId, String code, boolean manualPick, int pk, int voyageId, int dayNumber, int destinationPk, String travelType);
    }

    /// The item holder
    public final class DestinationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /// The views
        public TextView titleText;
        final CircleImageView photoView;
        final CircularDownloadProgressView progressView;

        /**
         * The progress marker starts reset and hidden; onBindViewHolder decides per status whether
         * it shows. A failed picture load is replaced by the default destination background.
         */
        public DestinationViewHolder(final View view) {

            // Remember this view
            super(view);

            // Handle display events
            view.setOnClickListener(this);

            progressView = view.findViewById(R.id.circularDownloadProgressview);
            progressView.reset();
            progressView.setVisibility(View.GONE);

            titleText = view.findViewById(R.id.itemBtn1);
            this.photoView = view.findViewById(R.id.travelImg);
            this.photoView.setNoImageIcon("~");
            this.photoView.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {

                }

                // Does nothing once the activity is unavailable, because getResources() needs an
                // attached fragment. Otherwise it shows the bundled default image, and in both
                // cases it returns false.
                @Override
                public boolean onError() {

                    if (isActivityUnavailable()) {
                        return false;
                    }

                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(AppUtils.getBitmapFromResource(getResources(), R.drawable.default_destination_bkg));

                    return false;
                }
            });
        }

        /**
         * Each guard returns without selecting anything: activity gone, no list, no adapter
         * position, no adapter, or a position outside the item list. Only a resolved non-null city
         * is selected, and the dialog is then dismissed.
         */
        @Override
        public void onClick(View v) {

            if (isActivityUnavailable()) {
                return;
            }

            if (recyclerView == null) {
                return;
            }

            // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) while the holder is not
            // bound to a position, so a tap during a data change is ignored.
            final int position = this.getAdapterPosition();
            if (position < 0) {
                return;
            }

            final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

            // Get the adapter
            if (recyclerAdapter == null) {
                return;
            }

            // Cast the adapter
            final DestinationAdapter adapter = (DestinationAdapter) recyclerAdapter;

            // Get the clicked city
            DestinationItem city = null;
            // The bounds check covers a list that shrank between binding and the tap.
            if (adapter.items != null && position < adapter.items.size()) {
                city = adapter.items.get(position);
            }

            // Check the city
            if (city == null) {
                return;
            }

            // Selection runs before dismissal so selectItem() can still read the arguments and
            // reach the parent fragment or activity.
            selectItem(city);

            // Dismiss the dialog
            dismiss();
        }

    }

    /// The adapter handling the data
    protected final class DestinationAdapter extends RecyclerView.Adapter {
        /// The cities
        final ArrayList<DestinationPickerDialog.DestinationItem> items;

        private DestinationAdapter(final ArrayList<DestinationPickerDialog.DestinationItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than throwing.
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Get the city at position
            final DestinationPickerDialog.DestinationViewHolder cityViewHolder = (DestinationPickerDialog.DestinationViewHolder) holder;
            // The cast assumes every holder comes from onCreateViewHolder below.
            DestinationItem city = this.items.get(position);
            if (city == null) {
                return;
            }

            // Fill the view
            cityViewHolder.titleText.setText(city.name);

            final String tripCode = city.code;
            final int tripId = city.pk;
            final String tripCityImage = city.imageName;

            final Context context = getContext();
            // Ghost cities share one code, so the cached picture key also includes the pk: code
            // "ghost_city" with pk 7 resolves the path for "ghost_city_7", and imageName is used
            // as the picture source.
            if ("ghost_city".equalsIgnoreCase(tripCode)) {
                PictureLoader.load(StoragePaths.getInstance(context).resolvePath(
                        tripCode + "_" + tripId), tripCityImage, cityViewHolder.photoView
                        , StoragePaths.getInstance(context).getBaseDir());

            } else {

                // Load the picture in a background thread
                String rawFileName = "";
                // A blank code leaves the file name empty, and that empty name is also what gets
                // passed to GuideCatalog.buildUrl.
                if (!StringUtils.isBlank(tripCode)) {
                    rawFileName = StoragePaths.getInstance(context).resolvePath(tripCode);
                }
                PictureLoader.load(rawFileName, GuideCatalog.buildUrl(rawFileName, "graphics", context), cityViewHolder.photoView
                        , StoragePaths.getInstance(context).getBaseDir());
            }

            // Show the status
            switch (city.status) {
                // Status 10, which is also the default for an unparsable status, hides the marker.
                // Statuses 2 and 4 show it in progress mode. Any other value shows it in its reset
                // state. Every branch sets visibility, because recycled holders keep the previous
                // row's state.
                case 10:
                    cityViewHolder.progressView.setVisibility(View.GONE);
                    break;
                case 2:
                case 4:
                    cityViewHolder.progressView.showProgress();
                    cityViewHolder.progressView.setVisibility(View.VISIBLE);
                    break;
                default:
                    cityViewHolder.progressView.reset();
                    cityViewHolder.progressView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            // The inflater comes from the activity, so this runs only while the dialog is
            // attached.
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View _child = inflater.inflate(R.layout.list_view_item_rounded_picture, parent, false);

            return new DestinationPickerDialog.DestinationViewHolder(_child);
        }

    }

}
