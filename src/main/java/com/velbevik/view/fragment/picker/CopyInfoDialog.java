/*
 * Offers to copy a trip visit's reservation reference or flight number to the clipboard.
 * showCopyDialog stores the transport id in the arguments, and loadItems reads the visit JSON for
 * that id and adds one CopyItem per non-empty field. CopyAdapter shows each label; a click copies
 * the item's raw value in an AsyncTask, logs an analytics event and dismisses the dialog.
 */
package com.velbevik.view.fragment.picker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.RecyclerDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class CopyInfoDialog extends RecyclerDialogFragment<CopyInfoDialog.CopyItem> {

    /**
     * Replaces any dialog under the same tag and stores the transport id that loadItems reads
     * back; the dialog must be created this way for getArguments to return a bundle.
     */
    public static void showCopyDialog(FragmentManager manager, int transportId) {
        BaseDialogFragment.dismissDialog(manager, CopyInfoDialog.class.toString());
        CopyInfoDialog dialog = new CopyInfoDialog();
        Bundle b = new Bundle();
        b.putInt("TRANSPORT_ID", transportId);
        dialog.setArguments(b);
        dialog.show(manager, CopyInfoDialog.class.toString());
    }

    @Override
    public final RecyclerView.Adapter createAdapter(ArrayList<CopyItem> items) {
        return new CopyAdapter(items);
    }

    @Override
    public final ArrayList<CopyItem> loadItems() {
        ArrayList<CopyItem> result = new ArrayList<>();
        try {
            SharePostDao db = SharePostDao.getInstance(getContext());
            String detailsJson = TripQueries.loadVisitsById(db, getArguments().getInt("TRANSPORT_ID"));
            JSONObject poiOri = new JSONObject(detailsJson);
            String reservationRef = poiOri.optString("reservation_reference");
            if (!StringUtils.isEmpty(reservationRef)) {
                // The label appends the raw value in parentheses to the localized prefix, so
                // reference ABC123 shows as the prefix followed by (ABC123), while value keeps
                // ABC123 alone for copying.
                CopyItem item = new CopyItem(getString(R.string.Copy_reservation__) + "(" + reservationRef + ")");
                item.value = reservationRef;
                item.type = 0;
                result.add(item);
            }

            String caRef = poiOri.optString("flight_number");
            if (!StringUtils.isEmpty(caRef)) {
                CopyItem item = new CopyItem(getString(R.string.Copy_flight__) + "(" + caRef + ")");
                item.value = caRef;
                item.type = 1;
                result.add(item);
            }
        } catch (JSONException e) {
            AppUtils.logError(e, false);
        }

        return result;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public final boolean isLocationRequired() {
        return true;
    }

    final class CopyAdapter extends RecyclerView.Adapter {

        private final ArrayList<CopyItem> items;

        private CopyAdapter(ArrayList<CopyItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_list_text_row, viewGroup, false);
            return new CopyViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            CopyViewHolder holder = (CopyViewHolder) viewHolder;
            CopyItem item = getItem(i);
            if (item == null) return;
            holder.position = i;
            holder.textView.setText(item.label);
        }

        @Override
        public final long getItemId(int position) {
            CopyItem item = getItem(position);
            // type serves as the id, so the reservation row is 0 and the flight row is 1 whatever
            // their positions.
            return item != null ? item.type : -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        final CopyItem getItem(int index) {
            return (index >= 0) && (items != null) && (index < items.size()) ? items.get(index) : null;
        }

        final CopyInfoDialog getOuter() {
            return CopyInfoDialog.this;
        }

        final class CopyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final TextView textView;
            public int position;

            public CopyViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.itemBtn1);
                // The text color is applied once at creation because every row uses the same
                // color.
                textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor));
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(final View view) {
                final CopyItem item = getItem(position);
                if (item != null) {
                    final CopyAdapter adapter = CopyAdapter.this;
                    final ClipboardManager clipboard = (ClipboardManager) adapter.getOuter().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    Analytics.logEvent("Copy flight info");
                    // the copy button stays disabled until the text is on the clipboard
                    new AsyncTask() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Runs on the UI thread before the background copy.
                            view.setEnabled(false);
                        }

                        protected Object doInBackground(Object... params) {
                            return copyToClipboard();
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            Boolean success = (Boolean) result;
                            super.onPostExecute(success);
                            // The view is touched only while the dialog's activity is still
                            // available, and it is re-enabled only when the copy reported success.
                            if (!adapter.getOuter().isActivityUnavailable()) {
                                if (success != null && success) {
                                    view.setEnabled(true);
                                }
                            }
                        }

                        // Runs on the background thread; returns TRUE only when setPrimaryClip
                        // returns without throwing, otherwise it logs the error and returns FALSE.
                        private Boolean copyToClipboard() {
                            Boolean success = Boolean.FALSE;

                            try {
                                ClipData clip = ClipData.newPlainText("text", item.value);
                                clipboard.setPrimaryClip(clip);
                                success = Boolean.TRUE;
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }

                            return success;
                        }
                    }.execute();
                }

                dismiss();
            }
        }
    }

    public final static class CopyItem {

        /**
         * 0 for the reservation reference and 1 for the flight number; used as the item id.
         */
        int type;
        String label;
        /**
         * Raw text placed on the clipboard, without the label prefix.
         */
        public String value;

        public CopyItem(String label) {
            this.label = label;
        }
    }
}
