package com.velbevik.view.travel.adapter.holder;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.travel.adapter.GuideVoyageAdapter;

/**
 * Row of the voyage screen that reports its clicks to a listener and may react to the download
 * and sync broadcasts forwarded by the screen.
 */
public abstract class BaseGuideViewHolder<L extends BaseGuideViewHolder.ItemListener> extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    /**
     * Download status of a destination whose guides are all on the device.
     */
    private static final int STATUS_DOWNLOADED = 10;

    protected final L listener;
    /**
     * Guides of the row's destination, null when it has none.
     */
    public String[] guideSkus;
    public String guideMapList;
    protected int downloadStatus;
    /**
     * Id of the destination shown by the row.
     */
    public int idm;
    protected int type;
    private String fallbackPictures;

    public BaseGuideViewHolder(View itemView, L listener) {
        super(itemView);
        this.listener = listener;
    }

    /**
     * Keeps the guides of the destination shown by the row and their download state.
     * fallbackPictures holds picture fields joined by "---###---", or null.
     */
    protected void bindItem(String[] guideSkus, int type, int idm, String fallbackPictures, int downloadStatus) {
        this.guideSkus = guideSkus;
        this.type = type;
        this.idm = idm;
        this.fallbackPictures = fallbackPictures;
        this.downloadStatus = downloadStatus;
    }

    /**
     * Hands a broadcast received by the voyage screen to this row.
     */
    public final void handleIntent(Intent intent) {
        onIntent(intent);
    }

    /**
     * A finished download (fbMode 122) of one of the row's guides makes the row available.
     */
    public void onIntent(Intent intent) {
        String sku = intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
        if (intent.getIntExtra("fbMode", -1) != 122 || guideSkus == null || StringUtils.isEmpty(sku)) {
            return;
        }
        for (String guideSku : guideSkus) {
            if (sku.equalsIgnoreCase(guideSku)) {
                downloadStatus = STATUS_DOWNLOADED;
                return;
            }
        }
    }

    /**
     * True when the guides of the destination are downloaded.
     */
    public boolean isAvailable() {
        return downloadStatus == STATUS_DOWNLOADED;
    }

    /**
     * True in the compact list mode of the settings.
     */
    public boolean isCompact() {
        return AppSettings.getInstance(itemView.getContext()).compactView;
    }

    /**
     * True when the row has no guide of its own, only the organized trip ("ghost_city").
     */
    public boolean isOrganizedOnly() {
        if (guideSkus != null) {
            for (String sku : guideSkus) {
                if (!StringUtils.isEmpty(sku) && !"ghost_city".equalsIgnoreCase(sku)) {
                    return false;
                }
            }
        }
        return true;
    }

    protected String[] getFallbackPictures() {
        return StringUtils.isEmpty(fallbackPictures) ? null : fallbackPictures.split("---###---");
    }

    public void onItemClick(View itemView) {
    }

    public boolean isExpandable() {
        return false;
    }

    @Override
    public void onClick(View view) {
        onItemClick(view);
    }

    public interface ItemListener {

        void onItineraryClick(View view, GuideVoyageAdapter.ItineraryViewHolder holder, int bookingId);

        void onCruiseStopClick(View view, GuideVoyageAdapter.CruiseStopViewHolder holder);

        void onWeatherClick(org.mapsforge.core.GeoPoint location);
    }
}
