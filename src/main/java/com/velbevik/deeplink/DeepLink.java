package com.velbevik.deeplink;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.http.HttpUtils;
import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Utils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.prompt.ResultDialogFragment;
import com.velbevik.view.fragment.chat.sdk.ui.ChatHomeFragment;
import com.velbevik.view.fragment.dialog.ShareDialog;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.dialog.LinkListDialog;
import com.velbevik.view.fragment.document.GuideDocumentsFragment;
import com.velbevik.view.fragment.expenses.ExpensesListDialog;
import com.velbevik.view.fragment.picker.ContactOptionsDialog;
import com.velbevik.view.fragment.document2.DocumentPickerDialog;
import com.velbevik.view.fragment.setting.MoreDialogFragment;
import com.velbevik.view.fragment.setting.ContactHelpDialog;
import com.velbevik.view.navigation.NavigationActions;
import com.velbevik.view.navigation.FirebaseTokenTask;
import com.velbevik.view.navigation.ChatTask;
import com.velbevik.view.navigation.AndroidDocTask;
import com.velbevik.view.navigation.LoadGuidesTask;
import com.velbevik.view.navigation.TourLeaderTask;
import com.velbevik.view.navigation.PartnerSsoTask;
import com.velbevik.view.navigation.PartnerStiTask;
import com.velbevik.view.navigation.AboutTripTask;
import com.velbevik.view.web.WebViewDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public final class DeepLink implements Parcelable {
    /**
     * JSON array from the item's "document" key. It is parcelled as its string form, or as an
     * empty string when null.
     */
    public JSONArray document;
    /**
     * Per-key text read by getTranslation, which falls back to name when a key has no usable
     * entry.
     */
    private JSONObject translations;
    /**
     * Starts true, but the JSON constructor overwrites it with optBoolean, which gives false when
     * "isFunctionality" is missing.
     */
    public boolean functionality = true;

    /**
     * Set only by the int constructor (which the String constructor also uses) and by the Parcel
     * constructor. JSON-built links keep 0. Article links pass it to AppUtils.openUrl.
     */
    public int type;
    public String url;
    public String symbol;
    public String name;
    /**
     * documentUrl and documentKey are set only by the JSON constructor, and only when "document"
     * is an object with a "url" and the item has no url of its own.
     */
    public String documentUrl;
    public String documentKey;

    /**
     * Reads fields in exactly the order writeToParcel writes them. An empty string for document or
     * translations means null. Malformed JSON is logged and the field left null, but reading
     * continues so later fields stay aligned.
     */
    public DeepLink(final Parcel in) {
        name = in.readString();
        symbol = in.readString();
        url = in.readString();

        try {
            final String strDoc = in.readString();
            if (!StringUtils.isEmpty(strDoc))
                document = new JSONArray(strDoc);
        } catch (final Exception e) {
            AppUtils.logError(e, false);
        }

        try {
            final String strTransl = in.readString();
            if (!StringUtils.isEmpty(strTransl))
                translations = new JSONObject(strTransl);
        } catch (final Exception e) {
            AppUtils.logError(e, false);
        }
        // writeToParcel stores the flag as 1 or 0, so only 1 reads back as true.
        functionality = in.readInt() == 1;
        type = in.readInt();
        documentUrl = in.readString();
        documentKey = in.readString();
    }

    /**
     * A null or empty object leaves every field at its default, including a null url. The
     * url-based methods call startsWith on url, so they need it set.
     */
    public DeepLink(final JSONObject json) {
        if (json != null && json.length() > 0) {
            document = json.optJSONArray("document");
            // Missing key yields false here, overriding the field's true default.
            functionality = json.optBoolean("isFunctionality");
            name = json.optString("name");
            symbol = json.optString("symbol");
            translations = json.optJSONObject("translations");

            url = json.optString("url");
            // "document" may hold an object instead of an array, in which case optJSONArray above
            // returned null. Example: {"document":{"url":"u","id":7}} with no url gives url
            // AND_DOC, documentUrl "u" and documentKey "doc_7". A missing id gives "doc_0". open
            // then routes the link to AndroidDocTask.
            if (StringUtils.isEmpty(url) && json.has("document")) {
                final JSONObject doc = json.optJSONObject("document");
                if (doc != null && doc.has("url")) {
                    url = "mtrip://and_doc";
                    documentUrl = doc.optString("url");
                    documentKey = "doc_" + doc.optInt("id");
                }
            }
        }
    }

    /**
     * Wraps a raw link using the fixed type passed to the int constructor. Name, symbol and
     * translations stay null.
     */
    public DeepLink(final String link) {
        this(2430988);
        url = link;
    }

    public DeepLink(final int type) {
        this.type = type;
    }

    /**
     * Null JSON fields are written as "", which the reading constructor's isEmpty check turns back
     * into null. Any change to this order must be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(symbol);
        dest.writeString(url);

        dest.writeString(document != null ? document.toString() : "");
        dest.writeString(translations != null ? translations.toString() : "");
        dest.writeInt(functionality ? 1 : 0);
        dest.writeInt(type);
        dest.writeString(documentUrl);
        dest.writeString(documentKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeepLink> CREATOR = new Creator<DeepLink>() {
        @Override
        public DeepLink createFromParcel(final Parcel in) {
            return new DeepLink(in);
        }

        @Override
        public DeepLink[] newArray(final int size) {
            return new DeepLink[size];
        }
    };

    public boolean isInternalLink() {
        return !isGuideDocuments() &&
                !isContact() &&
                !isBookingOptions() &&
                !url.startsWith("http") &&
                !isDeeplink() &&
                !isArticle();
    }

    private boolean isGuideDocuments() {
        return GUIDE_DOCUMENTS.equalsIgnoreCase(url);
    }

    public boolean isContact() {
        return CONTACT.equalsIgnoreCase(url);
    }

    public boolean isBookingOptions() {
        return BOOKING_OPTIONS.equalsIgnoreCase(url);
    }

    private boolean isDeeplink() {
        return url.startsWith("mtrip://deeplink");
    }

    private boolean isArticle() {
        return url.startsWith("mtrip://article");
    }

    /**
     * Returns the translation for key when present and non-empty, otherwise name. Example: with
     * translations {"fr":""}, getTranslation("fr") returns name.
     */
    public String getTranslation(final String key) {
        String result = null;
        if (translations != null && translations.has(key)) {
            result = translations.optString(key);
        }

        return !StringUtils.isEmpty(result) ? result : name;
    }


    public boolean isTourLeader() {
        return TOUR_LEADER.equalsIgnoreCase(url);
    }

    /**
     * Prefix match, so a link with a query suffix still counts. The equalsIgnoreCase checks need
     * the whole url to match.
     */
    public boolean isAirportSso() {
        return url.startsWith("mtrip://schiphol_sso");
    }

    public boolean isAddVoyageItems() {
        return ADD_VOYAGE_ITEMS.equalsIgnoreCase(url);
    }

    public boolean isExpenseAppLink() {
        return url.startsWith("concurmobile://");
    }

    /**
     * Prefix match, unlike the exact checks around it.
     */
    public boolean isMessageAgency() {
        return url.startsWith(MESSAGE_AGENCY);
    }

    public boolean isAboutTrip() {
        return ABOUT_TRIP.equalsIgnoreCase(url);
    }

    /**
     * Static and checks its argument, not this link's url. Null or empty input gives false.
     */
    public static boolean isWhatsAppLink(final String url) {
        return !StringUtils.isEmpty(url) && url.startsWith(WHATS_APP_URL);
    }

    public boolean isExploreMap() {
        return EXPLORE_MAP.equalsIgnoreCase(url);
    }

    public boolean isVcc() {
        return VCC.equalsIgnoreCase(url);
    }

    final boolean isCached(final Context context) {
        if (url.startsWith("http")) return true;

        final int index = url.indexOf("?");
        if (index > 0) {
            return AppPreferences.getInstance(context).deepLinks.contains(url.substring(0, index));
        } else {
            if(url.startsWith(CHANNEL_CATEGORY_URL)) return true;
            if(isArticle()) return true;
            return AppPreferences.getInstance(context).deepLinks.contains(url);
        }
    }

    /**
     * Does nothing for a null activity. Otherwise it tests url in a fixed else-if order where the
     * first match wins, so prefix tests placed earlier shadow later checks. A url matching no
     * branch and not starting with "http" or the article prefix does nothing.
     */
    public void open(final BaseMtripActivity activity, final boolean isEditMode) {
        if (null == activity)
            return;

        final Context context = activity.getApplicationContext();
        final EventBuilder eventBuilder = new EventBuilder()
                .put(FirebaseAnalytics.Param.ITEM_ID, this.name)
                .put(FirebaseAnalytics.Param.ITEM_NAME, this.name)
                .put(FirebaseAnalytics.Param.ITEM_CATEGORY, "menu_item");

        if (isVcc()) {
            DocumentPickerDialog.show(activity.getSupportFragmentManager());
        } else if (IMPORT_TRIP.equalsIgnoreCase(url)) {
            AppNavigator.openTravelLogin(activity, 48974686);
        } else if (this.isWhatsAppLink(url)) {
            AppNavigator.openUrlInBrowser(url, activity);
        } else if (CHAT_SDK.equalsIgnoreCase(url)) {
            // A signed-in, non-anonymous user with a uid goes straight to the chat home. Otherwise
            // a GET is sent asynchronously with FirebaseTokenTask as its callback, using the
            // Base64 of the stored authentication token as the Authorization header. Any exception
            // is only logged, so nothing is shown.
            final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            boolean authorized = currentUser != null && !currentUser.isAnonymous() && !StringUtils.isEmpty(currentUser.getUid());
            if (authorized) {
                ChatHomeFragment.show(activity.getSupportFragmentManager());
            } else {
                final FirebaseTokenTask requestTask = new FirebaseTokenTask(activity);
                Context appContext = activity.getApplicationContext();

                try {
                    final UserProfile profile = AppPreferences.getInstance(appContext).loadUserInfo(appContext);
                    final JSONObject headers = new JSONObject();
                    headers.put("Authorization", Base64Utils.encode(profile.getAuthenticationToken(appContext).getBytes(StandardCharsets.UTF_8)));
                    headers.put("Content-Type", "application/json");
                    HttpUtils.sendAsync("https://api.travelguide.example/v1/travelers/firebase_auth_token", "", headers, "GET", requestTask, appContext);
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        } else if (ATRIIS_SSO.equalsIgnoreCase(url)) {
            // Builds a Basic Authorization header from the stored authentication token and opens
            // the SSO endpoint in a WebViewDialog. If loading the profile or token throws, the
            // error is logged and no dialog opens.
            final Context appContext = activity.getApplicationContext();
            final HashMap<String, String> headers = new HashMap<>();

            try {
                final UserProfile profile = AppPreferences.getInstance(appContext).loadUserInfo(appContext);
                headers.put("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(appContext).getBytes(StandardCharsets.UTF_8)));
                headers.put("Content-Type", "application/json");

                WebViewDialog.showDialog(activity.getSupportFragmentManager(),
                        -1, String.format("https://%s/travelers/atriis_sso_auth", "www.travelguide-web.example"),
                        true, null, "", false, -18, null, false, -1, false,
                        true, headers, true, false, false);
            } catch (final Exception e) {
                AppUtils.logError(e, false);
            }
        } else if (UMBRELLA_SSO.equalsIgnoreCase(url) || SCHIPHOL_UMBRELLA_SSO.equalsIgnoreCase(url)) {
            // Both umbrella constants share this branch, with the same header scheme as the branch
            // above but a different endpoint.
            final Context appContext = activity.getApplicationContext();
            final HashMap<String, String> headers = new HashMap<>();

            try {
                final UserProfile profile = AppPreferences.getInstance(appContext).loadUserInfo(appContext);
                headers.put("Authorization", "Basic " + Base64Utils.encode(profile.getAuthenticationToken(appContext).getBytes(StandardCharsets.UTF_8)));
                headers.put("Content-Type", "application/json");

                WebViewDialog.showDialog(activity.getSupportFragmentManager(),
                        -1, String.format("https://%s/v1/travelers/umbrella_sso_auth", "api.travelguide.example"),
                        true, null, "", false, -18, null, false, -1, false,
                        true, headers, true, false, false);
            } catch (final Exception e) {
                AppUtils.logError(e, false);
            }
        } else if ("mtrip://claire_chat".equalsIgnoreCase(url)) {
            new ChatTask(activity).execute();
        } else if (isContact()) {
            ContactOptionsDialog.showContactDialog(activity.getSupportFragmentManager());
        } else if (url.startsWith(CHANNEL_CATEGORY_URL)) {
            final String categoryId;

            if (!StringUtils.isEmpty(url)) {
                try {
                    categoryId = url.substring(URL_SUBSTRING_POSITION);
                    ResultDialogFragment.show(activity.getSupportFragmentManager(), this.name, null, String.valueOf(Integer.valueOf(categoryId)));
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        } else if (EXPENSE.equalsIgnoreCase(url)) {
            ExpensesListDialog.show(activity.getSupportFragmentManager());
        } else if (SHARE_NO_SOCIAL_NETWORK.equalsIgnoreCase(url)) {
            ShareDialog.showDialog(activity.getSupportFragmentManager(), true);
        } else if (SHARE.equalsIgnoreCase(url)) {
            ShareDialog.showDialog(activity.getSupportFragmentManager(), false);
        } else if (AND_DOC.equalsIgnoreCase(url)) {
            new AndroidDocTask(this, activity).execute();
        } else if (SETTINGS.equalsIgnoreCase(url)) {
            MoreDialogFragment.showDialog(activity.getSupportFragmentManager());
        } else if (LOAD_GUIDES.equalsIgnoreCase(url)) {
            new LoadGuidesTask(activity).execute();
        } else if (AGENCY_INFO.equalsIgnoreCase(url)) {
            AppNavigator.openYourAgency(activity);
        } else if (isTourLeader()) {
            new TourLeaderTask(activity).execute();
        } else if (isAirportSso()) {
            new PartnerSsoTask(this, activity).execute();
        } else if ("mtrip://schiphol_sti".equalsIgnoreCase(url)) {
            new PartnerStiTask(activity).execute();
        } else if (this.isExploreMap()) {
            NavigationActions.startNavigation(activity);
        } else if (this.isAddVoyageItems()) {
            // The dialog opens only when the connection check passes. Otherwise that check shows
            // the not-connected message.
            if (activity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
                AddItemDialog.showDialog(activity.getSupportFragmentManager());
            }
        } else if (JOURNAL.equalsIgnoreCase(url)) {
            AppNavigator.openJournalMain(activity);
        } else if (this.isBookingOptions()) {
            LinkListDialog.showList(activity.getSupportFragmentManager());
        } else if ("mtrip://elegantresorts_24help".equalsIgnoreCase(url)) {
            ContactHelpDialog.showDialog(activity.getSupportFragmentManager());
        } else if (isExpenseAppLink()) {
            // Opens another installed app by its package id through AppUtils.launchApp.
            AppUtils.launchApp("com.concur.breeze", activity, false);
        } else if (isDeeplink()) {
            // the "ap" query parameter carries the url to open
            final HashMap<String, String> params = AppUtils.parseQueryParams(url);
            // When "ap" is missing or empty, the link does nothing.
            if (!StringUtils.isEmpty(params.get("ap"))) {
                AppNavigator.openUrl(params.get("ap"), activity);
            }
        } else if (this.isGuideDocuments()) {
            GuideDocumentsFragment.launch(activity.getSupportFragmentManager(), isEditMode);
        } else if (isMessageAgency()) {
            AppNavigator.openYourAgency(activity);
        } else if (isAboutTrip()) {
            new AboutTripTask(activity).execute();
        } else {
            // The "---autolog---" placeholder is replaced with the user's authentication token and
            // written back into url. showSavedText then receives this link with the substituted
            // address.
            if (!StringUtils.isEmpty(url) && url.startsWith("https://www.partner-portal.example")) {
                final UserProfile profile = AppPreferences.getInstance(context).loadUserInfo(context);
                url = url.replace("---autolog---", profile.getAuthenticationToken(context));
                NavigationActions.showSavedText(activity, this);
            } else if (isArticle()) {
                AppUtils.openUrl(url, activity, type, false, false);
            } else if (!StringUtils.isEmpty(url) && url.startsWith("http")) {
                NavigationActions.showSavedText(activity, this);
            }
        }
    }

    // Constants  ----------------------------------------------------
    private final static String AND_DOC = "mtrip://and_doc";
    private static final String ATRIIS_SSO = "mtrip://atriis_sso";
    private final static String GUIDE_DOCUMENTS = "mtrip://guide_documents";
    private static final String UMBRELLA_SSO = "mtrip://umbrella_sso";
    private static final String SCHIPHOL_UMBRELLA_SSO = "mtrip://schiphol_umbrella_sso";
    private final static String CHANNEL_CATEGORY_URL = "mtrip://chanel_category";
    private static final String WHATS_APP_URL = "https://wa.me/";
    /**
     * Start index of the category id in channel category links: the length of CHANNEL_CATEGORY_URL
     * plus one separator character.
     */
    private static final int URL_SUBSTRING_POSITION = 24;
    private static final String CONTACT = "mtrip://contact";
    private static final String BOOKING_OPTIONS = "mtrip://booking_options";
    private static final String TOUR_LEADER = "mtrip://tour_leader";
    private static final String ADD_VOYAGE_ITEMS = "mtrip://add_voyage_items";
    private static final String MESSAGE_AGENCY = "mtrip://message_agency";
    private static final String ABOUT_TRIP = "mtrip://about_trip";
    private static final String EXPLORE_MAP = "mtrip://explore_map";
    private static final String VCC = "mtrip://vcc";
    private static final String IMPORT_TRIP = "mtrip://import_trip";
    private static final String CHAT_SDK = "mtrip://chatsdk";
    private static final String EXPENSE = "mtrip://expense";
    private static final String SHARE_NO_SOCIAL_NETWORK = "mtrip://share_no_social_network";
    private static final String SHARE = "mtrip://share";
    private static final String SETTINGS = "mtrip://settings";
    private static final String LOAD_GUIDES = "mtrip://load_guides";
    private static final String AGENCY_INFO = "mtrip://agency_info";
    private static final String JOURNAL = "mtrip://journal";
}
