/*
 * A dialog that lists the transport options for one accommodation, with each row showing an icon,
 * a title, a duration and a price range. showDialog passes the accommodation id as an argument,
 * and onCreate reads it back. loadItems fills the currency rates and the number format before it
 * returns the options, and the adapter uses those values when it binds each price. The dialog
 * title comes from the first loaded option.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.TransportOption;
import com.velbevik.guides.R;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.PriceFormatter;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.RecyclerDialogFragment;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TransportOptionDialog extends RecyclerDialogFragment<TransportOption> {
    public TextView titleView;
    private NumberFormat numberFormat;
    private CurrencyRate outboundPrices;
    private CurrencyRate returnPrices;
    private int accommodationId;

    /**
     * dismissDialog gets the same tag that show uses below, so it can find any dialog this method
     * put up before.
     */
    public static void showDialog(FragmentManager fragmentManager, int accommodationId) {
        dismissDialog(fragmentManager, TransportOptionDialog.class.toString());
        TransportOptionDialog dialog = new TransportOptionDialog();
        Bundle args = new Bundle();
        // This key must match the one onCreate reads, or accommodationId stays at its default of
        // 0.
        args.putInt("accommodationIdMtrip", accommodationId);
        dialog.setArguments(args);
        dialog.show(fragmentManager, TransportOptionDialog.class.toString());
    }

    @Override
    public int getLayoutResId() {
        return R.layout.transport_option_dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            accommodationId = args.getInt("accommodationIdMtrip");
        }
    }

    @Override
    public final void onViewInflated(View view) {
        super.onViewInflated(view);
        titleView = (TextView) view.findViewById(R.id.titleTV);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<TransportOption>> loader, ArrayList<TransportOption> data) {
        super.onLoadFinished(loader, data);

        // The view is updated only while the activity is available and at least one option came
        // back. The title is taken from the first option alone.
        if (!isActivityUnavailable() && data != null && !data.isEmpty()) {
            titleView.setText(StringUtils.normalize(data.get(0).title));
        }
    }

    @Override
    public RecyclerView.Adapter createAdapter(ArrayList<TransportOption> data) {
        return new TransportOptionAdapter(data);
    }

    @Override
    public ArrayList<TransportOption> loadItems() {
        // The rates and format are stored in fields rather than returned, because onBindViewHolder
        // reads them later through PriceFormatter.formatPrice.
        outboundPrices = CurrencyRate.loadCached(SharePostDao.getInstance(getContext()));
        if (outboundPrices != null) {
            numberFormat = GuideUtils.getCurrencyFormatForCode(
                    outboundPrices.name, getContext());
        } else {
            // With no cached rate there is no currency format, and formatPrice receives null for
            // it.
            numberFormat = null;
        }
        returnPrices = CurrencyRate.loadUsd(SharePostDao.getInstance(getContext()));
        // The list returned here becomes the data for onLoadFinished and createAdapter.
        return PriceFormatter.loadTransportOptions(accommodationId, SharePostDao.getInstance(getContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These fields are cleared so the destroyed dialog no longer holds the views and rate
        // objects.
        titleView = null;
        outboundPrices = null;
        returnPrices = null;
        numberFormat = null;
    }

    public final class TransportViewHolder extends RecyclerView.ViewHolder {
        public TextView iconView;
        public TextView priceView;
        final TextView transportTileView;
        public TextView durationView;

        public TransportViewHolder(View view) {
            super(view);
            iconView = (TextView) view.findViewById(R.id.iconITV);
            transportTileView = (TextView) view.findViewById(R.id.transportTileTV);
            durationView = (TextView) view.findViewById(R.id.durationTV);
            priceView = (TextView) view.findViewById(R.id.priceTV);
        }
    }

    protected final class TransportOptionAdapter extends RecyclerView.Adapter {
        private final ArrayList<TransportOption> items;

        TransportOptionAdapter(ArrayList<TransportOption> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the RecyclerView shows no rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new TransportViewHolder(inflater.inflate(R.layout.transport_option_items, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TransportViewHolder h = (TransportViewHolder) holder;
            TransportOption item = items != null && position < items.size() ? items.get(position) : null;
            h.iconView.setText(item.iconText);
            // If the option's colour string cannot be parsed, the icon background falls back to
            // transparent.
            h.iconView.setBackgroundColor(AppUtils.parseColorOrDefault(item.color,
                    Color.TRANSPARENT));
            h.transportTileView.setText(item.transportTitle);
            // The duration is cast to int before formatting, so any fractional part is dropped.
            h.durationView.setText(AppUtils.formatDuration((int) item.duration, getContext(),
                    false));
            // Both rate objects and the format from loadItems are combined with the item's min/max
            // price and its currency to build the displayed price.
            h.priceView.setText(PriceFormatter.formatPrice(outboundPrices,
                    returnPrices, numberFormat, item.minPrice, item.maxPrice, item.priceCurrency));
        }
    }
}
