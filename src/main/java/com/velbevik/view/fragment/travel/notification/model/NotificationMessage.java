/*
 * Represents one message-center notification as stored in Firestore, which fills createdAt with
 * the server time when it is left null on write. Most behavior reads the free-form Data map: a
 * risk_alert flag and risk_level choose the text color and the advice-category label, transport_id
 * and voyage_id give linked ids, and url gives either a POI name or a host for the subtitle. The
 * POI name must be loaded with setPoiName before getAdditionalText can show it. compare,
 * areItemsTheSame and areContentsTheSame support sorting and list diffing.
 */
package com.velbevik.view.fragment.travel.notification.model;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.firebase.firestore.ServerTimestamp;
import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.sort.DateComparator;

import org.json.JSONObject;

import java.util.Date;
import java.util.Map;

public final class NotificationMessage {

    public static final String MESSAGE_CENTER_MESSAGE_TYPE_TRAIN = "train";
    public static final String MESSAGE_CENTER_MESSAGE_TYPE_VOYAGE = "voyage";
    public static final String MESSAGE_CENTER_MESSAGE_TYPE_FLIGHT = "flight";
    public static final String MESSAGE_CENTER_MESSAGE_TYPE_RISKALERT = "risk_alert";
    public static final String MESSAGE_CENTER_MESSAGE_TYPE_DEFAULT = "default";
    public static final String MESSAGE_CENTER_MESSAGE_TYPE_CONTEXTUAL_NOTIFICATION = "contextual_notification";
    public static final DateComparator dateComparator = new DateComparator();

    public boolean read;
    public String nid;
    public String type;
    public String Body;

    @ServerTimestamp
    public java.util.Date createdAt;

    public Map<String, Object> Data;
    public boolean deleted;
    private String documentSnaphotId;
    private String poiName;

    public final int getRiskAlertTextColor(Context context) {
        return getRiskAlertTextColor(getRiskAlertLevel(), context);
    }

    /**
     * Returns the parsed risk_level only when risk_alert is true, and -1 otherwise; -1 is also the
     * fallback passed to the parse.
     */
    private int getRiskAlertLevel() {
        return Data != null &&
                StringUtils.toBoolean(Data.get("risk_alert")) ? StringUtils.parseIntOrDefault(Data.get("risk_level"), -1) : -1;
    }

    public final String getDocumentSnaphotId() {
        return this.documentSnaphotId;
    }

    public final void setDocumentSnaphotId(String documentSnaphotId) {
        this.documentSnaphotId = documentSnaphotId;
    }

    /**
     * Each known type maps to a one-character icon glyph; voyage, contextual_notification and
     * default share the same glyph, and an empty or unknown type falls back to "r".
     */
    public final String getIcon() {
        if (!StringUtils.isEmpty(this.type)) {
            String ch;
            switch (this.type) {
                case "flight":
                    ch = "Ā";
                    return ch;

                case "voyage":
                    ch = "‹";
                    return ch;

                case "train":
                    ch = "Ǎ";
                    return ch;

                case "risk_alert":
                    ch = "Ğ";
                    return ch;

                case "contextual_notification":
                case "default":
                    ch = "‹";
                    return ch;

                default:
                    break;
            }
        }

        return "r";
    }

    public final int compare(NotificationMessage item) {
        if (item == null)
            return 1;

        // A null item or a missing date on the other message gives 1, a missing date here gives
        // -1, and two missing dates tie; otherwise the dates go to compareDates with the other
        // message first, reversing compareDates's own order.
        return createdAt == null && item.createdAt == null ? 0 :
                item.createdAt == null ? 1 :
                        createdAt == null ? -1 :
                                DateComparator.compareDates(item.createdAt, createdAt);
    }

    public final boolean areContentsTheSame(NotificationMessage item) {
        // Strings compare ignoring case with null as empty, while createdAt and Data use ==, so
        // they match only when both messages hold the very same objects.
        return StringUtils.nullToEmpty(documentSnaphotId).equalsIgnoreCase(StringUtils.nullToEmpty(item.documentSnaphotId)) &&
                StringUtils.nullToEmpty(nid).equalsIgnoreCase(StringUtils.nullToEmpty(item.nid)) &&
                StringUtils.nullToEmpty(type).equalsIgnoreCase(StringUtils.nullToEmpty(item.type)) &&
                StringUtils.nullToEmpty(Body).equalsIgnoreCase(StringUtils.nullToEmpty(item.Body)) &&
                deleted == item.deleted &&
                createdAt == item.createdAt &&
                read == item.read &&
                Data == item.Data;
    }

    public final boolean areItemsTheSame(NotificationMessage item) {
        // documentSnaphotId must be set on this message, since it is dereferenced without a null
        // check.
        return documentSnaphotId.equalsIgnoreCase(item.documentSnaphotId);
    }

    public final String getAdditionalText(Context context) {
        if (Data == null)
            return "";

        // Risk alerts show the translated advice category and never the url.
        if (StringUtils.toBoolean(Data.get("risk_alert"))) {
            Object adviceCategory = Data.get("advice_category");
            return getAdviceCategoryTranslation(StringUtils.asString(adviceCategory), context);
        }

        String url = StringUtils.asString(Data.get("url"));
        try {
            // POI links show the name loaded by setPoiName, or an empty string if it was not
            // loaded.
            if (url.startsWith("mtrip://poi/")) {
                return StringUtils.nullToEmpty(poiName);
            }

            // Other links show just the host; a url with no host gives an empty string, and any
            // exception is logged with the same result.
            String host = Uri.parse(url).getHost();
            return !StringUtils.isEmpty(host) ? host : "";
        } catch (Exception e){
            AppUtils.logError(e, false);
        }

        return "";
    }

    public static String getAdviceCategoryTranslation(String ch, Context context) {
        String upper;
        // ch must not be null, because a switch on a null String throws NullPointerException.
        switch (ch) {
            case "security":
                upper = context.getString(R.string.security).toUpperCase();
                break;

            case "health":
                upper = context.getString(R.string.health).toUpperCase();
                break;

            case "environment":
                upper = context.getString(R.string.environment).toUpperCase();
                break;

            default:
                // Unknown categories are shown as the raw value in upper case.
                upper = ch.toUpperCase();
        }

        return upper;
    }

    public final int getTransportId() {
        return Data == null ? -1 : StringUtils.parseIntOrDefault(Data.get("transport_id"), -1);
    }

    public final int getVoyageId() {
        return Data == null ? -1 : StringUtils.parseIntOrDefault(Data.get("voyage_id"), -1);
    }

    public final JSONObject getJSONData() {
        return Data == null ? null : new JSONObject(Data);
    }

    public final void setPoiName(Database database) {
        String dataUrl = getDataUrl();

        if (dataUrl.startsWith("mtrip://poi/")) {
            // The id follows the 12-character "mtrip://poi/" prefix
            String mtripId = dataUrl.substring(12);
            // An id that does not parse is passed as -1; for other urls poiName keeps its earlier
            // value.
            poiName = Poi.getLocalizedNameByMtripId(StringUtils.parseIntOrDefault(mtripId, -1), database);
        }
    }

    public final String getDataUrl() {
        if (Data == null)
            return "";

        return StringUtils.asString(Data.get("url"));
    }

    private static int getRiskAlertTextColor(int riskAlertLevel, Context context) {
        int color;
        // Level 1 or less maps to green, 2 to 3 to orange, and 4 and up to red, while 0 or the
        // no-alert value -1 uses the main color; for example level 3 is orange and level 5 is red.
        if (riskAlertLevel > 0) {
            if (riskAlertLevel <= 1) {
                color = ContextCompat.getColor(context, R.color.risk_alert_green);
            } else if (riskAlertLevel <= 3) {
                color = ContextCompat.getColor(context, R.color.risk_alert_orange);
            } else {
                color = ContextCompat.getColor(context, R.color.risk_alert_red);
            }
        } else {
            color = ContextCompat.getColor(context, R.color.mainColor);
        }

        return color;
    }
}
