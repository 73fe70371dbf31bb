/*
 * Lists the current group's contact methods in a dialog and carries out the one the user picks.
 * loadItems parses the group contacts JSON from SharePostDao into ContactItem rows for phone,
 * WhatsApp, SMS, email and website entries, then adds a messenger row when the main voyage has an
 * available item. createAdapter hands that list to ContactAdapter, whose view holders record their
 * bound position and look the item up again on click. A click then dials, messages, opens a link,
 * routes a website deep link through a parent LoginPromptDialog, or starts LoadContactsTask, and
 * logs an analytics event. showContactDialog replaces any dialog already shown under the same tag.
 */
package com.velbevik.view.fragment.picker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.helpers.ErrorMessages;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.RecyclerDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.web.LoginPromptDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ContactOptionsDialog extends RecyclerDialogFragment<ContactOptionsDialog.ContactItem> {

    /**
     * Dismisses any dialog registered under this class's tag before showing a new one, so repeated
     * calls leave one instance; the bundle stays empty because the rows come from storage.
     */
    public static void showContactDialog(FragmentManager manager) {
        BaseDialogFragment.dismissDialog(manager, ContactOptionsDialog.class.toString());
        ContactOptionsDialog dialog = new ContactOptionsDialog();
        Bundle b = new Bundle();
        dialog.setArguments(b);
        dialog.show(manager, ContactOptionsDialog.class.toString());
    }

    @Override
    public final RecyclerView.Adapter createAdapter(ArrayList<ContactItem> items) {
        return new ContactAdapter(items);
    }

    @Override
    public final ArrayList<ContactItem> loadItems() {
        ArrayList<ContactItem> result = new ArrayList<>();
        // running id of the items, also used as their item id
        int flag = 1;

        // With no stored group, or with empty contacts JSON, every channel row is skipped, but the
        // messenger row below can still be added.
        GroupInfo groupInfo = GroupInfo.loadCurrent(SharePostDao.getInstance(getContext()));
        if (groupInfo != null && !StringUtils.isEmpty(groupInfo.groupContacts)) {
            try {
                JSONObject id = new JSONObject(groupInfo.groupContacts);
                JSONArray phones = id.optJSONArray("phone");
                // optJSONArray gives null for a missing or non-array key, and the loop condition
                // treats that as zero entries; getJSONObject throws if an element is not an
                // object.
                for (int index = 0; phones != null && index < phones.length(); index++) {
                    String title = "";
                    JSONObject item = phones.getJSONObject(index);
                    // Only index 0 carries the localized group heading; later entries keep an
                    // empty title, so their header is hidden.
                    if (index == 0) title = getString(R.string.Phone);
                    String value = item.optString("contact_method");
                    String label = item.optString("contact_label");
                    // The fifth argument is the icon text shown on the primary row; flag++ hands
                    // out the next sort order.
                    result.add(new ContactItem(title, value, label, "phone", "/", flag++, index == 0));
                }

                JSONArray wa = id.optJSONArray("whatsapp");
                for (int index = 0; wa != null && index < wa.length(); index++) {
                    String title = "";
                    JSONObject item = wa.getJSONObject(index);
                    if (index == 0) title = getString(R.string.WhatsApp);
                    String value = item.optString("contact_method");
                    String label = item.optString("contact_label");
                    result.add(new ContactItem(title, value, label, "whatsapp", "\u00c6", flag++, index == 0));
                }

                JSONArray sms = id.optJSONArray("sms");
                for (int index = 0; sms != null && index < sms.length(); index++) {
                    String title = "";
                    JSONObject item = sms.getJSONObject(index);
                    if (index == 0) title = getString(R.string.SMS);
                    String value = item.optString("contact_method");
                    String label = item.optString("contact_label");
                    result.add(new ContactItem(title, value, label, "sms", "C", flag++, index == 0));
                }

                JSONArray email = id.optJSONArray("email");
                for (int index = 0; email != null && index < email.length(); index++) {
                    String title = "";
                    JSONObject item = email.getJSONObject(index);
                    if (index == 0) title = getString(R.string.Email);
                    String value = item.optString("contact_method");
                    String label = item.optString("contact_label");
                    result.add(new ContactItem(title, value, label, "email", "\u00f6", flag++, index == 0));
                }

                JSONArray websiteUrls = id.optJSONArray("website");
                // Website values are the only ones rewritten at load time, so the cached currency
                // and the main voyage identifier are read once, and only when website entries
                // exist.
                if (websiteUrls != null) {
                    CurrencyRate cur = CurrencyRate.loadCached(SharePostDao.getInstance(getContext()));
                    String voyageIdentifier = VoyageQueries.getMainVoyageIdentifier(SharePostDao.getInstance(getContext()));
                    String cName = cur != null ? cur.name : "";
                    for (int index = 0; index < websiteUrls.length(); index++) {
                        JSONObject item = websiteUrls.getJSONObject(index);
                        String value = item.optString("contact_method");
                        // Placeholders in the stored URL are filled from the currency name and
                        // voyage identifier, so click handling and analytics see the final URL;
                        // with no cached rate the currency name is empty.
                        value = GuideUtils.replaceTemplatePlaceholders(getContext(), value, cName, voyageIdentifier);
                        String title = "";
                        if (index == 0) title = getString(R.string.Website);
                        String label = item.optString("contact_label");
                        result.add(new ContactItem(title, value, label, "website", "Q", flag++, index == 0));
                    }
                }
            } catch (JSONException e) {
                // A malformed document or element stops the remaining groups but keeps the rows
                // already added, and the error is only logged, so the dialog still opens.
                AppUtils.logError(e, false);
            }
        }

        // The messenger row is built outside the try block, so it depends only on the main voyage
        // having an available item.
        ItineraryDay voyage = VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(getContext()));
        if (voyage != null) {
            DeepLink item = voyage.firstAvailableItem();
            if (item != null) {
                // The host activity must be a BaseMtripActivity; its session locale picks the
                // translation used as the row title.
                BaseMtripActivity mTripActivity = (BaseMtripActivity) getActivity();
                String lang = mTripActivity.getSessionData().locale.getLanguage();
                String title = item.getTranslation(lang);
                String symbols = item.symbol;
                // flag is used without incrementing because this is the last row; type messenger
                // selects the bold typeface on bind and LoadContactsTask on click.
                result.add(new ContactItem(title, "messenger", "", "messenger", symbols, flag, true));
            }
        }

        return result;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public final boolean isLinearLayout() {
        return true;
    }

    /**
     * Renders ContactItem rows and holds the click logic; it reaches the enclosing dialog's
     * activity and fragments through the inner-class reference.
     */
    final class ContactAdapter extends RecyclerView.Adapter {

        private final ArrayList<ContactItem> items;

        private ContactAdapter(ArrayList<ContactItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater view = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = view.inflate(R.layout.item_group_contact_menu, viewGroup, false);
            return new ContactViewHolder(itemView);
        }

        /**
         * @param viewHolder Type: RecyclerView.ViewHolder
         * @param i          Type: int
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Visibility is set in both branches of every check because holders are recycled and
            // may still show a previous row's state.
            ContactItem item = getItem(i);
            if (item == null) return;
            ContactViewHolder holder = (ContactViewHolder) viewHolder;
            holder.position = i;
            // type is true for SMS and WhatsApp, which share the phone layout with header and
            // label but never show their number.
            boolean type = "sms".equalsIgnoreCase(item.type) || "whatsapp".equalsIgnoreCase(item.type);
            if ("phone".equalsIgnoreCase(item.type) || type) {
                if (StringUtils.isEmpty(item.title)) {
                    holder.sectionTitle.setVisibility(View.GONE);
                } else {
                    holder.sectionTitle.setVisibility(View.VISIBLE);
                    holder.sectionTitle.setText(item.title);
                }

                if (StringUtils.isEmpty(item.label)) {
                    holder.itemTitle.setVisibility(View.GONE);
                } else {
                    holder.itemTitle.setVisibility(View.VISIBLE);
                    holder.itemTitle.setText(item.label);
                }

                if (StringUtils.isEmpty(item.value) || type) {
                    holder.contentText.setVisibility(View.GONE);
                } else {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(item.value);
                }
            } else {
                // Email, website and messenger rows hide both headers and show their title in the
                // content line; a row without a title has that line hidden.
                holder.itemTitle.setVisibility(View.GONE);
                holder.sectionTitle.setVisibility(View.GONE);
                if (StringUtils.isEmpty(item.title)) {
                    holder.contentText.setVisibility(View.GONE);
                } else {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(item.title);
                }
            }

            // The icon shows only on a primary row with icon text; INVISIBLE rather than GONE
            // keeps its space in the layout.
            if (item.primary && !StringUtils.isEmpty(item.description)) {
                holder.iconText.setVisibility(View.VISIBLE);
                holder.iconText.setText(item.description);
            } else {
                holder.iconText.setVisibility(View.INVISIBLE);
            }

            // The typeface is reset on every bind so a recycled holder does not keep the messenger
            // row's bold face.
            if ("messenger".equalsIgnoreCase(item.type)) {
                holder.iconText.setTypeface(FontUtils.getKelsonBold(getOuter().getContext()));
            } else {
                holder.iconText.setTypeface(FontUtils.getKelsonRegular(getOuter().getContext()));
            }
        }

        @Override
        public final long getItemId(int position) {
            ContactItem item = getItem(position);
            return item != null ? item.sortOrder : -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        final ContactItem getItem(int index) {
            // Returns null for a negative or out-of-range index or a null list, which callers
            // treat as nothing to bind or click.
            return (index >= 0) && (items != null) && (index < items.size()) ? items.get(index) : null;
        }

        private ContactOptionsDialog getOuter() {
            return ContactOptionsDialog.this;
        }

        final class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView contentText, sectionTitle, itemTitle, iconText;
            public int position;

            public ContactViewHolder(View itemView) {
                super(itemView);
                contentText = (TextView) itemView.findViewById(R.id.group_contact_item_content_tv);
                sectionTitle = (TextView) itemView.findViewById(R.id.group_contact_section_title_Tv);
                itemTitle = (TextView) itemView.findViewById(R.id.group_contact_item_title_tv);
                iconText = (TextView) itemView.findViewById(R.id.iconITV);
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View view) {
                ContactItem item = getItem(position);
                if (item != null) {
                    // itemId starts as the stored value and is what analytics reports; value holds
                    // the type for the event category.
                    String itemId = item.value;
                    String value = item.type;
                    boolean isClosed = false;
                    if ("sms".equalsIgnoreCase(item.type)) {
                        String phoneNum = ErrorMessages.formatPhone(item.value);
                        AppUtils.handleContactAction(item.type, phoneNum, (BaseMtripActivity) getActivity());
                    } else if ("whatsapp".equalsIgnoreCase(item.type)) {
                        // The formatted number fills the link template, and the link, not the
                        // number, is passed on and logged.
                        itemId = String.format("https://wa.me/%s", ErrorMessages.formatPhone(item.value));
                        AppUtils.handleContactAction(item.type, itemId, (BaseMtripActivity) getActivity());
                    } else if ("messenger".equalsIgnoreCase(item.type)) {
                        // The dialog is not dismissed here; the task dismisses it after opening
                        // the agency screen.
                        new LoadContactsTask(ContactOptionsDialog.this).execute();
                    } else if ("website".equalsIgnoreCase(item.type) && getParentFragment() instanceof LoginPromptDialog) {
                        LoginPromptDialog loginPromptDialog = (LoginPromptDialog) getParentFragment();
                        // The URL is parsed into a DeepLink whose type picks the action in the
                        // parent; if the parent's activity is gone nothing runs, yet this dialog
                        // is still closed below.
                        DeepLink linkExtraData = new DeepLink(item.value);
                        if (!loginPromptDialog.isActivityUnavailable()) {
                            switch (linkExtraData.type) {
                                case 2430981:
                                case 2430982:
                                case 2430983:
                                case 2430985:
                                case 2430989:
                                    // A contact link opens a new ContactOptionsDialog under the
                                    // parent's child fragment manager; any other link of these
                                    // types loads its URL in the parent.
                                    if (linkExtraData.isContact()) {
                                        FragmentManager fm = loginPromptDialog.getChildFragmentManager();
                                        ContactOptionsDialog.showContactDialog(fm);
                                    } else {
                                        loginPromptDialog.loadPage(linkExtraData.url);
                                    }
                                    break;
                                case 2430984:
                                    // The connection check is skipped when the parent is hosted in
                                    // GuideVoyageActivity; the parent is dismissed either way.
                                    if (!(loginPromptDialog.getActivity() instanceof GuideVoyageActivity)) {
                                        loginPromptDialog.checkConnection();
                                    }
                                    loginPromptDialog.dismiss();
                                    break;
                                case 2430986:
                                case 2430988:
                                    loginPromptDialog.loadPage(linkExtraData.url);
                                    break;
                                case 2430987:
                                    // Shows a logout confirmation in the parent's child fragment
                                    // manager.
                                    MessageDialog.showWithFlag(loginPromptDialog.getChildFragmentManager(), loginPromptDialog.getString(R.string.Logout),
                                            loginPromptDialog.getString(R.string.Cancel), loginPromptDialog.getString(R.string.Log_out_from_account),
                                            R.string.Log_out_from_account, false, null);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Only this branch closes the dialog directly, after the analytics event
                        // is sent.
                        isClosed = true;
                    } else {
                        AppUtils.handleContactAction(item.type, item.value, (BaseMtripActivity) getActivity());
                    }

                    if ("website".equalsIgnoreCase(item.type)) {
                        // Every website row reports the https form of its URL, whichever branch
                        // handled the click.
                        itemId = GuideUtils.toHttpsUrl(item.value);
                    }

                    view.getContext();
                    // Example: a WhatsApp row logs its chat link as item id and item name, with
                    // category customer_service__whatsapp.
                    new EventBuilder().put("item_id", itemId)
                            .put("item_name", itemId)
                            .send("item_category", "customer_service__" + value);

                    if (isClosed) {
                        dismiss();
                    }
                }
            }
        }
    }

    public final static class ContactItem {

        /**
         * description holds the icon text shown on primary rows; title is the section heading for
         * phone-style rows and the row text for the other types.
         */
        final String value, label, type, title, description;
        final int sortOrder;
        /**
         * True only for the first entry of each group and for the messenger row.
         */
        final boolean primary;

        ContactItem(String title, String value, String label, String type, String description, int sortOrder, boolean primary) {
            this.value = value;
            this.label = label;
            this.type = type;
            this.sortOrder = sortOrder;
            this.primary = primary;
            this.title = title;
            this.description = description;
        }
    }
}
