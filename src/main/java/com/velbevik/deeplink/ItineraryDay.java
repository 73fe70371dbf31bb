/*
 * Holds one voyage's state for the itinerary screens. applySettings fills permissions and identity
 * from the travel JSON, loadItems rebuilds the filtered list of deep-link items using those
 * permissions, and setActiveImages keeps the active pictures. The start, end and tracking checks
 * combine the stored points, the inherited date range, the access level and the clock. Call
 * applySettings before loadItems, since loadItems reads isTourLeader and allowTravellerTracking.
 * reset clears content and identity for reuse but leaves the boolean flags as they were.
 */
package com.velbevik.deeplink;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.dao.model.base.BaseEntity;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.ImageFragment;

import java.util.Date;
import java.util.HashMap;

public final class ItineraryDay extends BaseEntity {
    public GroupInfo summary;
    public org.mapsforge.core.GeoPoint map;
    public boolean trackingEnabled;
    public long trackingDeadline;
    public boolean hasNotes;
    public boolean hasMedia;
    public boolean hasExtras;
    public boolean hasTransport;
    public AccommodationInfo startPoint;
    public java.lang.String identifier;
    public boolean canCheckIn;
    public boolean hasSettings = false;
    public boolean modified = false;
    public boolean promptTravellers;
    public boolean isTourLeader;
    public boolean allowTravellerTracking;
    public final java.util.ArrayList<DeepLink> items = new java.util.ArrayList<DeepLink>();
    public boolean loaded;
    public String shipCode;
    public String label;
    public boolean pendingSync = false;
    public boolean initialized = false;
    public boolean allowFerry;
    public String smoochToken;
    public boolean visible = true;
    public boolean ready;
    public AccommodationInfo endPoint;
    public SparseArray<ImageFragment.PictureArgs> activeImages;
    public boolean hasCruise;
    public boolean isCurrent;
    /**
     * Narrows isCurrent; stays true unless the voyage says otherwise.
     */
    public boolean isAvailable = true;
    public boolean isOnline;
    public boolean hasDescription;
    public boolean shouldUpdate;
    public boolean showSatisfaction;
    public boolean showItineraryMap;
    public boolean canCreateTravel;
    public boolean canCreateEvents;
    public boolean canImportCalendarEvents;
    public boolean userCanManageFlight;
    public boolean userCanOnlineCheckIn;
    public String manageFlightWebsite;
    public String manageFlightLocation;
    public String travelType;
    public AccommodationInfo downloadData;
    public AccommodationInfo shareFlightStatus;
    public UserProfile userProfile;

    public final boolean hasActiveImages() {
        return activeImages != null && activeImages.size() > 0;
    }

    /**
     * Replaces any earlier sparse array wholesale; a null array yields an empty one, so
     * hasActiveImages is then false.
     */
    public final void setActiveImages(org.json.JSONArray images) {
        activeImages = parseActiveImages(images);
    }

    private static SparseArray<ImageFragment.PictureArgs> parseActiveImages(org.json.JSONArray images) {
        SparseArray<ImageFragment.PictureArgs> activeImages = new SparseArray<ImageFragment.PictureArgs>();

        for (int i = 0; images != null && i < images.length(); ++i) {
            org.json.JSONObject active = images.optJSONObject(i);

            if (active.optBoolean("is_active")) {
                ImageFragment.PictureArgs photo = new ImageFragment.PictureArgs();
                photo.pictureName = active.optString("image_file_name");
                photo.url = active.optString("image_path");
                // Keys are the JSON positions, not a running count: for [inactive, active, active]
                // the keys are 1 and 2, and key 0 is absent.
                activeImages.put(i, photo);
            }
        }

        return activeImages;
    }

    public final void loadItems(org.json.JSONArray links, boolean showEmailAgencyOption, boolean showBookingOptions, Context context, boolean showOtherAgencies, boolean showExploreMap, boolean allowLiveChat) {
        // Each call rebuilds from scratch, and the email-agency entry, when requested, is always
        // first.
        items.clear();

        if (showEmailAgencyOption) {
            items.add(new DeepLink(-121));
        }

        // Both flags are recomputed from the links below, so earlier values never carry over.
        hasSettings = false;
        ready = false;

        for (int i = 0; links != null && i < links.length(); ++i) {
            DeepLink item = new DeepLink(links.optJSONObject(i));

            // Uncached links are dropped before any other check, so they cannot set hasSettings or
            // ready.
            if (!item.isCached(context)) {
                continue;
            }

            // The settings test runs before the filters below, so a settings link sets hasSettings
            // even if a later check drops it.
            if ("mtrip://settings".equalsIgnoreCase(item.url) && !hasSettings) {
                hasSettings = true;
            }

            if (item.isAirportSso()) {
                HashMap<String, String> data = AppUtils.parseQueryParams(item.url);

                // An airport SSO link is kept only if its query carries both username and url.
                if (!data.containsKey("username") || !data.containsKey("url")) {
                    continue;
                }
            }

            if (!showExploreMap && item.isExploreMap()) {
                continue;
            }

            // Tour-leader links need both the leader role and traveller tracking allowed, as set
            // by applySettings.
            if (item.isTourLeader() && (!isTourLeader || !allowTravellerTracking)) {
                continue;
            }

            if (item.isVcc() && !allowLiveChat) {
                continue;
            }

            if (item.isAddVoyageItems()) {
                // The add-voyage-items link is not added: it lets a traveller who is not the
                // voyage's creator add items (ready), which each rebuild resets first.
                ready = true;
            } else if (!allowFerry && item.isAboutTrip()) {
                continue;
            } else if (!showBookingOptions && item.isBookingOptions()) {
                continue;
            } else if (item.isExpenseAppLink() && !AppUtils.isPackageInstalled("com.concur.breeze", context)) {
                continue;
            } else if (item.isContact()) {
                // With other agencies shown, the contact item is added directly; otherwise the
                // whole link array is rescanned for each contact link.
                if (showOtherAgencies) {
                    items.add(item);
                } else {
                    // The contact item is added once when any cached message-agency link exists,
                    // and none leave it out.
                    for (int n = 0; n < links.length(); ++n) {
                        DeepLink link = new DeepLink(links.optJSONObject(n));

                        if (link.isCached(context) && link.isMessageAgency()) {
                            items.add(item);
                            break;
                        }
                    }
                }
            } else {
                items.add(item);
            }
        }
    }

    public final boolean hasItems() {
        return items.size() > 0;
    }

    /**
     * Returns the first message-agency item, skipping any others, or null when there is none.
     */
    public final DeepLink firstAvailableItem() {
        for (DeepLink item : items) {
            if (item != null && item.isMessageAgency()) {
                return item;
            }
        }

        return null;
    }

    public final boolean isTrackingActive() {
        // Needs tracking on and a valid map point; the deadline is inclusive and is compared in
        // the units of currentTimestamp.
        return trackingEnabled && map != null && map.isValid() && StringUtils.currentTimestamp() <= trackingDeadline;
    }

    public final boolean canStart() {
        // canEnd mirrors this check with endPoint.
        return startPoint != null && !isExpired() && !UserProfile.isRestricted(accessLevel);
    }

    // the second entry of the date range is the end date
    public final boolean isExpired() {
        // Without at least two dates, or with a null end, the voyage never counts as expired.
        return dates != null && dates.length >= 2 && dates[1] != null && dates[1].before(new Date());
    }

    public final boolean canEnd() {
        return endPoint != null && !isExpired() && !UserProfile.isRestricted(accessLevel);
    }

    public final void reset() {
        // Only content and identity are cleared; flags such as hasSettings, ready and the
        // permission booleans keep their values.
        items.clear();
        summary = null;
        identifier = null;
        name = null;
        dates = null;
        publicUrl = null;
        smoochToken = null;
        map = null;
        details = null;
        startPoint = null;
        endPoint = null;
        accessLevel = null;

        // Clearing before dropping the reference means any other holder of the same array also
        // sees it empty.
        if (activeImages != null) {
            activeImages.clear();
        }

        activeImages = null;
    }

    public String publicUrl;

    public final void applySettings(org.json.JSONObject travel) {
        // Missing keys read as false, empty strings or 0 through the opt getters.
        allowTravellerTracking = travel.optBoolean("manage_allow_travellers_tracking");
        promptTravellers = travel.optBoolean("prompt_travellers_before_tracking_gps");
        canCheckIn = travel.optBoolean("user_can_online_check_in");
        smoochToken = travel.optString("smooch_token");
        isTourLeader = travel.optBoolean("is_tour_leader");
        publicUrl = travel.optString("public_url");
        identifier = travel.optString("identifier");
        creatorId = travel.optInt("creator_id");
        loaded = travel.optBoolean("user_can_edit_destination_itinerary");
    }
}
