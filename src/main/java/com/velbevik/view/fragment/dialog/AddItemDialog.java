/*
 * Builds and shows a full-screen list of the kinds of entry that can be added to the current trip,
 * grouped under header rows. The rows are built by loadData from the main voyage details and the
 * current group, and createAdapter wraps them in ItemAdapter, which maps each row key to one of
 * three view types: header, email-forwarding card or selectable item. While building the list, the
 * fragment stores the trip start and end times and the two email strings, and the view holders
 * read them later. A tap on an item either opens the calendar agenda for the trip range or hands
 * the item key to the parent fragment or activity, whichever implements OnItemSelectedListener.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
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
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.agenda.AgendaListDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to select an item to add in the travel.
 */
public class AddItemDialog extends RecyclerBaseFragment
{
    /**
     * Keys of the header rows; getItemViewType matches them ignoring case to give view type 3.
     */
    private static String CALENDAR_IMPORT_HEADER = "header_calendar_import";
    private static String MANUAL_ADDING_HEADER = "header_manual_adding";
    private static String EMAIL_FORWARDING_HEADER = "header_email_forwarding";

    /**
     * Start date of the travel in ms.
     */
    private long tripStartMillis;
    /**
     * End date of the travel in ms.
     */
    private long tripEndMillis;
    /**
     * Group email shown and copied by the forwarding card; set in buildItems and cleared in
     * onDestroy.
     */
    private String userEmail;
    /**
     * Email read from the stored user info and inserted into the send-from instruction on the
     * forwarding card.
     */
    private String forwardingAddress;

    /**
     * Triggered when one item of the list is selected. For example, if "accommodation" is clicked, this method is
     * called with "accommodation" as parameter.
     */
    public interface OnItemSelectedListener
    {
        void onItemSelected(final String item);
    }

    /**
     * Shows the dialog only if no fragment is registered under this class's tag; if that lookup
     * throws, the error is logged and the dialog is shown anyway.
     */
    public static void showOnce(FragmentManager fm)
    {
        try
        {
            if (fm.findFragmentByTag(AddItemDialog.class.toString()) != null)
            {
                return;
            }
        }
        catch (Exception e)
        {
            AppUtils.logError(e, false);
        }

        showDialog(fm);
    }

    /**
     * Asks BaseDialogFragment to dismiss any dialog under this class's tag, then shows a new
     * full-screen instance under that same tag.
     */
    public static void showDialog(FragmentManager fm)
    {
        BaseDialogFragment.dismissDialog(fm, AddItemDialog.class.toString());

        final AddItemDialog calendarDialog = new AddItemDialog();
        calendarDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        calendarDialog.setArguments(new Bundle());

        calendarDialog.show(fm, AddItemDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The white background is applied only when recyclerView is already set at the time the
        // dialog is created.
        if (recyclerView != null)
        {
            recyclerView.setBackgroundColor(Color.WHITE);
        }

        return dialog;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);

        // The back button dismisses this dialog through AddItemDismissClickListener.
        rootView.findViewById(R.id.backBtn).setOnClickListener(new AddItemDismissClickListener(this));

    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader)
    {
        // When the loader resets, the adapter is dropped so the list no longer holds the old rows;
        // this is skipped once the activity is unavailable.
        if (recyclerView != null && !isActivityUnavailable())
        {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Builds the items shown in the list.
     */
    @Override
    protected final Object loadData()
    {
        return buildItems();
    }

    @Override
    protected final RecyclerView.Adapter createAdapter(Object data)
    {
        // The unchecked cast relies on loadData returning the ArrayList built by buildItems.
        ArrayList<AddItem> items = (ArrayList<AddItem>) data;

        return new ItemAdapter(items);
    }

    /**
     * Rows come in this order: optional email forwarding section, optional calendar section, then
     * the manual adding section, each row carrying its position as subjectId. Example: with both
     * emails set and calendar import allowed, forwarding takes 1 and 2, calendar 3 and 4, the
     * manual header 5, and accommodation, flight, car and train 6 to 9.
     */
    private ArrayList<AddItem> buildItems()
    {
        ArrayList<AddItem> data = new ArrayList<>();

        Cursor cursor = null;

        try
        {
            final Context context = getContext();
            // The main voyage details decide which optional sections appear; when they are null,
            // only the manual header and its four transport rows are built.
            final ItineraryDay summary = VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(((BaseMtripActivity)getActivity()).getApplicationContext()));
            // Next subjectId to assign; it jumps to 3 when the forwarding rows take 1 and 2.
            int position = 1;
            if (summary != null)
            {
                GroupInfo group = GroupInfo.loadCurrent(SharePostDao.getInstance(getContext()));

                if (summary.dates != null)
                {
                    // dates[0] and dates[1] are read as start and end, and the end is moved to the
                    // end of its day so the range passed to AgendaListDialog covers the whole last
                    // day.
                    tripStartMillis = summary.dates[0].getTime();
                    tripEndMillis = TimeUtils.endOfDay(summary.dates[1].getTime());
                }

                // A missing group gives an empty email, which leaves out the forwarding section.
                userEmail = group != null ? group.email : "";
                forwardingAddress = AppPreferences.getInstance(context).loadUserInfo(context).getEmail(context);
                // Both emails must be non-empty; the card row is keyed forward_email so
                // getItemViewType gives it view type 1.
                if (!StringUtils.isEmpty(userEmail) && !StringUtils.isEmpty(forwardingAddress))
                {
                    data.add(new AddItem(EMAIL_FORWARDING_HEADER,
                            getString(R.string.Email_forwarding), 1, context));
                    data.add(new AddItem("forward_email",
                            getString(R.string.Accommodation), 2, context));
                    position = 3;
                }
            }

            if (summary != null && summary.canImportCalendarEvents)
            {
                // The calendar item row uses the constructor with an explicit icon string instead
                // of the key-based transport icon.
                data.add(new AddItem(CALENDAR_IMPORT_HEADER,
                        getString(R.string.Calendar_import), position++, context));
                data.add(new AddItem("add_from_calendar",
                        getString(R.string.Add_from_calendar), position++, "'", context));
            }

            data.add(new AddItem(MANUAL_ADDING_HEADER, getString(R.string.Manual_adding), position++, context));

            data.add(new AddItem("accommodation", getString(R.string.Accommodation), position++, context));
            data.add(new AddItem("Plane", getString(R.string.Flight), position++, context));
            data.add(new AddItem("Car", getString(R.string.Car_rental), position++, context));
            data.add(new AddItem("Train", getString(R.string.Train), position++, context));

            // Restaurant, meeting and activity appear only when the voyage allows creating events;
            // activity takes the current position without incrementing it.
            if (summary != null && summary.canCreateEvents)
            {
                data.add(new AddItem("restaurant", getString(R.string.Restaurant), position++, context));
                data.add(new AddItem("meeting", getString(R.string.Meeting), position++, context));
                data.add(new AddItem("activity", getString(R.string.Activity), position, context));
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the rows built so far are still returned, so the list can
            // be partial.
            AppUtils.logError(e, false);
        }
        finally
        {
            AppUtils.closeCursor(cursor);
        }

        return data;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops the email strings that EmailViewHolder reads.
        userEmail = null;
        forwardingAddress = null;
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.add_item_to_travel_dialog;
    }

    /**
     * Adapter of the recycle view list.
     */
    protected final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Label colours for enabled and disabled item rows, resolved once from the fragment
         * context when the adapter is built.
         */
        final int darkGreyColor;
        final int lightGreyColor;

        private final List<AddItem> items;

        private ItemAdapter(final List<AddItem> items)
        {
            this.items = items;

            darkGreyColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
            lightGreyColor = ContextCompat.getColor(getContext(), R.color.lightGreyColor);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType)
        {
            // Picks the row layout from getItemViewType: 3 gives a header, 1 the email card, and
            // any other value a navigation item row.
            final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RecyclerView.ViewHolder avh;

            if (viewType == 3)
            {
                final View root = inflater.inflate(R.layout.add_item_to_travel_header_row, vg, false);

                avh = new HeaderViewHolder(root);
            }
            else if (viewType == 1)
            {
                final View root = inflater.inflate(R.layout.forward_email_layout, vg, false);
                avh = new EmailViewHolder(root);
            }
            else
            {
                // create a new view
                final View root = inflater.inflate(R.layout.list_view_v3_item_navigation, vg, false);
                avh = new ItemViewHolder(root);
            }

            return avh;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The email card is not bound here; its content is set once in the EmailViewHolder
            // constructor from userEmail and forwardingAddress.
            final int viewType = getItemViewType(position);
            if (viewType == 3)
            {
                final AddItem item = getItem(position);
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.setTitle(item.title);
            }
            else if (viewType != 1)
            {
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                final AddItem item = getItem(position);
                // getItem gives null past the end of the list, in which case the holder keeps
                // whatever it showed before.
                if (item != null)
                {
                    itemViewHolder.itemKey = item.key;

                    itemViewHolder.iconView.setEnabled(item.enabled);
                    itemViewHolder.labelView.setEnabled(item.enabled);

                    // The icon always uses the item's secondary colour, while the label colour
                    // follows the enabled flag.
                    itemViewHolder.iconView.setTextColor(item.secondaryColor);

                    if (item.enabled)
                    {
                        itemViewHolder.labelView.setTextColor(darkGreyColor);
                    }
                    else
                    {
                        itemViewHolder.labelView.setTextColor(lightGreyColor);
                    }

                    itemViewHolder.iconView.setText(item.symbol);
                    itemViewHolder.labelView.setText(item.title);
                }
            }
        }

        @Override
        public final int getItemViewType(int position)
        {
            // Header keys give 3, forward_email gives 1, and any other key or a missing item gives
            // 2; keys are compared ignoring case.
            final AddItem item = getItem(position);
            if (item != null)
            {
                if (CALENDAR_IMPORT_HEADER.equalsIgnoreCase(item.key) || MANUAL_ADDING_HEADER.equalsIgnoreCase(item.key)
                        || EMAIL_FORWARDING_HEADER.equalsIgnoreCase(item.key))
                {
                    return 3;
                }
                else if ("forward_email".equalsIgnoreCase(item.key))
                {
                    return 1;
                }
                else
                {
                    return 2;
                }
            }
            else
            {
                return 2;
            }
        }

        @Override
        public final int getItemCount()
        {
            // A null list is shown as an empty list.
            if (items != null)
            {
                return items.size();
            }

            return 0;
        }

        private AddItem getItem(final int i)
        {
            // Returns null instead of throwing for an index at or beyond the list size.
            return items != null && i < items.size() ? items.get(i) : null;
        }

        /**
         * Card showing the forwarding email with a copy action; the email text and the copy button
         * share the same click handler.
         */
        final class EmailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public TextView emailView;
            public TextView userEmailView;

            public EmailViewHolder(final View view)
            {
                super(view);


                emailView = (TextView) view.findViewById(R.id.emailTV);
                emailView.setText(userEmail);
                emailView.setOnClickListener(this);

                // The copy button is made visible only when there is an email to copy.
                if (!StringUtils.isEmpty(userEmail))
                {
                    final View copyButton = view.findViewById(R.id.copyEmailTV);
                    copyButton.setVisibility(View.VISIBLE);
                    copyButton.setOnClickListener(this);
                }



                final TextView forwardInsTv = (TextView) view.findViewById(R.id.forwardInsTv);
                forwardInsTv.setText(getString(R.string.Forward_your_confirmation_email_to_STRING,
                        ""));

                userEmailView = (TextView) view.findViewById(R.id.userEmailTV);
                // Names forwardingAddress as the address the confirmation must be sent from.
                userEmailView.setText(getString(R.string.Please_make_sure_to_send_it_from_STRING__and_that_the_booking_dates_fall_within_the_trip_dates,
                        forwardingAddress));
            }

            @Override
            public final void onClick(final View view)
            {
                // Nothing is copied when the email is empty.
                if (StringUtils.isEmpty(userEmail))
                {
                    return;
                }

                // The clipboard manager is fetched on the main thread and captured by the task
                // below.
                final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                // Copy in the background; clipboard errors are caught and logged.
                AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>()
                {

                    @Override
                    protected Boolean doInBackground(final Void... params)
                    {
                        return copyToClipboard();
                    }

                    @Override
                    protected void onPostExecute(final Boolean hasBeenCopied)
                    {
                        super.onPostExecute(hasBeenCopied);

                        // The clicked view is re-enabled only after a successful copy and only
                        // while the activity is still available.
                        if (!isActivityUnavailable() && hasBeenCopied != null && hasBeenCopied)
                        {
                            GuideUtils.showShortToastRes(getActivity(), R.string.Email_has_been_copied_to_your_clipboard);
                            view.setEnabled(true);
                        }
                    }

                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();

                        // Disables the clicked view while the copy runs so repeated taps do not
                        // start overlapping tasks.
                        view.setEnabled(false);
                    }

                    private Boolean copyToClipboard()
                    {
                        // Puts userEmail on the clipboard as a plain-text clip labelled text; any
                        // exception is logged and reported as false.
                        try
                        {
                            final ClipData clip = ClipData.newPlainText("text", userEmail);
                            clipboard.setPrimaryClip(clip);
                            return true;
                        }
                        catch (Exception ex)
                        {
                            AppUtils.logError(ex, false);
                        }

                        return false;
                    }
                };

                asyncTask.execute();
            }
        }

        /**
         * Navigation row whose click behaviour depends on itemKey, which is set during binding.
         */
        final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {

            public String itemKey;

            public TextView iconView;
            public TextView labelView;

            public ItemViewHolder(final View view)
            {
                super(view);

                view.setOnClickListener(this);
                view.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection);

                //icon
                iconView = (TextView) view.findViewById(R.id.iconITV);
                // The icon is drawn as a glyph in the icon typeface, so the symbol text from
                // AddItem shows as an icon.
                iconView.setTypeface(FontUtils.getIconTypeface(getContext()));
                iconView.setBackgroundColor(Color.TRANSPARENT);

                //label
                labelView = (TextView) view.findViewById(R.id.itemBtn1);
            }

            @Override
            public final void onClick(final View view)
            {
                // add_from_calendar opens the agenda list for the trip range stored by buildItems.
                // Any other non-empty key goes to the parent fragment if it implements
                // OnItemSelectedListener, otherwise to the activity, and is dropped if neither
                // does.
                if ("add_from_calendar".equalsIgnoreCase(itemKey))
                {
                    AgendaListDialog.showDialog(getActivity().getSupportFragmentManager(), tripStartMillis, tripEndMillis);
                }
                else if (!StringUtils.isEmpty(itemKey))
                {
                    if (getParentFragment() instanceof OnItemSelectedListener)
                    {
                        ((OnItemSelectedListener) getParentFragment()).onItemSelected(itemKey);
                    }
                    else if (getActivity() instanceof OnItemSelectedListener)
                    {
                        ((OnItemSelectedListener) getActivity()).onItemSelected(itemKey);
                    }
                }
            }
        }
    }

    /**
     * Header row holder; the title is written into the view with id separatorLL.
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;

        public HeaderViewHolder(final View view)
        {
            super(view);

            this.titleView = (TextView) view.findViewById(R.id.separatorLL);
        }

        public final void setTitle(final String title)
        {
            titleView.setText(title);
        }
    }

    /**
     * List row model: key drives the view type and click handling, title is the label, and
     * subjectId carries the position assigned in buildItems.
     */
    public static final class AddItem extends SubjectItem
    {
        String key;
        String title;

        boolean enabled;

        /**
         * Variant with an explicit icon, which replaces the key-based symbol set by the other
         * constructor.
         */
        public AddItem(final String key, final String title, final int subjectId, final String icon, final Context context)
        {
            this(key, title, subjectId, context);
            this.symbol = icon;

            this.color = ContextCompat.getColor(context, R.color.darkGreyColor);
            this.secondaryColor = ContextCompat.getColor(context, R.color.mainColor);

            this.enabled = true;
        }

        public AddItem(final String key, final String title, final int subjectId, final Context context)
        {
            this.subjectId = subjectId;

            this.key = key;
            this.title = title;

            // The symbol comes from GuideUtils.getTransportIconCode for the key.
            this.symbol = GuideUtils.getTransportIconCode(key);

            this.color = ContextCompat.getColor(context, R.color.darkGreyColor);
            this.secondaryColor = ContextCompat.getColor(context, R.color.mainColor);

            this.enabled = true;
        }
    }
}
