/*
 * Builds the rows of one voyage screen for a RecyclerView. The rows are a fixed header, then an
 * optional menu, offline-data switch, share row and map row, then one row per cursor record, and
 * finally an optional survey row. getItemCount, adjustedPosition and getItemViewType all test the
 * same ItineraryDay flags to count and place the optional rows, so the three must change together.
 * getItemViewType sorts each cursor row by its columns, onCreateViewHolder picks the layout and
 * holder for that type, and onBindViewHolder passes the shared cursor to that holder's bind.
 * Parsed leg JSON is kept in two caches that flight and cruise rows share, and one AutoScrollTask
 * pages the header pictures. release marks the adapter dead so late binds and callbacks stop, and
 * the menu row doubles as the sticky section header.
 */
package com.velbevik.view.travel.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Priority;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.guides.R;
import com.velbevik.image.ImageUrls;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.PriceFormatter;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.CruiseLeg;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.deeplink.TransportLeg;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.adapter.RecyclerCursorAdapter;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.SwitchButtonSmall;
import com.velbevik.view.component.list.BaseListAdapter;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.travel.ConsumeTouchListener;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.adapter.holder.BaseGuideViewHolder;
import com.velbevik.view.travel.adapter.holder.SurveyViewHolder;
import com.velbevik.view.web.HtmlUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Implements SectionAdapter so the menu row can be pinned: isHeader picks out the menu position,
 * and createHeaderViewHolder builds a menu view for the pinned copy.
 */
public final class GuideVoyageAdapter extends BaseListAdapter implements SectionAdapter {

    /**
     * View-type keys. onCreateViewHolder and onBindViewHolder compare them only for equality, so
     * they must differ from each other and from 0, the type getItemViewType gives main-trip
     * default_new rows. onBindViewHolder returns early for TYPE_NONE.
     */
    private static final int TYPE_NONE = 11;
    private static final int TYPE_ACTIVITY = 14145;
    private static final int TYPE_MENU = 1433;
    private static final int TYPE_INFO = 1414;
    private static final int TYPE_MAIN_LABEL = 14222;
    private static final int TYPE_HEADER = 14335;
    private static final int TYPE_MACRO_MAP = 1433235;
    private static final int TYPE_TOOL = 142;
    private static final int TYPE_MAIN_TOOL = 142232;
    private static final int TYPE_GHOST_TOOL = 148;
    private static final int TYPE_OLD_TOOL = 148148;
    private static final int TYPE_ACCOMMODATION = 144;
    private static final int TYPE_TRANSPORT_MENU = 1433243;

    private static final int TYPE_DATA_DOWNLOAD = 143323;


    /**
     * One task per adapter, shared by whichever header holder last started it. It reaches that
     * holder only through a weak reference.
     */
    public final AutoScrollTask autoScroll = new AutoScrollTask();
    /**
     * Its flags decide which optional rows exist, so replacing or changing it without refreshing
     * the list leaves counts and positions out of step with what the RecyclerView already laid
     * out.
     */
    public ItineraryDay voyage = null;
    /**
     * One callback object handed to every holder. It implements every row listener interface
     * declared at the end of the class.
     */
    final GuideActionListener listener;

    private static final int TYPE_CRUISE = 14154;
    private static final int TYPE_CRUISE_STOP = 1415423;
    private static final int TYPE_SURVEY = 1410;
    private static final int TYPE_O_TRIPS = 14223231;

    /**
     * localDateFormat and timeFormat use the device zone. The gmt pair uses GMT and is passed only
     * to activity rows, whose stored times are shown without the toLocalTime shift that other rows
     * apply.
     */
    public DateFormat localDateFormat;
    private DateFormat gmtDateFormat;
    public DateFormat timeFormat;
    private DateFormat gmtTimeFormat;

    /**
     * Indices cached by bindColumns for the flag columns read on each flight bind.
     * Cursor.getColumnIndex yields -1 for a column the cursor lacks.
     */
    int layoverRemainingColumn;
    int airportTransferHiddenColumn;
    int hasCheckingColumn;
    int hasBookingAirportColumn;
    int checkingHiddenColumn;

    /**
     * Static, so every adapter instance and every holder read the index set by the most recent
     * bindColumns call of any instance.
     */
    static int cruiseIdColumn;

    /**
     * Parsed legs keyed by trip id (ZDS_ZIDM), shared by flight and cruise rows so a record's
     * visits JSON is parsed once per cache lifetime. clearCaches empties it and release drops it.
     */
    SparseArray<TransportLeg> destinationCache = new SparseArray<>();
    /**
     * Second cache for flight rows whose trip id is not positive, keyed by the row's
     * ZDEST_ZIDLOCAL value instead.
     */
    HashMap<String, ? super TransportLeg> destinationsByLocalId = new HashMap<>();
    /**
     * Passed to each leg parser so it can read the dates inside the visits JSON.
     */
    SimpleDateFormat visitDateFormat = DateFormats.createFormat();
    /**
     * Set by release. onBindViewHolder, the trip image error callback and the offline toggle
     * result check it, so work that arrives after release does nothing.
     */
    boolean released = false;
    /**
     * The currency data and number format are kept only to be passed to each
     * AccommodationViewHolder for its price text.
     */
    private CurrencyRate primaryUnits;
    private CurrencyRate secondaryUnits;
    private NumberFormat numberFormat;
    /**
     * Light tint applied to the header text and reported to the listener while the picture pager
     * shows. HeaderViewHolder.bind switches to a dark tint when only a static picture is shown.
     */
    ColorStateList iconTint;
    /**
     * Medium date in the app locale, used for the header's trip range and the flight date line.
     */
    public DateFormat dateFormat;

    /**
     * Builds all date and time formats from the app locale before the columns are bound. With a
     * null cursor, bindColumns does nothing, so the index fields keep their previous values (0 for
     * a new instance) until swapCursor supplies a cursor.
     */
    public GuideVoyageAdapter(Cursor c, ItineraryDay voyage, Context context, GuideActionListener listener,
                              CurrencyRate primaryUnits, CurrencyRate secondaryUnits, NumberFormat numberFormat) {

        super(c);
        this.listener = listener;
        this.iconTint = ContextCompat.getColorStateList(context, R.drawable._txt_icon_white_color);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, AppPreferences.getLocale(context));

        localDateFormat = AppUtils.getDayMonthFormat(context);
        gmtDateFormat = AppUtils.getDayMonthFormat(context);

        // Set the time zone of the DateFormat to GMT.
        gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));


        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
        // A separate instance from timeFormat, so giving this one the GMT zone leaves timeFormat
        // on the device zone.
        gmtTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(context));
        // Set the time zone of the DateFormat to GMT.
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));


        this.voyage = voyage;
        bindColumns(c);
        this.primaryUnits = primaryUnits;
        this.secondaryUnits = secondaryUnits;
        this.numberFormat = numberFormat;

    }

    /**
     * Looks up the flag columns once per cursor so each flight bind avoids a name lookup. Returns
     * its argument unchanged and skips the lookups for null.
     */
    private Cursor bindColumns(Cursor c) {
        if (c == null) {
            return c;
        }
        hasCheckingColumn = c.getColumnIndex("ZHAS_CHEKING");
        hasBookingAirportColumn = c.getColumnIndex("ZHAS_BOOKING_AIRPORT");
        layoverRemainingColumn = c.getColumnIndex("ZTO_LAYOVER_REMAINING_TIME");
        airportTransferHiddenColumn = c.getColumnIndex("Z_IS_AIRPORT_TRANSFER_HIDDEN");
        checkingHiddenColumn = c.getColumnIndex("Z_IS_CHECKING_HIDDEN");
        cruiseIdColumn = c.getColumnIndex("ZDS_CRUISEID");
        return c;
    }

    /**
     * Short form that shows days only, with no time of day.
     */
    public static void setDateRangeText(TextView text, long startDate, long endDate, DateFormat format) {
        setDateRangeText(text, startDate, endDate, format, false, null);
    }

    public static void setDateRangeText(TextView text, long startDate, long endDate, DateFormat format,
                                        boolean includeTimeOfDay,
                                        DateFormat timeFormat) {
        text.setText(formatDateRange(startDate, endDate, format, includeTimeOfDay, timeFormat));
    }

    /**
     * Compares the formatted day strings, not the raw millis, so two instants that display as the
     * same day count as one day. Example in an English format: Mar 3 10:00 to Mar 5 14:00 with
     * times gives "Mar 3, 10:00 AM - Mar 5, 2:00 PM". On one day it gives "Mar 3, 10:00 AM - 2:00
     * PM", and equal times give "Mar 3, 10:00 AM". Without a time format, or with includeTimeOfDay
     * false, only the days appear.
     */
    public static String formatDateRange(long startDate, long endDate, DateFormat format,
                                         boolean includeTimeOfDay, DateFormat timeFormat) {
        String start = formatDate(startDate, format);
        String end = formatDate(endDate, format);
        if (!start.equalsIgnoreCase(end)) {
            if (includeTimeOfDay && timeFormat != null) {
                return String.format("%s, %s - %s, %s", start, timeFormat.format(startDate), end, timeFormat.format(endDate));
            } else {
                return String.format("%s - %s", start, end);
            }
        } else {
            if (includeTimeOfDay && timeFormat != null) {
                String startTime = timeFormat.format(startDate);
                String endTime = timeFormat.format(endDate);
                if (!startTime.equalsIgnoreCase(endTime)) {
                    return String.format("%s, %s - %s", start, startTime, endTime);
                } else {
                    return String.format("%s, %s", start, startTime);
                }
            }
            return start;
        }
    }

    /**
     * Formats epoch millis. The DateFormat's own time zone decides which day is shown.
     */
    public static String formatDate(long date, DateFormat format) {
        return format.format(date);
    }

    /**
     * Types without their own branch fall to ItineraryViewHolder at the end. TYPE_MAIN_TOOL gets
     * the organized-trip layout, while TYPE_TOOL, TYPE_GHOST_TOOL and the 0 type get the default
     * item layout. TYPE_MAIN_LABEL and TYPE_OLD_TOOL also use ItineraryViewHolder, each with its
     * own layout.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.guide_voyage_activity_header, parent, false));
        }
        if (viewType == TYPE_ACTIVITY) {
            return new ActivityViewHolder(inflater.inflate(R.layout.guide_voyage_items_activity, parent, false), listener);
        }
        if (viewType == TYPE_TRANSPORT_MENU) {
            return new ShareFlightStatusViewHolder(inflater.inflate(R.layout.guide_voyage_items_share_flight_status,
                    parent, false), listener);
        }
        if (viewType == TYPE_DATA_DOWNLOAD) {
            return new DataDownloadViewHolder(inflater.inflate(R.layout.guide_voyage_items_dl_data, parent, false),
                    listener);
        }
        if (viewType == TYPE_MENU) {
            return new MenuViewHolder(inflater.inflate(R.layout.guide_voyage_menu_items, parent, false), listener);
        }
        if (viewType == TYPE_ACCOMMODATION) {
            return new AccommodationViewHolder(inflater.inflate(R.layout.guide_voyage_items_acco_info, parent, false),
                    listener, primaryUnits, secondaryUnits, numberFormat);
        }
        if (viewType == TYPE_CRUISE) {
            return new CruiseViewHolder(inflater.inflate(R.layout.guide_voyage_items_cruise, parent, false));
        }
        if (viewType == TYPE_MACRO_MAP) {
            return new MacroMapViewHolder(inflater.inflate(R.layout.guide_voyage_items_macro_map, parent, false));
        }
        if (viewType == TYPE_CRUISE_STOP) {
            return new CruiseStopViewHolder(inflater.inflate(R.layout.guide_voyage_items_cruise_stop, parent, false),
                    listener);
        }
        if (viewType == TYPE_INFO) {
            return new FlightViewHolder(inflater.inflate(R.layout.guide_voyage_items_info, parent, false));
        }
        if (viewType == TYPE_SURVEY) {
            return new SurveyViewHolder(inflater.inflate(R.layout.guide_voyage_items_satisfaction_survey,
                    parent, false), listener);
        }
        if (viewType == TYPE_MAIN_LABEL) {
            return new ItineraryViewHolder(inflater.inflate(R.layout.guide_voyage_items_o_ghots_trips, parent, false),
                    listener);
        }
        if (viewType == TYPE_O_TRIPS) {
            return new TripViewHolder(inflater.inflate(R.layout.guide_voyage_items_o_trips_2, parent, false), listener);
        }
        if (viewType == TYPE_OLD_TOOL) {
            return new ItineraryViewHolder(inflater.inflate(R.layout.guide_voyage_items_old_design, parent, false),
                    listener);
        }
        return new ItineraryViewHolder(inflater.inflate(viewType == TYPE_MAIN_TOOL ? R.layout.guide_voyage_items_o_trips
                : R.layout.guide_voyage_items, parent, false), listener);
    }

    /**
     * Position 0 is the header. The optional rows follow in the order menu, data download, share,
     * map, and a pending survey takes the last position. Every other position maps to a cursor
     * row. The existing comment in MacroMapViewHolder.bind relies on this call leaving the shared
     * cursor at the row it fetched.
     */
    @Override
    public final int getItemViewType(int position) {

        if (position == 0) {
            return TYPE_HEADER;
        }

        // Rows after the header: menu, data download, flight status share and macro map, each only when present.
        int menuCount = voyage != null && voyage.hasItems() ? 1 : 0;
        int downloadCount = voyage != null && voyage.canStart() ? 1 : 0;
        int shareCount = voyage != null && voyage.canEnd() ? 1 : 0;
        // Example with all four optional rows: menu at 1, download at 2, share at 3, map at 4,
        // first cursor row at 5. With only share present, downloadPosition is 0 and sharePosition
        // 1, so share sits at 1.
        int downloadPosition = menuCount + downloadCount;
        int sharePosition = downloadPosition + shareCount;
        int mapCount = voyage != null && voyage.hasNotes
                && ("organized_trip".equalsIgnoreCase(voyage.travelType) || "organized_trip_2".equalsIgnoreCase(voyage.travelType)) ? 1 : 0;
        int mapPosition = sharePosition + mapCount;

        // With no menu this compares against 0, which the header test above has already taken, so
        // no menu row appears.
        if (position == menuCount) {
            return TYPE_MENU;
        }
        // The count checks are needed because an absent row shares its computed position with the
        // row before it.
        if (position == sharePosition && shareCount != 0) {
            return TYPE_TRANSPORT_MENU;
        }
        if (position == downloadPosition && downloadCount != 0) {
            return TYPE_DATA_DOWNLOAD;
        }
        if (position == mapPosition && mapCount != 0) {
            return TYPE_MACRO_MAP;
        }
        // Checked after the optional rows and before the cursor lookup, because the survey row has
        // no cursor record behind it.
        if (voyage != null && voyage.pendingSync && getItemCount() - 1 == position) {
            return TYPE_SURVEY;
        }
        // The Cursor cast from getItem is the adapter's shared cursor at the mapped row, and the
        // bind methods read it after this call returns.
        int offset = adjustedPosition(position);
        Cursor c = (Cursor) getItem(offset);


        // Rows are sorted in a fixed order and the first match wins: a user or catalogue POI, then
        // an activity, then a transport type, then a cruise stop, then guide rows. Reordering
        // these tests changes which holder a row with several ids gets.
        if (c.getInt(c.getColumnIndex("ZUSER_POI")) > 0
                || c.getInt(c.getColumnIndex("ZPOI_ID")) > 0) {
            return TYPE_ACCOMMODATION;
        }

        if (c.getInt(c.getColumnIndex("ZDS_ZACTIVITYID")) > 0) {
            return TYPE_ACTIVITY;
        }
        // Any non-blank transport type gives a transport card, except cruise_type, which gets the
        // cruise card.
        String type = c.getString(c.getColumnIndex("ZDS_TRANSPORT_TYPE"));
        if (!StringUtils.isBlank(type)) {
            if ("cruise_type".equalsIgnoreCase(type)) {
                return TYPE_CRUISE;
            }
            return TYPE_INFO;
        }
        // Cruise-stop cards apply only outside organized trips. In organized trips a row with a
        // cruise id falls through to the guide tests below.
        if (c.getInt(cruiseIdColumn) > 0 && (voyage == null || !"organized_trip".equalsIgnoreCase(voyage.travelType)
                && !"organized_trip_2".equalsIgnoreCase(voyage.travelType))) {
            return TYPE_CRUISE_STOP;
        }

        String guideSku = c.getString(c.getColumnIndex("ZGUIDE_SKU"));
        String travelType = c.getString(c.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
        // A guide SKU that is neither blank nor "-1" selects among the guide layouts, and for
        // main-trip rows the travel type decides which one. Example: a main-trip organized_trip
        // row with SKU ghost_city gives TYPE_GHOST_TOOL, and any other SKU gives TYPE_MAIN_TOOL.
        if (!StringUtils.isBlank(guideSku) && !"-1".equalsIgnoreCase(guideSku)) {
            if (c.getInt(c.getColumnIndex("ZDS_ZMAINTRIP")) > 0) {
                if ("organized_trip_2".equalsIgnoreCase(travelType)) {
                    return TYPE_O_TRIPS;
                }
                if ("organized_trip".equalsIgnoreCase(travelType)) {
                    if ("ghost_city".equalsIgnoreCase(guideSku)) {
                        return TYPE_GHOST_TOOL;
                    } else {
                        return TYPE_MAIN_TOOL;
                    }
                }
                if ("default_new".equalsIgnoreCase(travelType)) {
                    if ("ghost_city".equalsIgnoreCase(guideSku)) {
                        return TYPE_GHOST_TOOL;
                    } else {
                        // 0 matches no TYPE constant, so this row is built with the default item
                        // layout and bound by ItineraryViewHolder.
                        return 0;
                    }

                }
                return TYPE_MAIN_TOOL;
            }
            if ("ghost_city".equalsIgnoreCase(guideSku)) {
                return TYPE_GHOST_TOOL;
            }
            return TYPE_OLD_TOOL;
        }
        // Rows without a guide SKU: main-trip rows become labels, or the trip card for
        // organized_trip_2, and all other rows become tools.
        if (c.getInt(c.getColumnIndex("ZDS_ZMAINTRIP")) > 0) {
            if ("organized_trip_2".equalsIgnoreCase(travelType)) {
                return TYPE_O_TRIPS;
            }
            return TYPE_MAIN_LABEL;
        }
        return TYPE_TOOL;
    }


    /**
     * A header coming back on screen is bound again, so auto-scroll restarts after detaching
     * cancelled it.
     */
    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof HeaderViewHolder) {
            if (voyage != null && voyage.hasActiveImages()) {
                ((HeaderViewHolder) holder).bind();
            }
        }
    }

    /**
     * Stops the shared auto-scroll while the header is off screen. cancel also detaches the header
     * pager's adapter.
     */
    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof HeaderViewHolder) {
            if (voyage != null && voyage.hasActiveImages()) {
                autoScroll.cancel();
            }
        }
    }

    /**
     * Goes through the cursor overload with the adapter's current cursor.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, cursor, position);
    }

    /**
     * Example: 5 cursor rows with menu, share and a pending survey gives 5 + 1 header + 1 + 1 + 1
     * = 9, with the survey at position 8. These flags must match the ones getItemViewType and
     * adjustedPosition test.
     */
    @Override
    public final int getItemCount() {
        int menuCount = voyage != null && voyage.hasItems() ? 1 : 0;
        int downloadCount = voyage != null && voyage.canStart() ? 1 : 0;
        int shareCount = voyage != null && voyage.canEnd() ? 1 : 0;
        int surveyCount = voyage != null && voyage.pendingSync ? 1 : 0;
        int mapCount = voyage != null && voyage.hasNotes
                && ("organized_trip".equalsIgnoreCase(voyage.travelType) || "organized_trip_2".equalsIgnoreCase(voyage.travelType)) ? 1 : 0;
        return super.getItemCount() + 1 + menuCount + shareCount + downloadCount + surveyCount + mapCount;
    }

    /**
     * Column indices are refreshed first, so they already match the new cursor when the superclass
     * takes it over.
     */
    @Override
    public final Cursor swapCursor(Cursor cursor) {
        bindColumns(cursor);
        return super.swapCursor(cursor);
    }

    /**
     * Does nothing after release or without an open cursor. getItemViewType runs first; besides
     * picking the holder, it leaves the cursor at this position's row, which each bind then reads.
     * Types with no branch here (tools, labels, old tool and the 0 type) are bound by
     * ItineraryViewHolder at the end.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        if (released || cursor == null || cursor.isClosed()) {
            return;
        }
        new Diagnostics();
        int viewType = getItemViewType(position);
        if (viewType == TYPE_NONE) {
            return;
        }

        // Activity rows get the GMT formats because their stored times are shown as stored,
        // without the toLocalTime shift.
        if (viewType == TYPE_ACTIVITY) {
            ((ActivityViewHolder) holder).bind(cursor, gmtDateFormat, gmtTimeFormat);
            return;
        }

        if (viewType == TYPE_TRANSPORT_MENU) {
            ((ShareFlightStatusViewHolder) holder).bind();
            return;
        }
        if (viewType == TYPE_DATA_DOWNLOAD) {
            ((DataDownloadViewHolder) holder).bind();
            return;
        }
        if (viewType == TYPE_HEADER) {
            ((HeaderViewHolder) holder).bind();
            return;
        }
        if (viewType == TYPE_MENU) {
            ((MenuViewHolder) holder).bind(voyage);
            return;
        }
        if (viewType == TYPE_SURVEY) {
            ((SurveyViewHolder) holder).bind(holder.itemView.getContext(), cursor);
            return;
        }
        if (viewType == TYPE_ACCOMMODATION) {
            ((AccommodationViewHolder) holder).bind(cursor, viewType, localDateFormat);
            return;
        }
        if (viewType == TYPE_O_TRIPS) {
            ((TripViewHolder) holder).bind(cursor, viewType);
            return;
        }
        if (viewType == TYPE_INFO) {
            ((FlightViewHolder) holder).bind(cursor, localDateFormat);
            return;
        }
        if (viewType == TYPE_CRUISE) {
            ((CruiseViewHolder) holder).bind(cursor);
            return;
        }
        if (viewType == TYPE_MACRO_MAP) {
            ((MacroMapViewHolder) holder).bind(cursor);
            return;
        }
        if (viewType == TYPE_CRUISE_STOP) {
            ((CruiseStopViewHolder) holder).bind(cursor, viewType);
            return;
        }

        ((ItineraryViewHolder) holder).bind(cursor, viewType, localDateFormat);
    }

    /**
     * Maps an adapter position to a cursor row by subtracting the header and every optional row
     * that precedes it. Example with header, menu and download present: position 3 gives 3 - 1 - 1
     * - 1 = 0. With no voyage only the header is subtracted.
     */
    private int adjustedPosition(int position) {
        if (voyage == null) {
            return position - 1;
        }
        int menuCount = voyage.hasItems() ? 1 : 0;
        int downloadCount = voyage.canStart() ? 1 : 0;
        int shareCount = voyage.canEnd() ? 1 : 0;
        int mapCount = voyage != null && voyage.hasNotes
                && ("organized_trip".equalsIgnoreCase(voyage.travelType) || "organized_trip_2".equalsIgnoreCase(voyage.travelType)) ? 1 : 0;
        return position - 1 - menuCount - downloadCount - shareCount - mapCount;
    }

    @Override
    public final void release() {
        // The flag is set first, so callbacks that run while fields are being nulled already see
        // the adapter as released.
        released = true;
        super.release();
        // Caches are emptied before their references are dropped.
        clearCaches();
        destinationCache = null;
        destinationsByLocalId = null;
        if (voyage != null) {
            // The voyage's own data is reset as well as unlinked from the adapter.
            voyage.reset();
            voyage = null;
        }
        iconTint = null;
        visitDateFormat = null;
        dateFormat = null;
        localDateFormat = null;
        gmtDateFormat = null;
        timeFormat = null;
        gmtTimeFormat = null;

        primaryUnits = null;
        secondaryUnits = null;
        numberFormat = null;
        if (autoScroll != null) {
            autoScroll.cancel();
        }
    }

    /**
     * Forces leg JSON to be parsed again on the next bind. Does nothing for a cache that release
     * has already dropped.
     */
    public final void clearCaches() {
        if (destinationsByLocalId != null) {
            destinationsByLocalId.clear();
        }
        if (destinationCache != null) {
            destinationCache.clear();
        }
    }

    /**
     * Two fixed ids: one for the menu row and one shared by every other row.
     */
    @Override
    public final long getHeaderId(int position) {
        return isHeader(position) ? 89443829L : 12L;
    }

    /**
     * The section index is the cursor row index, using the same mapping as binding.
     */
    @Override
    public final int getHeaderIndex(int position) {
        return adjustedPosition(position);
    }

    /**
     * The pinned copy of the header is a plain menu view built from the same layout as the menu
     * row.
     */
    @Override
    public final RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new MenuViewHolder(inflater.inflate(R.layout.guide_voyage_menu_items, parent, false),
                listener);
    }

    /**
     * Only the menu row counts as a section header. Negative positions are rejected before
     * getItemViewType is asked.
     */
    @Override
    public final boolean isHeader(int position) {
        if (position < 0) {
            return false;
        }
        return getItemViewType(position) == TYPE_MENU;
    }

    @Override
    public final void bindHeaderViewHolder(RecyclerView.ViewHolder headerViewHolder, int position) {

    }

    @Override
    public final boolean isStickyEnabled() {
        return true;
    }

    @Override
    public final int getSpanCount() {
        return 1;
    }

    @Override
    public final int getPositionInSection(int position) {
        return position;
    }

    @Override
    public final long getItemHeaderId(int position) {
        return -200L;
    }

    /**
     * Card for organized_trip_2 main-trip rows. Its public fields hold the row's ids so the
     * listener can act on the holder passed to onTripClick.
     */
    public final class TripViewHolder extends BaseGuideViewHolder<TripListener> {
        public final TextView date;
        private final View mapRow;
        private final CircleImageView image;
        private final View guideRow;
        public final TextView title;
        public int voyageId;
        public int rowId;
        public int dayNumber;
        public String guideList;
        public int destinationIndex;
        public boolean mainTrip;
        public boolean hasSkipPackage;
        private String guideName;

        /**
         * The card, the guide row and the map row all register this holder as their click
         * listener.
         */
        private TripViewHolder(View view, TripListener listener) {
            super(view, listener);
            view.setOnClickListener(this);
            view.setTag(this);
            title = (TextView) view.findViewById(R.id.titleNameTV);
            date = (TextView) view.findViewById(R.id.dateTV);
            image = (CircleImageView) view.findViewById(R.id.travelImg);
            image.setNoImageIcon("~");
            image.setImageCallBack(new ImageCallback() {

                // When loading fails, a default destination picture is drawn instead, unless the
                // adapter has been released.
                @Override
                public boolean onError() {
                    if (released) {
                        return false;
                    }
                    image.setVisibility(View.VISIBLE);
                    image.setImageBitmap(AppUtils.getBitmapFromResource(itemView.getResources(),
                            R.drawable.default_destination_bkg));

                    return false;
                }

                @Override
                public void onLoaded() {

                }
            });
            guideRow = view.findViewById(R.id.guideRL);
            guideRow.setOnClickListener(this);
            mapRow = view.findViewById(R.id.mapRL);
            mapRow.setOnClickListener(this);
        }

        /**
         * Reads the row's ids and guide lists, passes the download state to the base class through
         * bindItem, then decides which guide and map rows show, picks the picture and sets the
         * title. When isCompact() is true the guide row keeps its space but is hidden (INVISIBLE),
         * and the map row shows only when the row has a skip package.
         */
        public final void bind(Cursor cursor, int type) {
            this.rowId = cursor.getInt(cursor.getColumnIndex("_id"));


            String packageGuides = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_SKU_LIST"));
            if (!StringUtils.isBlank(packageGuides)) {
                // Package guides are stored as one string joined by "_#_". For example "a_#_b"
                // gives two SKUs, and a blank value gives null.
                guideSkus = packageGuides.split("_#_");
            } else {
                guideSkus = null;
            }
            this.voyageId = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
            this.dayNumber = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));
            this.destinationIndex = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAYDESTINATION"));
            this.guideList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_LIST"));
            this.guideMapList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_MAP_LIST"));

            String extraInfo = StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZFIRSTVISITINFO")));

            int idm = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            this.downloadStatus = cursor.getInt(cursor.getColumnIndex("ZDS_ZDOWNLOADSTATUS"));

            super.bindItem(guideSkus, type, idm, null, downloadStatus);

            // Both dates are shifted with toLocalTime for display. The date line at the end needs
            // both to be positive.
            long startDate = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
            long endDate = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);

            Context context = itemView.getContext();
            this.mainTrip = cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) > 0;
            String pkg = cursor.getString(cursor.getColumnIndex("ZDS_ZSKPKG"));
            hasSkipPackage = !StringUtils.isBlank(pkg);
            this.guideName = cursor.getString(cursor.getColumnIndex("ZDS_GUIDENAME"));
            if (isCompact()) {
                guideRow.setVisibility(View.INVISIBLE);
                if (hasSkipPackage) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                } else {
                    mapRow.setVisibility(View.INVISIBLE);
                }
            } else {
                guideRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.VISIBLE);
                boolean available = isAvailable();
                mapRow.setEnabled(available);
                guideRow.setEnabled(available);
            }

            // ZFIRSTVISITINFO is a record split on "---###---". Field 1 is used as the cache key
            // and passed to buildImageUrl together with the integer in field 2, and field 3 holds
            // a ready URL. A non-blank field 1 is expected to come with fields 2 and 3, and field
            // 2 must parse as an integer. The -1 limit keeps a blank field 3 (no stored URL).
            String[] language = extraInfo.split("---###---", -1);
            StoragePaths paths = StoragePaths.from(context);
            // Full card when the row has guides and is not compact. Otherwise the compact picture
            // rules in the else branch apply.
            if (!StringUtils.isEmptyArray(guideSkus) && !isCompact()) {
                if (mainTrip && language.length > 1 && !StringUtils.isBlank(language[1])) {
                    String url = language[3];
                    if (StringUtils.isBlank(url)) {
                        url = ImageUrls.buildImageUrl(Integer.valueOf(language[2]), language[1]);
                    }
                    PictureLoader.load(language[1], url, image, paths.getThumbDir());
                } else {
                    // first real guide entry of the map list, if any
                    String[] guidePart = null;
                    // Map-list entries are joined by "_#_" and must have exactly five "---###---"
                    // fields. Entries with a blank or ghost_city first field are skipped. The
                    // entry found only decides whether the row picture from ZDS_ZPICTUREURI is
                    // loaded or the placeholder is shown.
                    if (!StringUtils.isBlank(guideMapList)) {
                        String[] groups = guideMapList.split("_#_");
                        for (String group : groups) {
                            String[] part = group.split("---###---");
                            if (part.length == 5 && !StringUtils.isBlank(part[0]) && !"ghost_city".equalsIgnoreCase(part[0])) {
                                guidePart = part;
                                break;
                            }
                        }
                    }
                    if (!StringUtils.isEmptyArray(guidePart)) {
                        String location = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                        PictureLoader.load(StringUtils.cacheKey(location), location, image, paths.getPictureDir());
                    } else {
                        PictureLoader.load(image);
                    }
                }
                // Main-trip titles are built from the visit record and the day's destination
                // index. Other rows use ZDS_ZNAME, or the guide name when that is blank.
                if (mainTrip) {
                    title.setText(TripQueries.formatDayTitle(language, destinationIndex, title.getContext()));
                } else {
                    title.setText(StringUtils.defaultIfBlank(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME")), guideName));
                }
            } else {
                image.setVisibility(View.VISIBLE);
                String location = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                // Compact or guideless cards try pictures in this order: the visit picture, then
                // the row picture for non-main rows with a trip id, then field 3 of the first
                // fallback record, then the row picture, then the placeholder.
                if (language.length > 1 && !StringUtils.isBlank(language[1])) {
                    PictureLoader.load(language[1],
                            ImageUrls.buildImageUrl(Integer.valueOf(language[2]), language[1]), image, paths.getThumbDir());
                } else if (!mainTrip && idm > 0 && !StringUtils.isBlank(location)) {
                    PictureLoader.load(StringUtils.cacheKey(location), location, image, paths.getPictureDir());
                } else {
                    String[] fallback = getFallbackPictures();
                    if (!StringUtils.isEmptyArray(fallback)) {
                        PictureLoader.load(StringUtils.cacheKey(fallback[3]), fallback[3], image, paths.getPictureDir());
                    } else if (!StringUtils.isBlank(location)) {
                        PictureLoader.load(StringUtils.cacheKey(location), location, image, paths.getPictureDir());
                    } else {
                        PictureLoader.load(image);
                    }
                }
                if (mainTrip) {
                    title.setText(TripQueries.formatDayTitle(language, destinationIndex, title.getContext()));
                } else {
                    title.setText(StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2"))));
                }
            }

            // The date line is hidden when either date is missing, so a half range never shows.
            if (startDate > 0L && endDate > 0L) {
                setDateRangeText(date, startDate, endDate, localDateFormat);
                date.setVisibility(View.VISIBLE);
                return;
            }
            date.setVisibility(View.GONE);
        }

        /**
         * Applies the same guide and map row rules as bind after the base class handles the
         * intent, so the rows follow the state it updates without a full rebind.
         */
        @Override
        public final void onIntent(Intent intent) {
            super.onIntent(intent);
            if (isCompact()) {
                guideRow.setVisibility(View.INVISIBLE);
                if (hasSkipPackage) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                    return;
                }
                mapRow.setVisibility(View.INVISIBLE);
                return;
            }
            guideRow.setVisibility(View.VISIBLE);
            mapRow.setVisibility(View.VISIBLE);
            boolean available = isAvailable();
            guideRow.setEnabled(available);
            mapRow.setEnabled(available);
        }

        @Override
        public final void onItemClick(View view) {
            listener.onTripClick(view, this);
        }
    }

    /**
     * Transport leg card. Keeps the trip id, local id, airline URL and booking POI id from the
     * last bind for use by its clicks.
     */
    final class FlightViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int mainTripId;
        private String destinationLocalId;
        private String airlineUrl;
        private String companyName;
        private int bookingAirportId;
        private final TextView departureText;
        public final TextView dateText;
        private final TextView transportIcon;
        private final ImageView logo;
        private final TextView transportNumber;
        private final TextView transferTime;
        private final TextView airportTransferIcon;
        private final View bookAirportRow;
        private final TextView bookAirportText;
        private final View checkInRow;
        private final TextView statusText;
        private final int closedTodayColor;
        private final int closedTomorrowColor;

        /**
         * The card, the airport booking row and the check-in row all route to onClick, which tells
         * them apart by view id.
         */
        private FlightViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setTag(this);
            departureText = (TextView) view.findViewById(R.id.departureTV);
            Context context = view.getContext();
            dateText = (TextView) view.findViewById(R.id.dateTV);
            transportIcon = (TextView) view.findViewById(R.id.iconSubject1ITV);
            logo = (ImageView) view.findViewById(R.id.hearderTransportLogoIV);
            transportNumber = (TextView) view.findViewById(R.id.transporNumberValueTV);
            transferTime = (TextView) view.findViewById(R.id.airportTransfertTimeReminingTV);
            airportTransferIcon = (TextView) view.findViewById(R.id.iconBookAirportTransfertTV);
            airportTransferIcon.setTypeface(FontUtils.getIconTypeface(context));
            bookAirportRow = view.findViewById(R.id.bookYourAirportLL);
            bookAirportText = (TextView) view.findViewById(R.id.bookAnAirportTransferTV);
            checkInRow = view.findViewById(R.id.checkInLL);

            bookAirportRow.setOnClickListener(this);
            checkInRow.setOnClickListener(this);
            statusText = (TextView) view.findViewById(R.id.cancelledTV);
            closedTodayColor = ContextCompat.getColor(context, R.color.closedTodayColor);
            closedTomorrowColor = ContextCompat.getColor(context, R.color.closedTomorrowColor);

        }

        /**
         * Looks up the parsed leg in the caches, parsing ZDEST_ZVISITS on a miss. It then fills
         * the status badge, logo, number, layover, cities and date line, and decides whether the
         * check-in and airport transfer rows appear. Each visibility is reset early because
         * holders are reused for other rows.
         */
        public final void bind(Cursor c, DateFormat dateFormat) {
            new Diagnostics();
            Context context = itemView.getContext();

            // Reset on each bind, because a reused holder still shows the previous row's badge.
            statusText.setVisibility(View.GONE);
            departureText.setVisibility(View.VISIBLE);

            this.mainTripId = c.getInt(c.getColumnIndex("ZDS_ZIDM"));
            this.destinationLocalId = c.getString(c.getColumnIndex("ZDEST_ZIDLOCAL"));

            // Rows with a positive trip id are looked up by that id, and other rows by their local
            // destination id.
            TransportLeg leg = mainTripId <= 0 ? (TransportLeg) destinationsByLocalId.get(destinationLocalId)
                    : destinationCache.get(mainTripId);
            // A parse failure is logged and leaves leg null. The row then shows without leg
            // details, and parsing is tried again on the next bind.
            if (leg == null) {
                try {
                    String json = c.getString(c.getColumnIndex("ZDEST_ZVISITS"));
                    if (!StringUtils.isBlank(json)) {
                        leg = new TransportLeg(mainTripId, new JSONObject(json), visitDateFormat, context);
                        if (mainTripId > 0) {
                            destinationCache.put(mainTripId, leg);
                        } else {
                            destinationsByLocalId.put(destinationLocalId, leg);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }

            transferTime.setVisibility(View.GONE);
            if (leg != null) {
                // Status appears only for tracked legs, and the cancelled state takes precedence
                // over the other two.
                if (leg.tracked) {
                    if (leg.cancelled) {
                        statusText.setText(context.getString(R.string.Cancelled));
                        statusText.setBackgroundColor(closedTodayColor);
                        statusText.setVisibility(View.VISIBLE);
                    } else if (leg.delayed) {
                        statusText.setText(context.getString(R.string.Early_departure));
                        statusText.setBackgroundColor(closedTomorrowColor);
                        statusText.setVisibility(View.VISIBLE);
                    } else if (!StringUtils.isBlank(leg.estimatedDeparture) && !leg.estimatedDeparture.equalsIgnoreCase(leg.departure)) {
                        statusText.setText(context.getString(R.string.Delayed));
                        statusText.setBackgroundColor(closedTomorrowColor);
                        statusText.setVisibility(View.VISIBLE);
                    }
                }

                companyName = leg.guideName;
                if (!StringUtils.isBlank(leg.companyLogo)) {
                    // The logo is cached under a fixed prefix plus the lower-cased cache key of
                    // its URL, apart from other pictures.
                    String companyKey = StringUtils.cacheKey(leg.companyLogo).toLowerCase();
                    logo.setVisibility(View.VISIBLE);
                    PictureLoader.load("picture_company_logo_img_" + companyKey,
                            leg.companyLogo, logo, StoragePaths.from(context).getPictureDir());
                } else {
                    logo.setVisibility(View.GONE);
                }
                // The number shows only for Plane legs that carry one.
                if ("Plane".equalsIgnoreCase(leg.transportType) && !StringUtils.isBlank(leg.flightNumber)) {
                    transportNumber.setText(leg.flightNumber);
                    transportNumber.setVisibility(View.VISIBLE);
                } else {
                    transportNumber.setVisibility(View.GONE);
                }
                // Layover time comes from the row's column, not from the leg, and a value of 0 or
                // less shows nothing.
                if (leg.fromLayover) {
                    int remaining = c.getInt(layoverRemainingColumn);
                    if (remaining > 0) {
                        transferTime.setText(context.getString(R.string.STRING_layover,
                                AppUtils.formatDaysHoursMinutes(context, remaining)));
                        transferTime.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                logo.setVisibility(View.GONE);
                transportNumber.setVisibility(View.GONE);
            }

            String departureCity = c.getString(c.getColumnIndex("ZDES_DEPARTURE_CITY"));
            boolean hasDepCity = !StringUtils.isBlank(departureCity);
            String arrivalCity = c.getString(c.getColumnIndex("ZDES_ARRIVAL_CITY"));
            boolean hasArrCity = !StringUtils.isBlank(arrivalCity);
            String arrivalOffset = "";

            // The same departure and arrival city (ignoring case) is shown once. For example Paris
            // and Rome give "Paris - Rome", and Paris and paris give "Paris".
            if (hasDepCity && hasArrCity) {
                if (departureCity.equalsIgnoreCase(arrivalCity)) {
                    departureText.setText(departureCity);
                } else {
                    departureText.setText(String.format("%s - %s", departureCity, arrivalCity));
                }
                departureText.setVisibility(View.VISIBLE);
            } else if (hasDepCity) {
                departureText.setText(departureCity);
                departureText.setVisibility(View.VISIBLE);
            } else if (hasArrCity) {
                departureText.setText(arrivalCity);
                departureText.setVisibility(View.VISIBLE);
            } else {
                departureText.setText("");
                departureText.setVisibility(View.GONE);
            }

            // A column value of exactly 1 means the departure has a time of day.
            boolean departureHasTime = c.getInt(c.getColumnIndex("ZDES_DEPARTURE_HAS_TIME")) == 1;
            long departureTime = StringUtils.toLocalTime(c.getLong(c.getColumnIndex("zdestinations_zstartdate")), true);
            if (departureHasTime) {
                if (leg != null && leg.arrivalHasTime) {
                    long arrivalTime = StringUtils.toLocalTime(c.getLong(c.getColumnIndex("ZDESTINATIONS_zenddate")), true);
                    // The arrival offset counts calendar days between the two dates. Example:
                    // leaving at 23:00 on day 1 and arriving at 06:00 on day 2 gives 1, so the
                    // line reads "Mar 3, 11:00 PM - 6:00 AM (+1) ". A negative offset keeps its
                    // own sign, as " (-1) ".
                    int arrivalOffsetDays = (int) TimeUtils.daysBetween(TimeUtils.startOfDay(departureTime),
                            TimeUtils.startOfDay(arrivalTime));
                    arrivalOffset = "- " + timeFormat.format(arrivalTime);
                    if (arrivalOffsetDays != 0) {
                        arrivalOffset += (arrivalOffsetDays > 0 ? " (+" : " (") + arrivalOffsetDays + ") ";
                    }
                }
                dateText.setText(String.format("%s, %s %s",
                        dateFormat.format(departureTime),
                        timeFormat.format(departureTime),
                        arrivalOffset));
            } else {
                dateText.setText(dateFormat.format(departureTime));
            }
            String transportType = c.getString(c.getColumnIndex("ZDS_TRANSPORT_TYPE"));

            transportIcon.setText(GuideUtils.getTransportIconCode(transportType));
            bookAirportRow.setVisibility(View.GONE);
            checkInRow.setVisibility(View.GONE);
            // The airline URL is both required for check-in and the target passed on its click.
            airlineUrl = c.getString(c.getColumnIndex("ZAIRLINECOMPANY_ZURL"));
            // ZDEST_zstartdate_tzr is the preferred instant for the timing checks below. A value
            // below 1 falls back to the local departure time.
            long elapsed = c.getLong(c.getColumnIndex("ZDEST_zstartdate_tzr"));
            if (elapsed < 1L) {
                elapsed = departureTime;
            }
            if (leg != null && !StringUtils.isBlank(airlineUrl)
                    && !StringUtils.isBlank(leg.timeZone) && departureHasTime) {
                // getGmtTimeDiff is divided by 3600 here and by 60 below, so it is read as
                // seconds. Check-in shows when departure is more than 0 and at most the leg's
                // cutoff hours away (for example 10 hours against a 24-hour cutoff), and the row's
                // check-in flag is 1 and its hidden flag is not.
                double diffInHours = EventIntentService.getGmtTimeDiff(elapsed) / 60.0 / 60.0;
                if (diffInHours > 0.0 && diffInHours <= leg.cutoffHours
                        && c.getInt(checkingHiddenColumn) != 1 && c.getInt(hasCheckingColumn) == 1) {
                    checkInRow.setVisibility(View.VISIBLE);
                }
            }

            // Reset to the default glyph. A booking offer found below replaces it.
            airportTransferIcon.setText("i");

            bookAirportRow.setVisibility(View.GONE);
            bookingAirportId = -1;
            // Airport transfer offer: Plane legs with a time, not marked toLayover, at least 45
            // minutes ahead (the diff divided by 60 gives minutes), with the flag set and not
            // hidden. The offer's text and POI id come from the row through AncillaryQueries.
            // Without an offer the row stays hidden and the id stays -1.
            if (leg != null && "Plane".equalsIgnoreCase(leg.transportType)
                    && departureHasTime && !leg.toLayover
                    && EventIntentService.getGmtTimeDiff(elapsed) / 60.0 >= 45.0
                    && c.getInt(airportTransferHiddenColumn) != 1 && c.getInt(hasBookingAirportColumn) == 1) {
                AccommodationInfo info = AncillaryQueries.fromCursor(context, c);
                if (info != null) {
                    bookingAirportId = info.id;
                    bookAirportText.setText(info.name);
                    airportTransferIcon.setText(info.symbol);
                    bookAirportRow.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * A booking click needs a positive POI id and a check-in click a non-blank URL. Taps
         * anywhere else on the card open the leg.
         */
        @Override
        public final void onClick(View v) {
            if (v.getId() == R.id.bookYourAirportLL) {
                if (bookingAirportId > 0) {
                    listener.onPoiClick(companyName, bookingAirportId);
                }
            } else if (v.getId() == R.id.checkInLL) {
                if (!StringUtils.isBlank(airlineUrl)) {
                    listener.onCheckInClick(destinationLocalId, airlineUrl, mainTripId);
                }
            } else {
                listener.onFlightClick(destinationLocalId, mainTripId);
            }
        }
    }

    /**
     * Row showing the voyage end point's name. A tap calls the listener's onInvitationClick.
     */
    final class ShareFlightStatusViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private final SwitchListener listener;

        ShareFlightStatusViewHolder(View itemView, SwitchListener listener) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.titleTV);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        /**
         * Leaves the text as it is once the voyage has been released.
         */
        public final void bind() {
            if (voyage == null) {
                return;
            }
            titleText.setText(voyage.endPoint.name);
        }

        @Override
        public final void onClick(View v) {
            listener.onInvitationClick();
        }
    }

    /**
     * Offline data row. The switch shows the inverse of voyage.visible.
     */
    final class DataDownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleText;
        private final SwitchButtonSmall activeSwitch;
        private final SwitchListener listener;

        DataDownloadViewHolder(View itemView, SwitchListener listener) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.titleTV);
            activeSwitch = (SwitchButtonSmall) itemView.findViewById(R.id.activeSB);
            activeSwitch.setOnClickListener(this);
            itemView.setOnClickListener(this);
            this.listener = listener;
        }

        public final void bind() {
            if (voyage == null) {
                return;
            }
            titleText.setText(voyage.startPoint.name);
            activeSwitch.setChecked(!voyage.visible);
        }

        /**
         * The switch flips at once for feedback, a sync service is started, and the stored offline
         * mode is toggled on a background thread. The result goes to onSwitchChanged unless the
         * adapter was released, and any exception in the toggle is logged and reported as false.
         * The row and the switch both route here.
         */
        @Override
        public final void onClick(final View v) {
            activeSwitch.setChecked(!activeSwitch.isChecked());
            DownloadLauncher.startSyncService(v.getContext(), false);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void[] params) {
                    return toggleInBackground();
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    if (!released && listener != null) {
                        listener.onSwitchChanged(aBoolean);
                    }
                }

                private Boolean toggleInBackground() {
                    try {
                        return VoyageQueries.toggleOfflineMode(SharePostDao.getInstance(v.getContext()));
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                        return Boolean.FALSE;
                    }
                }
            }.execute();
        }
    }

    /**
     * Header row: either a paging picture strip or a single group picture or name, plus the trip
     * date range and title.
     */
    final class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageViewWithCallBack headerImage;
        private final TextView groupInfoName;
        private final TextView yourTripText;
        private final TextView destinationTitle;
        final ViewPager picturePager;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerImage = (ImageViewWithCallBack) itemView.findViewById(R.id.hearderLogoIV);
            groupInfoName = (TextView) itemView.findViewById(R.id.groupInfoNameTV);
            yourTripText = (TextView) itemView.findViewById(R.id.yourTripVoyageTV);
            destinationTitle = (TextView) itemView.findViewById(R.id.titleDestinationTV);
            Context context = itemView.getContext();
            AppPreferences preferences = AppPreferences.getInstance(context);
            // The header image is at least a quarter of the screen height and at least 150 dp. For
            // example, a 2000 px screen gives 500 px unless 150 dp is larger. Its width is half
            // the screen width.
            headerImage.getLayoutParams().height = Math.max((int) (preferences.screenHeight * 0.25),
                    AppUtils.convertDpToPx(150, context.getResources().getDisplayMetrics()));
            headerImage.getLayoutParams().width = preferences.screenWidth / 2;
            // Starts hidden; bind or the image callback reveal it.
            headerImage.setVisibility(View.GONE);
            headerImage.setImageCallBack(new ImageCallback() {
                // A loaded static picture is shown only when the voyage has no active images. With
                // active images it stays hidden and the pager shows instead.
                @Override
                public void onLoaded() {
                    if (voyage == null) {
                        return;
                    }
                    if (!voyage.hasActiveImages()) {
                        headerImage.setVisibility(View.VISIBLE);
                        return;
                    }
                    headerImage.setVisibility(View.GONE);
                }

                @Override
                public boolean onError() {
                    if (voyage == null) {
                        return false;
                    }
                    headerImage.setVisibility(View.GONE);
                    return false;
                }
            });
            picturePager = (ViewPager) itemView.findViewById(R.id.pictureVP);
            picturePager.setOnTouchListener(ConsumeTouchListener.INSTANCE);
            picturePager.setPageTransformer(false, new GuideVoyageActivity.ParallaxPageTransformer());
            // The pager height follows the same rule: 35% of the screen height, but at least 180
            // dp.
            picturePager.getLayoutParams().height = Math.max((int) (preferences.screenHeight * 0.35),
                    AppUtils.convertDpToPx(180, context.getResources().getDisplayMetrics()));
            ((ViewGroup.MarginLayoutParams) itemView.findViewById(R.id.tripGoupInfoOldLL).getLayoutParams()).topMargin =
                    listener.getHeaderMargin();
        }

        /**
         * With active images, the pager and auto-scroll take over. Otherwise scrolling is stopped
         * and the group picture is shown, or the group name when there is no picture. The trip
         * date range and title are written in both cases.
         */
        public final void bind() {
            if (voyage == null) {
                return;
            }
            groupInfoName.setVisibility(View.GONE);
            Context context = itemView.getContext();
            AppPreferences preferences = AppPreferences.getInstance(context);
            if (voyage.hasActiveImages()) {
                picturePager.setVisibility(View.VISIBLE);
                startAutoScroll(voyage.activeImages);
            } else {
                picturePager.setVisibility(View.GONE);
                // Drops any pending scroll step first. cancelOnce skips the cancel when the task
                // is already cancelled.
                itemView.removeCallbacks(autoScroll);
                autoScroll.cancelOnce();
                headerImage.setVisibility(View.VISIBLE);
                GroupInfo info = voyage.summary;
                if (info != null) {
                    // A picture is loaded when the group has a URL or a cached file exists for its
                    // key. The text then switches to the dark tint so it reads over the picture.
                    if (!StringUtils.isBlank(info.pictureUrl)
                            || (!StringUtils.isBlank(StringUtils.cacheKey(info.pictureUrl))
                            && new File(StoragePaths.from(context).getPictureDir() + "/" + StringUtils.cacheKey(info.pictureUrl)).exists())) {
                        String file = info.pictureUrl;
                        ColorStateList tint = ContextCompat.getColorStateList(context, R.drawable._txt_icon_dark_gray_color);
                        listener.onTintChanged(tint);
                        yourTripText.setTextColor(tint);
                        destinationTitle.setTextColor(tint);
                        PictureLoader.load(StringUtils.cacheKey(info.pictureUrl), file, headerImage,
                                StoragePaths.from(context).getPictureDir());
                    } else if (!StringUtils.isBlank(info.name)) {
                        groupInfoName.setText(info.name);
                        groupInfoName.setVisibility(View.VISIBLE);
                    }
                }
            }

            // dates[0] is the start and dates[1] the end. Both are stored in preferences, and
            // removed again when the voyage has no dates.
            if (voyage.dates != null) {
                Date[] dates = voyage.dates;
                yourTripText.setVisibility(View.VISIBLE);
                String start = dateFormat.format(dates[0]);
                String end = dateFormat.format(dates[1]);
                if (!start.equalsIgnoreCase(end)) {
                    yourTripText.setText(String.format("%s - %s", start, end));
                } else {
                    yourTripText.setText(start);
                }
                preferences.setLong("LOCALYTICS_END_DATE", dates[1].getTime());
                preferences.setLong("LOCALYTICS_START_DATE", dates[0].getTime());
            } else {
                preferences.removeKeys(new String[]{"LOCALYTICS_END_DATE", "LOCALYTICS_START_DATE"});
                yourTripText.setText("");
            }
            if (destinationTitle == null) {
                return;
            }
            destinationTitle.setText(StringUtils.nullToEmpty(voyage.name));
        }

        // return true if it should behave differently
        private boolean startAutoScroll(SparseArray<ImageFragment.PictureArgs> pictures) {
            // Re-arms the shared task for this holder. Pending posts are removed, and cancel
            // detaches the pager adapter of the holder the task last pointed at. The task is then
            // pointed here and un-cancelled. A still-attached pager adapter is reused; otherwise a
            // new one is built, which requires the item view's context to be a FragmentActivity.
            // Scrolling is scheduled 10 seconds out, and only for more than one picture.
            itemView.removeCallbacks(autoScroll);
            AutoScrollTask task = autoScroll;
            task.cancel();
            task.viewHolder = new WeakReference<>(this);
            task.cancelled = false;
            if (picturePager == null) {
                return true;
            }
            Context context = itemView.getContext();
            headerImage.setVisibility(View.GONE);
            listener.onTintChanged(iconTint);
            yourTripText.setTextColor(iconTint);
            destinationTitle.setTextColor(iconTint);
            picturePager.setVisibility(View.VISIBLE);
            if (picturePager.getAdapter() != null) {
                GuidePagerAdapter adapter = (GuidePagerAdapter) picturePager.getAdapter();
                adapter.pictures = pictures;
                adapter.refresh();
            } else {
                picturePager.setAdapter(new GuidePagerAdapter(((FragmentActivity) context).getSupportFragmentManager(), pictures));
            }
            if (pictures != null && pictures.size() > 1) {
                itemView.postDelayed(autoScroll, 10000L);
            }
            return false;
        }
    }

    /**
     * Map card for organized trips, showing the trip route as a static map image.
     */
    final class MacroMapViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        int cruiseId;
        private int tripId;
        private String geoPoint;
        private final View mapItem;
        private final ImageViewWithCallBack mapPhoto;

        private MacroMapViewHolder(View view) {
            super(view);
            view.setTag(this);
            mapItem = view.findViewById(R.id.map_item_ll);
            mapItem.setVisibility(View.GONE);
            Context context = view.getContext();
            // The card's minimum height is a quarter of the screen, and the image area an eighth.
            mapItem.setMinimumHeight(AppPreferences.getInstance(view.getContext()).screenHeight / 4);
            view.findViewById(R.id.show_map_btn).setOnClickListener(this);
            View itemLayout = view.findViewById(R.id.map_item_ll);
            if (itemLayout != null) {
                itemLayout.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / 8;
            }
            mapPhoto = (ImageViewWithCallBack) view.findViewById(R.id.photo_airport_iv);
            mapPhoto.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / 8;
            mapPhoto.setVisibility(View.GONE);
            mapPhoto.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    if (itemLayout != null) {
                        itemLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean onError() {
                    if (itemLayout != null) {
                        itemLayout.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
        }

        public final void bind(Cursor cursor) {
            new Diagnostics();
            Context context = itemView.getContext();
            // The map row comes before the cursor rows, and getItemViewType leaves the cursor
            // where the last row put it, so the first row is fetched here.
            cursor.moveToFirst();
            tripId = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            cruiseId = cursor.getInt(cruiseIdColumn);

            // When the first row has no trip id, the card is hidden but the holder is kept.
            if (tripId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            }
            itemView.setVisibility(View.VISIBLE);
            this.geoPoint = cursor.getString(cursor.getColumnIndex("ZDS_ZTRIPGEOPOINT"));

            mapItem.setVisibility(View.GONE);
            // The geo point is split on a literal "|", quoted because split takes a regex. The map
            // is requested only when the first segment is non-blank.
            if (!StringUtils.isBlank(geoPoint) && !StringUtils.isBlank(geoPoint.split(Pattern.quote("|"))[0])) {
                mapItem.setVisibility(View.VISIBLE);
                StoragePaths storage = StoragePaths.from(context);
                // The cache file name is derived from the trip id.
                String fileName = storage.getMapFile(String.valueOf(tripId));
                // The whole geo string goes into the path parameter, and the key is joined from
                // three string resources.
                String url = String.format("https://maps.googleapis.com/maps/api/staticmap?size=640x200&path=color:0x00000000|%s&key=%s",
                        geoPoint, GuideUtils.joinStringResources(context, R.string.mga_sk, R.string.mga_em, R.string.mga_ss));
                PictureLoader.load(fileName, url, mapPhoto, storage.getMapDir(), Priority.IMMEDIATE);
            }
        }

        /**
         * Opens the trip through onFlightClick with no local id.
         */
        @Override
        public final void onClick(View v) {
            listener.onFlightClick(null, tripId);
        }
    }

    /**
     * Cruise card: ship name and photo, route, start and end with times, route map and a shore
     * excursion offer.
     */
    final class CruiseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        int cruiseId;
        private int voyageId;
        private String departureCity;
        private String arrivalCity;
        private long startTime;
        String shipCode;
        private String geoPoint;
        private int bookingId;
        private final View mapItem;
        private final View depArrRow;
        private final View contentRow;
        private final TextView cruiseName;
        private final TextView departureArrivalText;
        private final View shipDetailRow;
        private final View bookingDetailsRow;
        public final TextView dateText;
        final ImageViewWithCallBack cruiseLogo;
        public final ImageViewWithCallBack photo;
        private final ImageViewWithCallBack airportPhoto;
        private final View excursionsButton;
        private final TextView excursionIcon;
        private final TextView hotelText;

        private CruiseViewHolder(View view) {
            super(view);
            view.setTag(this);
            mapItem = view.findViewById(R.id.map_item_ll);
            mapItem.setVisibility(View.GONE);
            depArrRow = view.findViewById(R.id.depArrTimeLL);
            contentRow = view.findViewById(R.id.contentItemLL);
            cruiseName = (TextView) view.findViewById(R.id.cruiseNameTV);
            departureArrivalText = (TextView) view.findViewById(R.id.departureArrivalTV);
            shipDetailRow = view.findViewById(R.id.shipDetailRL);
            shipDetailRow.setOnClickListener(this);
            shipDetailRow.setVisibility(View.GONE);
            bookingDetailsRow = view.findViewById(R.id.bookingDetailsRL);
            bookingDetailsRow.setOnClickListener(this);
            final Context context = view.getContext();
            dateText = (TextView) view.findViewById(R.id.dateTV);
            cruiseLogo = (ImageViewWithCallBack) view.findViewById(R.id.cruiseLogoIV);
            photo = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
            // The content area and photo default to a quarter of the screen height.
            int minHeight = AppPreferences.getInstance(view.getContext()).screenHeight / 4;
            contentRow.setMinimumHeight(minHeight);
            photo.getLayoutParams().height = minHeight;
            photo.setImageCallBack(new ImageCallback() {
                // A loaded photo switches to black text on a white content background.
                @Override
                public void onLoaded() {
                    setColors(Color.BLACK, Color.WHITE, false);
                }

                // Without a photo, rows with no ship code keep full height. With a ship code the
                // card shrinks to half height and gets shadow backgrounds behind the name and the
                // time row.
                @Override
                public boolean onError() {
                    int height = AppPreferences.getInstance(context).screenHeight / 4;
                    if (StringUtils.isBlank(shipCode)) {
                        contentRow.setMinimumHeight(height);
                        setColors(0xFFF5F4F8, Color.TRANSPARENT, false);
                    } else {
                        contentRow.setMinimumHeight(height / 2);
                        setColors(0xFFF5F4F8, Color.TRANSPARENT, true);
                    }
                    return false;
                }
            });
            cruiseLogo.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    cruiseLogo.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onError() {
                    cruiseLogo.setVisibility(View.GONE);
                    return false;
                }
            });

            view.findViewById(R.id.show_map_btn).setOnClickListener(this);
            View itemLayout = view.findViewById(R.id.map_item_ll);
            if (itemLayout != null) {
                itemLayout.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / 8;
            }
            airportPhoto = (ImageViewWithCallBack) view.findViewById(R.id.photo_airport_iv);
            airportPhoto.getLayoutParams().height = AppPreferences.getInstance(context).screenHeight / 8;
            airportPhoto.setVisibility(View.GONE);
            airportPhoto.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    if (itemLayout != null) {
                        itemLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public boolean onError() {
                    if (itemLayout != null) {
                        itemLayout.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
            excursionsButton = view.findViewById(R.id.excursionsBtn);
            excursionsButton.setOnClickListener(this);
            excursionIcon = (TextView) view.findViewById(R.id.iconExcursionTV);
            hotelText = (TextView) view.findViewById(R.id.bookYourHotelTv);
        }

        /**
         * color goes to the three texts and backgroundColor to the content area. shadow swaps in
         * gradient backgrounds for the name and time row; otherwise they are set transparent.
         */
        final void setColors(int color, int backgroundColor, boolean shadow) {
            contentRow.setBackgroundColor(backgroundColor);
            dateText.setTextColor(color);
            departureArrivalText.setTextColor(color);
            cruiseName.setTextColor(color);
            if (shadow) {
                cruiseName.setBackgroundResource(R.drawable._bkg_shadow_gray_to_translucent1);
                depArrRow.setBackgroundResource(R.drawable._bkg_shadow_dark_to_translucent_2);
                return;
            }
            cruiseName.setBackgroundColor(Color.TRANSPARENT);
            depArrRow.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Hidden when the row has no trip id. The parsed CruiseLeg is cached in destinationCache
         * under that id, the same map flight rows use.
         */
        public final void bind(Cursor cursor) {
            new Diagnostics();
            Context context = itemView.getContext();
            voyageId = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            cruiseId = cursor.getInt(cruiseIdColumn);
            if (voyageId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            }
            itemView.setVisibility(View.VISIBLE);
            CruiseLeg leg = (CruiseLeg) destinationCache.get(voyageId);
            if (leg == null) {
                try {
                    String json = cursor.getString(cursor.getColumnIndex("ZDEST_ZVISITS"));
                    if (!StringUtils.isBlank(json)) {
                        leg = new CruiseLeg(voyageId, new JSONObject(json), visitDateFormat, context);
                        destinationCache.put(voyageId, leg);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
            cruiseName.setVisibility(View.GONE);
            if (leg != null) {
                if (!StringUtils.isBlank(leg.shipName)) {
                    cruiseName.setVisibility(View.VISIBLE);
                    cruiseName.setText(leg.shipName);
                }
                shipCode = leg.shipCode;
                if (!StringUtils.isBlank(leg.imageUrl) && !StringUtils.isBlank(leg.imageFileName)) {
                    photo.setVisibility(View.VISIBLE);
                    PictureLoader.load(leg.imageFileName, leg.imageUrl, photo, StoragePaths.from(context).getThumbDir());
                } else if (photo.getImageCallBack() != null) {
                    photo.getImageCallBack().onError();
                }
            }

            this.departureCity = cursor.getString(cursor.getColumnIndex("ZDES_DEPARTURE_CITY"));
            boolean hasDepCity = !StringUtils.isBlank(departureCity);
            this.arrivalCity = cursor.getString(cursor.getColumnIndex("ZDES_ARRIVAL_CITY"));
            boolean hasArrCity = !StringUtils.isBlank(arrivalCity);
            departureArrivalText.setVisibility(View.VISIBLE);
            // Different cities give "A - B " with a trailing space. The same city, or only one
            // city, shows that city, and no city hides the line.
            if (hasDepCity && hasArrCity && !arrivalCity.equalsIgnoreCase(departureCity)) {
                departureArrivalText.setText(String.format("%s - %s ", departureCity, arrivalCity));
            } else if (hasDepCity) {
                departureArrivalText.setText(departureCity);
            } else if (hasArrCity) {
                departureArrivalText.setText(arrivalCity);
            } else {
                departureArrivalText.setVisibility(View.GONE);
            }
            startTime = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);

            long endTime = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);

            StringBuilder builder = new StringBuilder();

            String startDate = formatDate(startTime, localDateFormat);
            String endDate = formatDate(endTime, localDateFormat);
            String startTimeText = timeFormat.format(startTime);
            String endTimeText = timeFormat.format(endTime);

            // Builds "start at time - end at time" with the localized word for "at". For example:
            // "Mar 3 at 5:00 PM - Mar 10 at 8:00 AM".
            if (StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)) {
                dateText.setVisibility(View.GONE);
            } else {
                builder.append(startDate);
                if (!StringUtils.isBlank(startTimeText)) {
                    builder.append(" ").append(context.getString(R.string.at)).append(" ").append(startTimeText);
                }
                builder.append(" - ").append(endDate);
                if (!StringUtils.isBlank(endTimeText)) {
                    builder.append(" ").append(context.getString(R.string.at)).append(" ").append(endTimeText);
                }
                dateText.setText(builder.toString());
                dateText.setVisibility(View.VISIBLE);
            }

            // MAP
            this.geoPoint = cursor.getString(cursor.getColumnIndex("ZDS_ZTRIPGEOPOINT"));
            mapItem.setVisibility(View.GONE);
            // Same route map rule as the map card, cached under this row's trip id and shown in
            // the airport photo view.
            if (!StringUtils.isBlank(geoPoint) && !StringUtils.isBlank(geoPoint.split(Pattern.quote("|"))[0])) {
                mapItem.setVisibility(View.VISIBLE);
                StoragePaths storage = StoragePaths.from(context);
                String fileName = storage.getMapFile(String.valueOf(voyageId));
                String url = String.format("https://maps.googleapis.com/maps/api/staticmap?size=640x200&path=color:0x00000000|%s&key=%s",
                        geoPoint, GuideUtils.joinStringResources(context, R.string.mga_sk, R.string.mga_em, R.string.mga_ss));
                PictureLoader.load(fileName, url, airportPhoto, storage.getMapDir(), Priority.IMMEDIATE);
            }

            excursionsButton.setVisibility(View.GONE);
            bookingId = -1;
            AccommodationInfo info = AncillaryQueries.fromCursor(context, cursor);
            // The excursion offer shows when the leg parsed and an offer exists, and either the
            // offer URL lacks the shore-trip marker or the leg has shore trips.
            if (leg != null && info != null
                    && (!StringUtils.nullToEmpty(info.url).contains(AncillaryQueries.shoreTripsIdMarker)
                    || leg.hasShoreTrips())) {
                excursionsButton.setVisibility(View.VISIBLE);
                excursionIcon.setText(StringUtils.nullToEmpty(info.symbol));
                hotelText.setText(StringUtils.nullToEmpty(info.name));
                bookingId = info.id;
            }
        }


        @Override
        public final void onClick(View v) {
            // Excursion clicks pass the booking id and the cached leg's shore-trip id, or an empty
            // string when the leg is not cached.
            if (v.getId() == R.id.excursionsBtn) {
                CruiseLeg leg = (CruiseLeg) destinationCache.get(voyageId);
                listener.onExcursionClick(bookingId, leg != null ? leg.shoreTripId : "");
                return;
            }
            listener.onFlightClick(null, voyageId);
        }
    }

    /**
     * General guide and itinerary card, used for tools, labels, main-trip cards, old-style rows
     * and the 0 type. The listener gets the holder itself and reads its public fields.
     */
    public final class ItineraryViewHolder extends BaseGuideViewHolder {
        private int bookingId;
        private String weatherLocation;
        public int voyageId;
        public int dayNumber;
        public int destinationIndex;
        public String guideSku;
        public String guideList;
        public boolean mainTrip;
        public boolean defaultNew;
        public int rowId;
        public String guideName;
        public String travelType;
        public boolean hasSkipPackage;
        public long startDate;
        public long endDate;
        public final TextView title;
        public final TextView dateText;
        public final ImageViewWithCallBack photo;
        public View infoButton;
        public View guideRow;
        public View myTripRow;
        public View mapRow;
        private final TextView myTripText;
        private final TextView guideText;
        private final TextView mapText;
        public TextView hotelIcon;
        public View bookHotelButton;
        public final TextView hotelText;
        private final View weatherButton;

        public ItineraryViewHolder(View view, BaseGuideViewHolder.ItemListener listener) {
            super(view, listener);
            view.setTag(this);
            title = (TextView) view.findViewById(R.id.titleNameTV);
            dateText = (TextView) view.findViewById(R.id.dateTV);
            photo = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
            int minHeight = AppPreferences.getInstance(view.getContext()).screenHeight / AppPreferences.getCodeB();
            View contentRow = view.findViewById(R.id.contentItemLL);
            contentRow.setMinimumHeight(minHeight);
            photo.getLayoutParams().height = minHeight;
            photo.setImageCallBack(new ImageCallback() {
                @Override
                public void onLoaded() {
                    contentRow.setMinimumHeight(minHeight);
                }

                @Override
                public boolean onError() {
                    // Ghost rows whose picture fails use half height with the default background.
                    if (ItineraryViewHolder.this.getItemViewType() == TYPE_GHOST_TOOL) {
                        contentRow.setMinimumHeight(minHeight / 2);
                    } else {
                        contentRow.setMinimumHeight(minHeight);
                    }
                    photo.setImageBitmap(null);
                    photo.setVisibility(View.VISIBLE);
                    photo.setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }
            });
            infoButton = view.findViewById(R.id.infoTV);
            infoButton.setOnClickListener(this);
            guideRow = view.findViewById(R.id.guideRL);
            guideRow.setOnClickListener(this);
            myTripRow = view.findViewById(R.id.myTripRL);
            myTripRow.setOnClickListener(this);
            mapRow = view.findViewById(R.id.mapRL);
            mapRow.setOnClickListener(this);
            // All action rows start hidden, and guide and map start disabled, until bind decides.
            guideRow.setEnabled(false);
            mapRow.setEnabled(false);
            myTripRow.setEnabled(true);
            guideRow.setVisibility(View.GONE);
            mapRow.setVisibility(View.GONE);
            myTripRow.setVisibility(View.GONE);
            view.findViewById(R.id.toolbar_travel).setOnClickListener(this);
            view.findViewById(R.id.top_toolbar_travel).setOnClickListener(this);
            myTripText = (TextView) view.findViewById(R.id.myTripTV);
            guideText = (TextView) view.findViewById(R.id.guideTV);
            mapText = (TextView) view.findViewById(R.id.mapTV);
            hotelIcon = (TextView) view.findViewById(R.id.iconBookYourHotel);
            bookHotelButton = view.findViewById(R.id.bookYourHotelBtn);
            bookHotelButton.setOnClickListener(this);
            bookHotelButton.setVisibility(View.GONE);
            hotelText = (TextView) view.findViewById(R.id.bookYourHotelTv);
            weatherButton = view.findViewById(R.id.weatherBtnLL);
            if (weatherButton != null) {
                weatherButton.setOnClickListener(this);
            }
        }

        /**
         * Reads the row's ids and guide data, sets up the action rows and the hotel offer, then
         * the picture and title, and last the date range in the format passed in.
         */
        public final void bind(Cursor cursor, int type, DateFormat format) {
            String packageGuides = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_SKU_LIST"));
            if (!StringUtils.isBlank(packageGuides)) {
                guideSkus = packageGuides.split("_#_");
            } else {
                guideSkus = null;
            }
            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            // A row without a positive _id is hidden and nothing else is bound.
            if (rowId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            }
            itemView.setVisibility(View.VISIBLE);
            guideSku = cursor.getString(cursor.getColumnIndex("ZGUIDE_SKU"));
            voyageId = cursor.getInt(cursor.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
            dayNumber = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAY"));
            destinationIndex = cursor.getInt(cursor.getColumnIndex("ZDS_ZDAYDESTINATION"));
            travelType = cursor.getString(cursor.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
            idm = cursor.getInt(cursor.getColumnIndex("ZDS_ZIDM"));
            downloadStatus = cursor.getInt(cursor.getColumnIndex("ZDS_ZDOWNLOADSTATUS"));
            // Default trips store no guide lists, so one entry is built from the SKU and trip id
            // in four fields. For example SKU abc with idm 7 gives
            // "abc---###----1---###---7---###----1".
            if (StringUtils.isBlank(travelType) || "default".equalsIgnoreCase(travelType)) {
                guideList = guideSku + "---###----1---###---" + idm + "---###----1";
                guideMapList = guideSku + "---###----1---###---" + idm + "---###----1";
            } else {
                guideList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_LIST"));
                guideMapList = cursor.getString(cursor.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
            }
            defaultNew = "default_new".equalsIgnoreCase(travelType);
            super.bindItem(guideSkus, type, idm, null, downloadStatus);
            this.startDate = StringUtils.toLocalTime(cursor.getLong(cursor.getColumnIndex("zdestinations_zstartdate")), true);
            // default_new rows take their end date from REAL_END_DATE and never count as a main
            // trip.
            endDate = StringUtils.toLocalTime(defaultNew
                    ? cursor.getLong(cursor.getColumnIndex("REAL_END_DATE"))
                    : cursor.getLong(cursor.getColumnIndex("ZDESTINATIONS_zenddate")), true);
            Context context = itemView.getContext();
            mainTrip = cursor.getInt(cursor.getColumnIndex("ZDS_ZMAINTRIP")) > 0 && !defaultNew;
            hasSkipPackage = !StringUtils.isBlank(cursor.getString(cursor.getColumnIndex("ZDS_ZSKPKG")));
            if (mainTrip) {
                myTripText.setText(R.string.Details);
            } else {
                myTripText.setText(R.string.Itinerary);
            }
            guideText.setText(R.string.Guide);
            mapText.setText(R.string.Map);
            infoButton.setVisibility(View.GONE);
            // The itinerary row keeps its space but hides when a date is missing. The non-compact
            // branch below makes it visible again.
            if (this.startDate > 0L && endDate > 0L) {
                myTripRow.setVisibility(View.VISIBLE);
            } else {
                myTripRow.setVisibility(View.INVISIBLE);
            }
            String visits = cursor.getString(cursor.getColumnIndex("ZDEST_ZVISITS"));
            if (!mainTrip && !StringUtils.isBlank(visits)) {
                infoButton.setVisibility(View.VISIBLE);
            }
            boolean isDefault = StringUtils.isBlank(travelType) || "default".equalsIgnoreCase(travelType);
            if (weatherButton != null) {
                weatherButton.setVisibility(View.GONE);
            }
            // Compact tool, ghost and label rows hide the guide row (GONE when a weather location
            // is set, otherwise INVISIBLE) and show the map row only with a skip package. Other
            // rows show all three, enabled when the guide is available or a skip package exists.
            // For default trips the itinerary row follows the same rule.
            if (isCompact() && (type == TYPE_TOOL || type == TYPE_GHOST_TOOL || type == TYPE_MAIN_LABEL)) {
                guideRow.setVisibility(!StringUtils.isBlank(weatherLocation) ? View.GONE : View.INVISIBLE);
                if (hasSkipPackage) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                } else {
                    mapRow.setVisibility(View.INVISIBLE);
                }
                myTripRow.setEnabled(true);
            } else {
                myTripRow.setVisibility(View.VISIBLE);
                guideRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.VISIBLE);
                myTripRow.setEnabled(true);
                if (!isAvailable() && !hasSkipPackage) {
                    guideRow.setEnabled(false);
                    mapRow.setEnabled(false);
                    if (isDefault) {
                        myTripRow.setEnabled(false);
                    }
                } else {
                    guideRow.setEnabled(true);
                    mapRow.setEnabled(true);
                    if (isDefault) {
                        myTripRow.setEnabled(true);
                    }
                }
            }
            guideName = cursor.getString(cursor.getColumnIndex("ZDS_GUIDENAME"));
            boolean organized = "organized_trip".equalsIgnoreCase(travelType) || "organized_trip_2".equalsIgnoreCase(travelType);
            bookHotelButton.setVisibility(View.GONE);
            hotelIcon.setText("\u1009");
            bookingId = -1;
            // The hotel offer needs ZHAS_BOOK_ACCO equal to 1 and a trip that is not organized.
            // Without an offer bookingId stays -1, and that value reaches onItineraryClick.
            if (cursor.getInt(cursor.getColumnIndex("ZHAS_BOOK_ACCO")) == 1 && !organized) {
                AccommodationInfo info = AncillaryQueries.fromCursor(itemView.getContext(), cursor);
                if (info != null) {
                    bookingId = info.id;
                    bookHotelButton.setVisibility(View.VISIBLE);
                    hotelText.setText(info.name);
                    hotelIcon.setText(info.symbol);
                }
            }
            String[] language = StringUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ZFIRSTVISITINFO"))).split("---###---", -1);
            StoragePaths paths = StoragePaths.from(context);
            // Non-tool, non-ghost rows: main-trip days use the visit picture, and others use the
            // row picture or the placeholder. The title falls back from ZDS_ZNAME to the guide
            // name.
            if (type != TYPE_TOOL && type != TYPE_GHOST_TOOL && type != TYPE_MAIN_LABEL && !"ghost_city".equalsIgnoreCase(guideSku)) {
                if (mainTrip && language.length > 1 && !StringUtils.isBlank(language[1])) {
                    String url = language[3];
                    if (StringUtils.isBlank(url)) {
                        url = ImageUrls.buildImageUrl(Integer.valueOf(language[2]), language[1]);
                    }
                    PictureLoader.load(StringUtils.cacheKey(url), url, photo, paths.getThumbDir());
                } else {
                    String location = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                    if (!StringUtils.isBlank(location)) {
                        PictureLoader.load(StringUtils.cacheKey(location), location, photo, paths.getPictureDir());
                    } else {
                        PictureLoader.load(photo);
                    }
                }
                if (mainTrip) {
                    title.setText(TripQueries.formatDayTitle(language, destinationIndex, title.getContext()));
                } else if (StringUtils.isBlank(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME")))) {
                    title.setText(guideName);
                } else {
                    title.setText(cursor.getString(cursor.getColumnIndex("ZDS_ZNAME")));
                }
            } else {
                photo.setVisibility(View.VISIBLE);
                boolean hasVisitPicture = language.length > 1 && !StringUtils.isBlank(language[1]);
                String location = cursor.getString(cursor.getColumnIndex("ZDS_ZPICTUREURI"));
                // The row picture wins when there is no visit picture, or for non-main rows with a
                // trip id. For example, a main trip with both pictures uses the visit picture.
                if (!StringUtils.isBlank(location) && (!hasVisitPicture || !mainTrip && idm > 0)) {
                    PictureLoader.load(StringUtils.cacheKey(location), location, photo, paths.getPictureDir());
                } else if (hasVisitPicture) {
                    String url = language[3];
                    if (StringUtils.isBlank(url)) {
                        url = ImageUrls.buildImageUrl(Integer.valueOf(language[2]), language[1]);
                    }
                    PictureLoader.load(StringUtils.cacheKey(url), url, photo, paths.getThumbDir());
                } else {
                    String[] fallback = getFallbackPictures();
                    if (!StringUtils.isEmptyArray(fallback)) {
                        PictureLoader.load(StringUtils.cacheKey(fallback[3]), fallback[3], photo, paths.getPictureDir());
                    } else {
                        PictureLoader.load(photo);
                    }
                }
                if (mainTrip) {
                    title.setText(TripQueries.formatDayTitle(language, destinationIndex, title.getContext()));
                } else {
                    String name2 = cursor.getString(cursor.getColumnIndex("ZDS_ZNAME2"));
                    if (!StringUtils.isBlank(name2)) {
                        title.setText(name2);
                    } else {
                        title.setText("");
                    }
                }
            }
            if (this.startDate > 0L && endDate > 0L) {
                setDateRangeText(dateText, this.startDate, endDate, format);
                dateText.setVisibility(View.VISIBLE);
                return;
            }
            dateText.setVisibility(View.GONE);
        }

        /**
         * Applies the same compact and availability rules as bind after the base class handles the
         * intent, using the view type the holder was created for.
         */
        @Override
        public final void onIntent(Intent intent) {
            super.onIntent(intent);
            int type = getItemViewType();
            if (isCompact() && (type == TYPE_TOOL || type == TYPE_GHOST_TOOL || type == TYPE_MAIN_LABEL)) {
                guideRow.setVisibility(!StringUtils.isBlank(weatherLocation) ? View.GONE : View.INVISIBLE);
                if (hasSkipPackage) {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                } else {
                    mapRow.setVisibility(View.INVISIBLE);
                }
                myTripRow.setEnabled(true);
                return;
            }
            guideRow.setVisibility(View.VISIBLE);
            mapRow.setVisibility(View.VISIBLE);
            myTripRow.setEnabled(true);
            boolean isDefault = StringUtils.isBlank(travelType) || "default".equalsIgnoreCase(travelType);
            if (isAvailable() || hasSkipPackage) {
                guideRow.setEnabled(true);
                mapRow.setEnabled(true);
                if (isDefault) {
                    myTripRow.setEnabled(true);
                }
            } else {
                guideRow.setEnabled(false);
                mapRow.setEnabled(false);
                if (isDefault) {
                    myTripRow.setEnabled(false);
                }
            }
        }

        @Override
        public final void onClick(View view) {
            // The weather button builds a GeoPoint from the stored weatherLocation text. Other ids
            // go to the base class's click handling.
            if (view.getId() == R.id.weatherBtnLL) {
                listener.onWeatherClick(new org.mapsforge.core.GeoPoint(weatherLocation));
                return;
            }
            super.onClick(view);
        }

        /**
         * Passes the hotel booking id along with the holder.
         */
        @Override
        public final void onItemClick(View view) {
            listener.onItineraryClick(view, this, bookingId);
        }
    }

    /**
     * Runnable that moves the header pager one page every 10 seconds. Example with 3 pages: runs
     * show page 1, then 2, then jump to 0 without animation, then 1 and 2 again.
     */
    public static final class AutoScrollTask implements Runnable {
        /**
         * Weak, so a pending post does not keep a recycled header alive.
         */
        WeakReference<HeaderViewHolder> viewHolder;
        private int currentPage = 1;
        public boolean cancelled = false;

        private AutoScrollTask() {
        }

        /**
         * Marks the task cancelled, detaches the pager adapter of the held header and clears the
         * reference. Later runs return at once until startAutoScroll re-arms the task.
         */
        public final void cancel() {
            cancelled = true;
            if (viewHolder != null) {
                HeaderViewHolder holder = viewHolder.get();
                if (holder != null && holder.picturePager != null) {
                    holder.picturePager.setAdapter(null);
                }
                viewHolder.clear();
            }
        }

        /**
         * Cancels only if not already cancelled, so a second call leaves the pager alone.
         */
        public final void cancelOnce() {
            if (cancelled) {
                return;
            }
            cancel();
        }

        @Override
        public final void run() {
            // Pending copies are removed first, so at most one repost is outstanding. A pager with
            // no adapter or fewer than two pages stops the cycle without reposting, and errors are
            // logged and also end it.
            try {
                if (viewHolder == null || cancelled) {
                    return;
                }
                HeaderViewHolder holder = viewHolder.get();
                if (holder == null) {
                    return;
                }
                holder.itemView.removeCallbacks(this);
                if (holder.headerImage != null) {
                    holder.headerImage.setVisibility(View.GONE);
                }
                ViewPager picturePager = holder.picturePager;
                PagerAdapter adapter = picturePager.getAdapter();
                if (adapter == null) {
                    return;
                }
                int count = adapter.getCount();
                if (count < 2) {
                    return;
                }
                if (currentPage >= count) {
                    currentPage = 0;
                    picturePager.setCurrentItem(currentPage, false);
                } else {
                    picturePager.setCurrentItem(currentPage, true);
                }
                currentPage++;
                // Checked again, so a cancel made since this run began stops the repost.
                if (cancelled) {
                    return;
                }
                holder.itemView.postDelayed(this, 10000L);
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
    }

    /**
     * Card for a cruise port stop outside organized trips: picture, title, day number and the
     * stop's departure and arrival times.
     */
    public static final class CruiseStopViewHolder extends BaseGuideViewHolder {

        public int voyageId;
        public int dayNumber;
        public int destinationIndex;
        public String guideSku;
        public boolean mainTrip;
        public boolean defaultNew;
        public boolean hasSkipPackage;
        public int rowId;
        public String travelType;
        public TextView depTimeTitle;
        public TextView depTime;
        public TextView arrTimeTitle;
        public TextView arrTime;
        public final TextView title;
        public final TextView dateText;
        public final ImageViewWithCallBack photo;
        public View guideRow;
        public View myTripRow;
        public View mapRow;
        private final TextView guideText;
        private final TextView mapText;
        public View toolbarRow;


        public CruiseStopViewHolder(View layout, BaseGuideViewHolder.ItemListener listener) {
            super(layout, listener);
            layout.setOnClickListener(this);
            layout.setTag(this);

            depTimeTitle = (TextView) layout.findViewById(R.id.depTimeTitleTV);
            depTime = (TextView) layout.findViewById(R.id.depTimeTV);
            arrTimeTitle = (TextView) layout.findViewById(R.id.arrTimeTitleTV);
            arrTime = (TextView) layout.findViewById(R.id.arrTimeTV);
            title = (TextView) layout.findViewById(R.id.titleNameTV);
            dateText = (TextView) layout.findViewById(R.id.dateTV);
            photo = (ImageViewWithCallBack) layout.findViewById(R.id.photoIV);
            photo.setImageCallBack(new ImageCallback() {
                @Override
                public boolean onError() {
                    photo.setImageBitmap(null);
                    photo.setVisibility(View.VISIBLE);
                    photo.setBackgroundResource(R.drawable.default_destination_bkg);
                    return false;
                }

                @Override
                public void onLoaded() {

                }
            });
            layout.setOnClickListener(this);
            guideRow = layout.findViewById(R.id.guideRL);
            guideRow.setOnClickListener(this);

            myTripRow = layout.findViewById(R.id.myTripRL);
            myTripRow.setOnClickListener(this);
            mapRow = layout.findViewById(R.id.mapRL);
            mapRow.setOnClickListener(this);

            guideRow.setEnabled(false);
            mapRow.setEnabled(false);
            myTripRow.setEnabled(true);

            guideRow.setVisibility(View.GONE);
            mapRow.setVisibility(View.GONE);
            myTripRow.setVisibility(View.GONE);

            guideText = (TextView) layout.findViewById(R.id.guideTV);
            mapText = (TextView) layout.findViewById(R.id.mapTV);
            toolbarRow = layout.findViewById(R.id.toolbar_travel);
        }

        /**
         * Same shape as ItineraryViewHolder.bind, but without the guide list or hotel offer, and
         * with a day label and stop times instead of a date range.
         */
        public final void bind(Cursor c, int type) {
            String packageGuides = c.getString(c.getColumnIndex("ZDS_GUIDE_SKU_LIST"));
            if (!StringUtils.isBlank(packageGuides)) {
                guideSkus = packageGuides.split("_#_");
            } else {
                guideSkus = null;
            }
            rowId = c.getInt(c.getColumnIndex("_id"));
            if (rowId <= 0) {
                itemView.setVisibility(View.GONE);
                return;
            }
            itemView.setVisibility(View.VISIBLE);
            guideSku = c.getString(c.getColumnIndex("ZGUIDE_SKU"));
            voyageId = c.getInt(c.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
            dayNumber = c.getInt(c.getColumnIndex("ZDS_ZDAY"));
            destinationIndex = c.getInt(c.getColumnIndex("ZDS_ZDAYDESTINATION"));
            travelType = c.getString(c.getColumnIndex("ZVOYAGE_ZTRAVELTYPE"));
            idm = c.getInt(c.getColumnIndex("ZDS_ZIDM"));
            downloadStatus = c.getInt(c.getColumnIndex("ZDS_ZDOWNLOADSTATUS"));
            if (StringUtils.isBlank(travelType) || "default".equalsIgnoreCase(travelType)) {
                guideMapList = guideSku + "---###----1---###---" + idm + "---###----1";
            } else {
                guideMapList = c.getString(c.getColumnIndex("ZDS_GUIDE_MAP_LIST"));
            }
            defaultNew = "default_new".equalsIgnoreCase(travelType);

            String extraInfo = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZFIRSTVISITINFO")));

            super.bindItem(guideSkus, type, idm, null, downloadStatus);

            long startDate = StringUtils.toLocalTime(c.getLong(c.getColumnIndex("zdestinations_zstartdate")), true);
            StringUtils.toLocalTime(defaultNew
                    ? c.getLong(c.getColumnIndex("REAL_END_DATE"))
                    : c.getLong(c.getColumnIndex("ZDESTINATIONS_zenddate")), true);

            Context context = itemView.getContext();

            this.mainTrip = c.getInt(c.getColumnIndex("ZDS_ZMAINTRIP")) > 0 && !defaultNew;
            hasSkipPackage = !StringUtils.isBlank(c.getString(c.getColumnIndex("ZDS_ZSKPKG")));
            guideText.setText(R.string.Guide);
            mapText.setText(R.string.Map);
            String[] language = extraInfo.split("---###---", -1);
            boolean hasVisitPicture = language.length > 1 && !StringUtils.isBlank(language[1]);
            boolean toolbarVisible;
            // The itinerary row needs a visit picture or a positive ZHASVISIT. Otherwise it is
            // invisible, and the whole toolbar becomes GONE unless a guide or skip package below
            // shows a row.
            if (!hasVisitPicture && c.getInt(c.getColumnIndex("ZHASVISIT")) <= 0) {
                myTripRow.setVisibility(View.INVISIBLE);
                toolbarVisible = false;
            } else {
                myTripRow.setVisibility(View.VISIBLE);
                toolbarVisible = true;
            }
            boolean isDefault = StringUtils.isBlank(travelType) || "default".equalsIgnoreCase(travelType);
            // A real guide SKU on a non-label row shows guide and map, enabled when the guide is
            // available or a skip package exists. Otherwise only a skip package brings back the
            // map row.
            if (!StringUtils.isBlank(guideSku) && !"ghost_city".equalsIgnoreCase(guideSku) && type != TYPE_MAIN_LABEL) {
                guideRow.setVisibility(View.VISIBLE);
                mapRow.setVisibility(View.VISIBLE);
                if (!isAvailable() && !hasSkipPackage) {
                    guideRow.setEnabled(false);
                    mapRow.setEnabled(false);
                    if (isDefault) {
                        myTripRow.setEnabled(false);
                    }
                } else {
                    guideRow.setEnabled(true);
                    mapRow.setEnabled(true);
                    if (isDefault) {
                        myTripRow.setEnabled(true);
                    }
                }
                toolbarVisible = true;
            } else {
                guideRow.setVisibility(View.INVISIBLE);
                if (!hasSkipPackage) {
                    mapRow.setVisibility(View.INVISIBLE);
                } else {
                    mapRow.setVisibility(View.VISIBLE);
                    mapRow.setEnabled(true);
                    toolbarVisible = true;
                }
            }
            toolbarRow.setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);
            String guideLocalName = c.getString(c.getColumnIndex("ZDS_GUIDENAME"));
            StoragePaths paths = StoragePaths.from(context);
            if (type != TYPE_TOOL && type != TYPE_GHOST_TOOL && type != TYPE_MAIN_LABEL && !"ghost_city".equalsIgnoreCase(guideSku)) {
                if (mainTrip && language.length > 1 && !StringUtils.isBlank(language[1])) {
                    PictureLoader.load(language[1], ImageUrls.buildImageUrl(Integer.valueOf(language[2]), language[1]),
                            photo, StoragePaths.from(context).getThumbDir());
                } else {
                    String location = c.getString(c.getColumnIndex("ZDS_ZPICTUREURI"));
                    if (!StringUtils.isBlank(location)) {
                        PictureLoader.load(StringUtils.cacheKey(location), location, photo, paths.getPictureDir());
                    } else {
                        PictureLoader.load(photo);
                    }
                }
                if (mainTrip) {
                    title.setText(TripQueries.formatDayTitle(language, destinationIndex, title.getContext()));
                } else {
                    // The title prefers ZDS_ZNAME2, then ZDS_ZNAME, then the guide name.
                    String name2 = c.getString(c.getColumnIndex("ZDS_ZNAME2"));
                    if (!StringUtils.isBlank(name2)) {
                        title.setText(name2);
                    } else if (StringUtils.isBlank(c.getString(c.getColumnIndex("ZDS_ZNAME")))) {
                        title.setText(guideLocalName);
                    } else {
                        title.setText(c.getString(c.getColumnIndex("ZDS_ZNAME")));
                    }
                }
            } else {
                photo.setVisibility(View.VISIBLE);
                String location = c.getString(c.getColumnIndex("ZDS_ZPICTUREURI"));
                if (!StringUtils.isBlank(location) && (!hasVisitPicture || !mainTrip && idm > 0)) {
                    PictureLoader.load(StringUtils.cacheKey(location), location, photo, paths.getPictureDir());
                } else if (hasVisitPicture) {
                    String url = language[3];
                    if (StringUtils.isBlank(url)) {
                        url = ImageUrls.buildImageUrl(Integer.valueOf(language[2]), language[1]);
                    }
                    PictureLoader.load(StringUtils.cacheKey(url), url, photo, paths.getThumbDir());
                } else {
                    String[] fallback = getFallbackPictures();
                    if (!StringUtils.isEmptyArray(fallback)) {
                        PictureLoader.load(StringUtils.cacheKey(fallback[3]), fallback[3], photo, paths.getPictureDir());
                    } else {
                        PictureLoader.load(photo);
                    }
                }
                if (mainTrip) {
                    title.setText(TripQueries.formatDayTitle(language, destinationIndex, title.getContext()));
                } else {
                    String name2 = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZDS_ZNAME2")));
                    if (!StringUtils.isBlank(name2)) {
                        title.setText(name2);
                    } else {
                        title.setText("");
                    }
                }
            }

            // The day number comes from the row and its start date; for example 3 gives "DAY 3" in
            // English after upper-casing. Zero or less hides the label.
            int day = TripQueries.computeDayIndex(c, startDate);
            if (day > 0) {
                dateText.setText(String.format("%s %d", context.getString(R.string.Day), Integer.valueOf(day)).toUpperCase());
                dateText.setVisibility(View.VISIBLE);
            } else {
                dateText.setVisibility(View.GONE);
            }
            // Start and end times are shown as stored strings, each with its caption, and hidden
            // when blank.
            String startTime = c.getString(c.getColumnIndex("ZDS_STARTTIME"));
            String endTime = c.getString(c.getColumnIndex("ZDS_ENDTIME"));
            if (!StringUtils.isBlank(startTime)) {
                depTimeTitle.setVisibility(View.VISIBLE);
                depTime.setVisibility(View.VISIBLE);
                depTime.setText(startTime);
            } else {
                depTimeTitle.setVisibility(View.GONE);
                depTime.setVisibility(View.GONE);
            }
            if (!StringUtils.isBlank(endTime)) {
                arrTimeTitle.setVisibility(View.VISIBLE);
                arrTime.setVisibility(View.VISIBLE);
                arrTime.setText(endTime);
                return;
            }
            arrTimeTitle.setVisibility(View.GONE);
            arrTime.setVisibility(View.GONE);
        }

        /**
         * Reapplies the guide and map enable rules after the base class handles the intent. Rows
         * without a usable guide fall back to the skip-package map rule.
         */
        @Override
        public final void onIntent(Intent intent) {
            super.onIntent(intent);
            int type = getItemViewType();
            if (!StringUtils.isBlank(guideSku) && !"ghost_city".equalsIgnoreCase(guideSku) && type != TYPE_MAIN_LABEL) {
                myTripRow.setEnabled(true);
                boolean isDefault = StringUtils.isBlank(travelType) || "default".equalsIgnoreCase(travelType);
                if (isAvailable() || hasSkipPackage) {
                    guideRow.setEnabled(true);
                    mapRow.setEnabled(true);
                    if (isDefault) {
                        myTripRow.setEnabled(true);
                    }
                } else {
                    guideRow.setEnabled(false);
                    mapRow.setEnabled(false);
                    if (isDefault) {
                        myTripRow.setEnabled(false);
                    }
                }
                return;
            }
            guideRow.setVisibility(View.INVISIBLE);
            if (hasSkipPackage) {
                mapRow.setVisibility(View.VISIBLE);
                mapRow.setEnabled(true);
            } else {
                mapRow.setVisibility(View.INVISIBLE);
            }
            myTripRow.setEnabled(true);
        }

        @Override
        public final void onItemClick(View itemView) {
            listener.onCruiseStopClick(itemView, this);
        }

        @Override
        public final boolean isExpandable() {
            return true;
        }
    }

    /**
     * Accommodation card. Static, so it receives the currency data at construction rather than
     * reading it from the adapter.
     */
    static final class AccommodationViewHolder extends BaseGuideViewHolder<AccommodationListener> {
        boolean mainTrip;
        int accommodationId;
        private int userPoiId;
        private int poiId;
        private int voyageId;
        private int dayNumber;
        private int rowId;
        private final TextView name;
        private final TextView dateText;
        private final TextView transportIcon;
        private final View transportRow;
        private final TextView symbol;
        private final TextView duration;
        private final TextView moreOption;
        private final TextView fromAirport;
        private final CurrencyRate primaryUnits;
        private final CurrencyRate secondaryUnits;
        private final NumberFormat numberFormat;

        public AccommodationViewHolder(View view, AccommodationListener listener, CurrencyRate primaryUnits, CurrencyRate secondaryUnits, NumberFormat numberFormat) {
            super(view, listener);
            view.setOnClickListener(this);
            view.setTag(this);
            name = (TextView) view.findViewById(R.id.nameTV);
            dateText = (TextView) view.findViewById(R.id.dateTV);
            transportIcon = (TextView) view.findViewById(R.id.iconSubject1ITV);
            transportIcon.setText(GuideUtils.getTransportIconCode("accommodation"));
            transportRow = view.findViewById(R.id.transportOptionLL);
            symbol = (TextView) view.findViewById(R.id.symbolTransportTV);
            duration = (TextView) view.findViewById(R.id.transportDurationTV);
            // The transport option row gets its own click handler, built with this holder and the
            // listener.
            transportRow.setOnClickListener(new TransportOptionClick(this, listener));
            moreOption = (TextView) view.findViewById(R.id.moreOptionTV);
            fromAirport = (TextView) view.findViewById(R.id.fromAirportTV);
            this.primaryUnits = primaryUnits;
            this.secondaryUnits = secondaryUnits;
            this.numberFormat = numberFormat;

        }

        public final void bind(Cursor c, int type, DateFormat dateFormat) {
            moreOption.setText(AppUtils.fromHtml(HtmlUtils.formatLink(moreOption.getContext().getString(R.string.More_options))));
            fromAirport.setText(R.string.From_the_airport_tow_points__);
            // Always a one-element array, possibly holding null, so guideSkus[0] in onItemClick is
            // in range after a bind.
            guideSkus = new String[]{c.getString(c.getColumnIndex("ZGUIDE_SKU"))};
            rowId = c.getInt(c.getColumnIndex("_id"));
            voyageId = c.getInt(c.getColumnIndex("ZVOYAGE_ZIDMTRIP"));
            dayNumber = c.getInt(c.getColumnIndex("ZDS_ZDAY"));
            mainTrip = c.getInt(c.getColumnIndex("ZDS_ZMAINTRIP")) > 0;
            idm = c.getInt(c.getColumnIndex("ZDS_ZIDM"));
            downloadStatus = c.getInt(c.getColumnIndex("ZDS_ZDOWNLOADSTATUS"));

            userPoiId = c.getInt(c.getColumnIndex("ZUSER_POI"));
            poiId = c.getInt(c.getColumnIndex("ZPOI_ID"));
            super.bindItem(guideSkus, type, c.getInt(c.getColumnIndex("ZDS_ZIDM")), null, downloadStatus);
            long startDate = StringUtils.toLocalTime(c.getLong(c.getColumnIndex("zdestinations_zstartdate")), true);
            long endDate = StringUtils.toLocalTime(c.getLong(c.getColumnIndex("ZDESTINATIONS_zenddate")), true);

            // A range for distinct positive dates, a single date when only the start is set,
            // otherwise empty.
            if (startDate > 0L && endDate > 0L && startDate != endDate) {
                setDateRangeText(dateText, startDate, endDate, dateFormat);
            } else if (startDate > 0L) {
                dateText.setText(formatDate(startDate, dateFormat));
            } else {
                dateText.setText("");
            }
            // ZDS_ZNAME wins over ZDS_ZNAME2 when it is not blank.
            String nameExtra = c.getString(c.getColumnIndex("ZDS_ZNAME2"));
            name.setText(nameExtra);
            String text = c.getString(c.getColumnIndex("ZDS_ZNAME"));
            if (StringUtils.isBlank(text)) {
                name.setText(nameExtra);
            } else {
                name.setText(text);
            }
            text = c.getString(c.getColumnIndex("ZANCIDIRECTOACC"));
            if (StringUtils.isBlank(text)) {
                transportRow.setVisibility(View.GONE);
            } else {
                accommodationId = c.getInt(c.getColumnIndex("ZDESTINATIONS_ZIDMTRIPACCOMMODATION"));
                // ZANCIDIRECTOACC is split on "---###---": field 1 is a duration number, field 2 a
                // symbol, and fields 3 to 5 price values, so at least six fields are expected.
                // Missing prices parse to -1. Example: a duration of 90.7 is cut to 90 before
                // formatting, and with prices the text reads "duration | prices".
                String[] data = text.split("---###---");
                symbol.setText(data[2]);
                String stringDouble = data[1];
                String output = "";
                if (!StringUtils.isBlank(stringDouble)) {
                    double v = Double.valueOf(stringDouble);
                    if (v > 0.0) {
                        output = AppUtils.formatDuration((int) v, duration.getContext(), false);
                    }
                }
                String prices = PriceFormatter.formatPrices(primaryUnits, secondaryUnits, numberFormat,
                        StringUtils.parseDouble(data[3], -1.0),
                        StringUtils.parseDouble(data[4], -1.0),
                        StringUtils.parseDouble(data[5], -1.0));
                if (!StringUtils.isBlank(prices)) {
                    if (!StringUtils.isBlank(output)) {
                        output += " | ";
                    }
                    output += prices;
                }
                duration.setText(output);
                transportRow.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onItemClick(View itemView) {
            // The guide SKU sent is ghost_city when the card has no SKUs, otherwise the first one.
            listener.onAccommodationSelected(userPoiId, poiId, idm,
                    voyageId, dayNumber, mainTrip,
                    rowId, (getItemViewType() == GuideVoyageAdapter.TYPE_ACCOMMODATION
                            && StringUtils.isEmptyArray(guideSkus)) ? "ghost_city" : guideSkus[0]);
        }
    }

    /**
     * Activity card. Dates are read raw, with no toLocalTime, and formatted with the GMT formats
     * passed in.
     */
    static final class ActivityViewHolder extends RecyclerCursorAdapter.ViewHolder {
        int tripId;
        private long endDate;
        private long startDate;
        private final TextView name;
        private final TextView dateText;
        private final TextView icon;

        public ActivityViewHolder(View view, GuideActionListener listener) {
            super(view);
            view.setOnClickListener(new ActivityClick(this, listener));
            view.setTag(this);
            name = (TextView) view.findViewById(R.id.nameTV);
            dateText = (TextView) view.findViewById(R.id.dateTV);
            icon = (TextView) view.findViewById(R.id.iconSubject1ITV);
            icon.setText(GuideUtils.getTransportIconCode("accommodation"));
        }

        public final void bind(Cursor c, DateFormat dateTimeFormat, DateFormat timeFormat) {
            tripId = c.getInt(c.getColumnIndex("ZDS_ZIDM"));
            startDate = c.getLong(c.getColumnIndex("zdestinations_zstartdate"));
            endDate = c.getLong(c.getColumnIndex("ZDESTINATIONS_zenddate"));
            // Distinct dates show a range with times. A start date alone shows "date, time".
            if (startDate > 0L && endDate > 0L && startDate != endDate) {
                setDateRangeText(dateText, startDate, endDate, dateTimeFormat, true, timeFormat);
            } else if (startDate > 0L) {
                dateText.setText(formatDate(startDate, dateTimeFormat) + ", " + timeFormat.format(startDate));
            } else {
                dateText.setText("");
            }

            try {
                String json = c.getString(c.getColumnIndex("ZDEST_ZVISITS"));
                // Name and icon come from the "activities" object of the visits JSON. When that
                // object is absent, both texts keep their current content.
                JSONObject activity = StringUtils.isBlank(json) ? null : new JSONObject(json).optJSONObject("activities");
                if (activity != null) {
                    name.setText(StringUtils.nullToEmpty(activity.optString("name")));
                    icon.setText(GuideUtils.getTransportIconCode(activity.optString("activity_type")));
                }
            } catch (JSONException e) {
                AppUtils.logError(e, false);
            }
        }
    }

    /**
     * Fills the menu row with up to voyage_menu_item_count entries, reusing the row's existing
     * children and inflating more only when needed.
     */
    public static final class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int selectedIndex = 0;
        private int maxItems = -1;
        private final MenuListener menuListener;

        public MenuViewHolder(View itemView, MenuListener listener) {
            super(itemView);
            maxItems = itemView.getResources().getInteger(R.integer.voyage_menu_item_count);
            menuListener = listener;
        }

        /**
         * When there are more links than slots, the last slot becomes a More entry tagged with the
         * More string id. Example: 7 links and 5 slots show links 0 to 3 and More in slot 4, with
         * selectedIndex 4. Each text's height is set to the tallest seen so far, at least 20 px,
         * so heights only grow along the row.
         */
        public final void bind(ItineraryDay voyage) {
            if (voyage == null || !voyage.hasItems()) {
                hide();
                return;
            }
            itemView.setVisibility(View.VISIBLE);
            new Diagnostics();

            ViewGroup menu = (ViewGroup) itemView;
            ArrayList<DeepLink> items = voyage.items;

            int count = items.size();
            int totalItems = Math.min(count, maxItems);

            Context context = itemView.getContext();
            String language = AppPreferences.getInstance(context).locale.getLanguage();
            Typeface typeface = FontUtils.getIconTypeface(context);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int maxHeight = 20;
            for (int i = 0; i < totalItems && inflater != null; i++) {
                View item = menu.getChildAt(i);
                if (item == null) {
                    item = inflater.inflate(R.layout.voyage_menu_item_layout, menu, false);
                    item.setOnClickListener(this);
                    menu.addView(item);
                }
                TextView text = (TextView) item.findViewById(R.id.itemText1);
                if (i == (totalItems - 1) && count > maxItems) {
                    text.setText(itemView.getContext().getString(R.string.More));
                    ((TextView) item.findViewById(R.id.itemIcon1)).setText("I");
                    item.setTag(Integer.valueOf(R.string.More));
                    selectedIndex = i;
                    text.measure(0, 0);
                    int height = Math.max(maxHeight, text.getMeasuredHeight());
                    text.getLayoutParams().height = height;
                    return;
                }
                DeepLink link = items.get(i);
                item.setTag(link);
                text.setText(link.getTranslation(language));
                text.measure(0, 0);
                maxHeight = Math.max(maxHeight, text.getMeasuredHeight());
                text.getLayoutParams().height = maxHeight;
                TextView icon = (TextView) item.findViewById(R.id.itemIcon1);
                icon.setTypeface(typeface);
                icon.setText(link.symbol);
                selectedIndex = i;
            }
        }

        public final void hide() {
            itemView.setVisibility(View.GONE);
        }

        /**
         * Integer tags mark the More entry, which passes selectedIndex. DeepLink tags open that
         * link, and untagged views are ignored.
         */
        @Override
        public final void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            if (tag instanceof Integer) {
                if (((Integer) tag) == R.string.More) {
                    menuListener.onMoreClick(selectedIndex);
                }
            } else if (tag instanceof DeepLink) {
                menuListener.onMenuItemClick((DeepLink) tag);
            }
        }
    }

    /**
     * Click callback for organized-trip cards; it receives the holder with its public fields.
     */
    interface TripListener extends BaseGuideViewHolder.ItemListener {
        void onTripClick(View v, TripViewHolder holder);
    }

    public interface AccommodationListener extends BaseGuideViewHolder.ItemListener {

        void onAccommodationSelected(int userPoi, int poi, int idm, int voyageId, int day, boolean mainTrip, int id, String guideSku);

        void onAccommodationMore(int index);
    }

    public interface MenuListener {
        void onMoreClick(int index);

        void onMenuItemClick(DeepLink deepLink);
    }

    public interface SwitchListener {
        void onInvitationClick();

        void onSwitchChanged(boolean offline);
    }

    /**
     * Everything the adapter's holders call back into. The adapter passes one implementation to
     * every holder.
     */
    public interface GuideActionListener extends BaseGuideViewHolder.ItemListener, SurveyViewHolder.SurveyListener,
            MenuListener, AccommodationListener, SwitchListener, TripListener {

        /**
         * Top margin for the header's group info block, read once when the header holder is
         * created.
         */
        int getHeaderMargin();

        void onBookingClick(int voyageId);

        void onDetailsClick(int voyageId);

        void onFlightClick(String destinationLocalId, int voyageId);

        void onCheckInClick(String destinationLocalId, String airlineUrl, int voyageId);

        void onPoiClick(String name, int poiId);

        void onExcursionClick(int poiId, String shoreTripId);

        /**
         * Told which tint the header text has just switched to.
         */
        void onTintChanged(ColorStateList iconTint);
    }

}
