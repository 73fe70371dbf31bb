/*
 * Shows a centered list dialog of DeepLink entries taken from its arguments and opens the one that
 * is tapped. showPicker stores the links, a start index and a lock flag; loadItems trims the list
 * from that index, and PickerAdapter binds each link's translated title and icon symbol. A tap on
 * an internal link while locked shows a travelers-only message. Otherwise the main voyage is
 * loaded in the background, the link is opened with a flag telling whether the voyage's user
 * profile is valid, and the dialog is dismissed.
 */
package com.velbevik.view.fragment.picker;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.messenger.MessengerHelper;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.UserProfile;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.RecyclerDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.navigation.NavigationActions;
import com.velbevik.view.travel.TravelActions;

import java.util.ArrayList;

public class LocationPickerDialog extends RecyclerDialogFragment<DeepLink> {

    private boolean locked;

    public static void showPicker(final FragmentManager manager, final int selectedTabIndex, final ArrayList<DeepLink> data, final boolean locked) {
        // Replaces any picker already shown under this tag.
        BaseDialogFragment.dismissDialog(manager, LocationPickerDialog.class.toString());

        final LocationPickerDialog dialog = new LocationPickerDialog();
        final Bundle args = new Bundle();
        args.putParcelableArrayList("KY_DATA", data);
        args.putInt("SELECTED_TAB_INDEX", selectedTabIndex);
        // Read back in onCreate into the locked field, which the row click handler checks.
        args.putBoolean("isLock", locked);
        dialog.setArguments(args);
        dialog.show(manager, LocationPickerDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public final RecyclerView.Adapter createAdapter(final ArrayList<DeepLink> items) {
        return new PickerAdapter(items);
    }

    @Override
    public final ArrayList<DeepLink> loadItems() {
        final Bundle args = getArguments();
        final int selectedTabIndex = args.getInt("SELECTED_TAB_INDEX");
        final ArrayList<DeepLink> data = args.getParcelableArrayList("KY_DATA");

        final ArrayList<DeepLink> items;

        // Three cases: no data gives an empty list, an index of zero or less returns the bundle's
        // own list, and a positive index works on a copy so the stored arguments keep every entry.
        if (data == null) {
            items = new ArrayList<>();
        } else if (selectedTabIndex <= 0) {
            items = data;
        } else {
            items = (ArrayList<DeepLink>) data.clone();
            if (items == null) {
                return new ArrayList<>();
            }

            // drops the entries before the selected tab index
            final int dataSize = data.size();
            // Removes entries only when the list is longer than the index. With 5 entries and
            // index 2, two removals leave the last three; with 2 entries and index 3, nothing is
            // removed and both are kept.
            for (int i = 0; dataSize > selectedTabIndex && i < selectedTabIndex; ++i) {
                items.remove(0);
            }
        }
        return items;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to unlocked when no arguments were set.
        this.locked = getArguments() != null && getArguments().getBoolean("isLock");
    }

    @Override
    public final boolean isLocationRequired() {
        return true;
    }

    @Override
    public final void onLocationResult(final int requestId, final int resultCode, final Location location) {
        // Only a result carrying this code is handled; any other result is ignored.
        if (resultCode == R.layout.voyage_menu_item_layout) {
            // Handling stops if the activity is gone or if checkArrival accepts the location;
            // otherwise a download starts for its latitude and longitude.
            if (isActivityUnavailable()) return;

            //noinspection CastToConcreteClass
            if (((BaseMtripActivity) getActivity()).checkArrival(location)) {
                return;
            }

            //noinspection CastToConcreteClass
            NavigationActions.startLocationDownload((BaseMtripActivity) getActivity(), SharePostDao.getInstance(getContext()), location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Adapter over the trimmed list; every lookup goes through getItem, which returns null for
     * out-of-range positions or a null list instead of throwing.
     */
    final class PickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArrayList<DeepLink> items;

        private PickerAdapter(final ArrayList<DeepLink> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new PickerViewHolder(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list_icon_text_row, parent, false));
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final DeepLink link = getItem(position);
            if (link == null) return;

            final PickerViewHolder pickerHolder = (PickerViewHolder) holder;
            // Stored on the holder so onClick can look up this row's link later.
            pickerHolder.position = position;
            //noinspection CastToConcreteClass
            pickerHolder.title.setText(link.getTranslation(((BaseMtripActivity) getActivity()).getSessionData().locale.getLanguage()));
            // The subtitle shows the link's symbol in the icon typeface set by the holder; the
            // title above is translated into the session locale's language.
            pickerHolder.subtitle.setText(link.symbol);
        }

        @Override
        public final long getItemId(final int position) {
            final DeepLink item = getItem(position);
            // Uses the link's type as its id, so two links of the same type share an id; -1 when
            // there is no item at that position.
            return item != null ? item.type : -1l;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * @param position position of the item
         * @return the item at the specified position or null if out of bounds
         */
        final DeepLink getItem(final int position) {
            return position >= 0 && items != null && position < items.size() ? items.get(position) : null;
        }

        /**
         * Holds one row's title and icon views and handles taps anywhere on the row.
         */
        final class PickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final TextView title;

            public final TextView subtitle;
            public int position;

            public PickerViewHolder(final View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.itemBtn1);
                final Context context = itemView.getContext();
                title.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));

                subtitle = itemView.findViewById(R.id.iconITV);
                subtitle.setTypeface(FontUtils.getIconTypeface(context));
                subtitle.setTextColor(ContextCompat.getColor(context, R.color.mainColor));

                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(final View view) {
                final DeepLink link = getItem(position);
                // Locked pickers block only internal links; other links, and a null link, continue
                // to the voyage lookup.
                if (locked && link != null && link.isInternalLink()) {
                    TravelActions.showTravelersOnlyMessage(getActivity());
                    return;
                }

                new AsyncTask<Void, Void, ItineraryDay>() {
                    @Override
                    protected final ItineraryDay doInBackground(final Void... params) {
                        // Runs off the main thread; the voyage it returns decides whether the link
                        // is opened with a valid user profile.
                        return VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(getContext()));
                    }

                    @Override
                    protected final void onPostExecute(final ItineraryDay voyage) {
                        super.onPostExecute(voyage);

                        // If the activity is gone nothing runs and the dialog is not dismissed.
                        if (!isActivityUnavailable()) {
                            // A null link is skipped but the dialog is still dismissed; a link is
                            // opened with true only when a voyage was found and its user profile
                            // is valid.
                            if (link != null) {
                                if (link.isMessageAgency()) {
                                    // A failure while preparing the messenger is logged and does
                                    // not stop the link from opening.
                                    try {
                                        getActivity();
                                        MessengerHelper.prepare();
                                    } catch (Exception e) {
                                        AppUtils.logError(e, false);
                                    }
                                }

                                //noinspection CastToConcreteClass
                                link.open((BaseMtripActivity) getActivity(), voyage != null && UserProfile.isValid(voyage.userProfile));
                            }

                            dismiss();
                        }
                    }
                }.execute();
            }
        }
    }
}
