/*
 * Shows one point of interest. initViews binds and hides every section; loadPoi reads the poi on a
 * background loader and publishes each section as an array whose first element is a numeric code;
 * applyProgress turns each code into view changes on the UI thread. After a successful load,
 * PoiStatusLoader reuses applyProgress for the closed banner, related tours and coupons. The
 * toggle clicks and trip dialogs run small AsyncTasks that write to the database and then update
 * the toggles. The poi, located and showContent fields are written on background threads and read
 * by UI callbacks, and onDestroy nulls the views so late callbacks fall through their null checks.
 */
package com.velbevik.view.fragment.poi.detail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.util.UrlUtils;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.PoiVisitDao;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripVisits;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.model.ContentItem;
import com.velbevik.model.DayPeriod;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.MainScreen;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.PriceIconTextView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.download.SectionCallback;
import com.velbevik.view.fragment.dialog.AddToTripDialog;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.TextDialogFragment;
import com.velbevik.view.fragment.poi.NoTripDialog;
import com.velbevik.view.fragment.dialog2.ReportSubmitTask;
import com.velbevik.view.fragment.poi.section.PoiInfoViews;
import com.velbevik.view.fragment.poi.section.PoiSectionView;
import com.velbevik.view.fragment.poi.section.PoiTextSectionView;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;
import com.velbevik.view.task.AsyncLoader;
import com.velbevik.view.trip.TripActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements several dialog callbacks so that the dialogs opened through getChildFragmentManager
 * report back here: selected dates, a picked report category, report text, trip additions and
 * confirm or cancel buttons.
 */
public final class PlaceDetailFragment extends PoiDetailFragment implements DateSelectionDialog.DatesSelectedListener, AdapterDialog.ItemPickedListener, TextDialogFragment.MessageActionListener, AddToTripDialog.OnAddedListener, BaseDialogFragment.DialogCallback {
    PoiButtonIconTextViewToggle visitedToggle;
    PoiButtonIconTextViewToggle tripToggle;
    PoiButtonIconTextViewToggle favoriteToggle;
    private PoiButtonIconTextViewToggle mapToggle;
    private PoiButtonIconTextViewToggle routeToggle;

    TextView contactInfoTV;
    PriceIconTextView priceRange;
    TextView titleTV;
    TextView translationTitleTV;

    View bookingInfo;
    private TextView bookInfoBtn;

    View descriptionInc;
    /**
     * Package-visible because EllipsisLayoutListener reads its layout and layout params.
     */
    TextView descriptionTV;
    LinearListView poiList;
    LinearListView couponList;
    PoiInfoViews infoViews;
    View contactInfoInc;
    View bookNowBarBtn2;

    ViewGroup relatedRow;
    ViewGroup couponRow;
    View openingHoursLL;
    View priceLL;
    TextView openingHoursTV;
    TextView priceTV;
    View openningHoursInc;
    View bookingInc;
    TextView closeOnDateTV;
    View skipLineInc;
    /**
     * Holds whichever section view was last created by code 113 (a PoiSectionView) or code 1133244
     * (a PoiTextSectionView); switching between the two finishes the old one first.
     */
    SectionCallback sectionView;
    /**
     * Whether the poi has a location; it enables the trip, route and map toggles.
     */
    boolean located;
    /**
     * Whether the poi can be booked; the booking views show only then.
     */
    boolean showContent;
    TextView distanceTV;
    View editPoiInc;
    View perNightLL;
    TextView hotelPriceTV;
    View facilityLL;
    TextView facilityTV;
    View sourceLL;
    TextView sourceTV;
    TextView reportErrorBtn;
    RatingTextView ratingTV;
    TextView visitCallTitleTV;
    TextView visitEmailTitleTV;
    TextView visitWebsiteTitleTV;
    TextView categoryTV;
    View transportInfoLL;
    TextView transportInfoTV;
    View openingHoursSeparator;
    View nearByInc;
    View nearBySeparator;
    TextView couponSubjectTV;
    /**
     * Becomes visible only when EllipsisLayoutListener finds the description truncated; a click on
     * it or on descriptionInc goes to onClick.
     */
    View chevron;

    /**
     * Packs the arguments into a Bundle and always puts 0 under "period", which onCreate copies
     * into position; resolvePoiStatus later reads IS_FROM_SUGGES from the same Bundle.
     */
    public static PlaceDetailFragment newInstance(int poiId, int modePointDialog, boolean isFromSugges){
        PlaceDetailFragment fragment = new PlaceDetailFragment();
        Bundle arr = new Bundle();
        arr.putInt("num", poiId);
        arr.putInt("period", 0);
        arr.putInt("mode_poi_dialog", modePointDialog);
        arr.putBoolean("IS_FROM_SUGGES", isFromSugges);
        fragment.setArguments(arr);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.guide_html_poi_activity;
    }

    /**
     * Finds and wires each view once per inflation and hides the optional sections, which appear
     * later only when applyProgress receives data for them. Clicks on these views route to this
     * fragment's onClick, except the skip-the-line button, which gets its own ActionClickListener.
     */
    @Override
    protected void initViews(View inflatedView) {
        final Context ctxt = inflatedView.getContext();

        final ScrollViewParallaxAnim parallax = (ScrollViewParallaxAnim) inflatedView.findViewById(R.id.scrollParaAnim);
        parallax.setParallaxView(R.id.pictureAttractionDescription);
        // The scroll listener is attached only when the host activity implements
        // ScrollViewParallaxAnim.ScrollListener, so other hosts get the parallax without scroll
        // callbacks.
        if (getActivity() instanceof ScrollViewParallaxAnim.ScrollListener)
            parallax.setOnScrollChangedListener((ScrollViewParallaxAnim.ScrollListener)getActivity());

        // The suggested button starts hidden but already has this fragment as its click listener.
        photoContainer = inflatedView.findViewById(R.id.suggestedBtn);
        photoContainer.setOnClickListener(this);
        photoContainer.setVisibility(View.GONE);
        secondaryText = inflatedView.findViewById(R.id.suggestedBtnIconTV);
        tertiaryText = inflatedView.findViewById(R.id.suggestedBtnTextTV);

        loadingView = inflatedView.findViewById(R.id.pictoImag);
        loadingView.setBackgroundColor(ContextCompat.getColor(ctxt, R.color.darkGreyColor_shadow));

        closeOnDateTV = inflatedView.findViewById(R.id.closeOnDateTV);
        closeOnDateTV.setVisibility(View.GONE);

        sourceLL = inflatedView.findViewById(R.id.sourceLL);
        sourceLL.setVisibility(View.GONE);

        sourceTV = inflatedView.findViewById(R.id.sourceTV);

        photoView = (ImageViewWithCallBack) inflatedView.findViewById(R.id.pictureAttractionDescription);
        photoView.setImageCallBack(loadListener);
        photoView.setVisibility(View.VISIBLE);
        // The photo takes a third of the screen height; for example, a 1920-pixel screen gives a
        // 640-pixel photo.
        photoView.getLayoutParams().height = appData.screenHeight / 3;
        photoView.setOnClickListener(this);

        language = AppPreferences.getInstance(ctxt).locale.getLanguage();
        categoryTV = inflatedView.findViewById(R.id.categoryTV);
        ratingTV = inflatedView.findViewById(R.id.ratingBarTV);

        favoriteToggle = inflatedView.findViewById(R.id.isFavoriteTB2);
        favoriteToggle.setVisibility(View.VISIBLE);

        this.compassView = inflatedView.findViewById(R.id.compassCV);
        this.compassView.setVisibility(View.VISIBLE);
        this.containerLayout = inflatedView.findViewById(R.id.compassRBLL);
        this.containerLayout.setVisibility(View.GONE);
        distanceTV = inflatedView.findViewById(R.id.distanceTextView);

        priceRange = inflatedView.findViewById(R.id.priceRangeIV);

        titleTV = inflatedView.findViewById(R.id.titlePoiTV);

        translationTitleTV = inflatedView.findViewById(R.id.translationTitleParagraphTV);

        bookingInc = inflatedView.findViewById(R.id.bookingInc);
        bookingInc.setVisibility(View.GONE);

        bookingInfo = inflatedView.findViewById(R.id.bookingInfo);
        bookingInfo.setVisibility(View.GONE);

        bookInfoBtn = bookingInfo.findViewById(R.id.bookInfoBtn);
        bookInfoBtn.setOnClickListener(this);

        openingHoursTV = inflatedView.findViewById(R.id.openingHoursTV);

        openingHoursLL = inflatedView.findViewById(R.id.openingHoursLL);
        openingHoursLL.setVisibility(View.GONE);

        priceTV = inflatedView.findViewById(R.id.priceTV);

        priceLL = inflatedView.findViewById(R.id.priceLL);
        priceLL.setVisibility(View.GONE);

        openingHoursSeparator = inflatedView.findViewById(R.id.separator_openningHoursInc);
        // The separator may be missing from the layout, hence the null check; applyProgress case 7
        // checks it the same way.
        if (openingHoursSeparator != null)
            openingHoursSeparator.setVisibility(View.GONE);
        openningHoursInc = inflatedView.findViewById(R.id.openningHoursInc);
        openningHoursInc.setVisibility(View.GONE);

        nearByInc = inflatedView.findViewById(R.id.nearByInc);
        nearBySeparator = inflatedView.findViewById(R.id.separator_nearByInc);
        nearByInc.setVisibility(View.GONE);
        nearBySeparator.setVisibility(View.GONE);

        editPoiInc = inflatedView.findViewById(R.id.editPoiInc);
        // INVISIBLE rather than GONE keeps the edit block's space until case 1110 sets it to
        // VISIBLE or GONE.
        editPoiInc.setVisibility(View.INVISIBLE);

        facilityLL = inflatedView.findViewById(R.id.facilityLL);
        facilityTV = inflatedView.findViewById(R.id.facilityTV);
        facilityLL.setVisibility(View.GONE);

        // Each toggle starts unchecked; the real states arrive later through applyProgress (1110
        // for favorite, 110 for trip, 111 for visited).
        favoriteToggle.setup(getString(R.string.Favorites), " . ", " , ");
        favoriteToggle.setChecked(false);
        favoriteToggle.setOnClickListener(this);

        tripToggle = inflatedView.findViewById(R.id.isInTripTB2);
        tripToggle.setup(getString(R.string.Itinerary), " ; ", " + ");
        tripToggle.setChecked(false);
        tripToggle.setOnClickListener(this);

        visitedToggle = inflatedView.findViewById(R.id.isVisitedTB2);
        visitedToggle.setup(getString(R.string.Visited), " | ", " | ");
        visitedToggle.setChecked(false);
        visitedToggle.setOnClickListener(this);

        mapToggle = inflatedView.findViewById(R.id.locateOnMapBtn);
        mapToggle.setup(getString(R.string.Map).toUpperCase(Locale.getDefault()), " M ", " M ");
        mapToggle.setChecked(false);
        mapToggle.setOnClickListener(this);

        routeToggle = inflatedView.findViewById(R.id.routeBtn);
        routeToggle.setup(getString(R.string.Directions).toUpperCase(Locale.getDefault()), " e ", " e ");
        routeToggle.setChecked(false);
        routeToggle.setOnClickListener(this);

        View editBtn = inflatedView.findViewById(R.id.editPoiBtn);
        editBtn.setOnClickListener(this);

        this.transportInfoTV = inflatedView.findViewById(R.id.transportInfoTV);
        this.transportInfoLL = inflatedView.findViewById(R.id.transportInfoLL);
        this.transportInfoLL.setVisibility(View.GONE);

        contactInfoTV = inflatedView.findViewById(R.id.contactInfo);
        contactInfoInc = inflatedView.findViewById(R.id.contactInfoInc);
        contactInfoInc.setVisibility(View.GONE);

        // PoiInfoViews owns the phone, website and email views whose visibility case 1110 sets.
        this.infoViews = new PoiInfoViews(inflatedView, this);

        descriptionTV = inflatedView.findViewById(R.id.descriptionTV);

        descriptionInc = inflatedView.findViewById(R.id.descriptionInc);
        chevron = descriptionInc.findViewById(R.id.chevronTV);
        chevron.setVisibility(View.GONE);
        // The description block stays hidden until case 112 receives a non-blank Spanned.
        descriptionInc.setVisibility(View.GONE);
        descriptionTV.setVisibility(View.GONE);
        chevron.setOnClickListener(this);
        descriptionInc.setOnClickListener(this);

        hotelPriceTV = inflatedView.findViewById(R.id.hotelPriceTV);
        this.perNightLL = inflatedView.findViewById(R.id.perNightLL);

        // In mode 141000 the nearby row stays hidden and gets no click listener; loadPoi also
        // skips code 114 in that mode, so the row never appears.
        if(modePoiDialog == 141000) {
            nearByInc.setVisibility(View.GONE);
            nearBySeparator.setVisibility(View.GONE);
        } else {
            nearByInc.setOnClickListener(this);
        }

        reportErrorBtn = inflatedView.findViewById(R.id.reportErrorBtn);
        reportErrorBtn.setVisibility(View.GONE);
        reportErrorBtn.setOnClickListener(this);
        inflatedView.findViewById(R.id.rateItPoiDetailBtn).setOnClickListener(this);

        View bookBtnBar = inflatedView.findViewById(R.id.bookNowBarBtn);
        bookBtnBar.setOnClickListener(this);

        bookNowBarBtn2 = inflatedView.findViewById(R.id.bookNowBarBtn2);
        bookNowBarBtn2.setVisibility(View.GONE);
        bookNowBarBtn2.setOnClickListener(this);

        skipLineInc = inflatedView.findViewById(R.id.skipLineInc);

        this.relatedRow = inflatedView.findViewById(R.id.poiRelatedRow);
        this.couponRow = inflatedView.findViewById(R.id.poiCouponRow);
        this.poiList = inflatedView.findViewById(R.id.poiLV);
        this.poiList.setVisibility(View.GONE);
        this.couponRow.setVisibility(View.GONE);
        this.relatedRow.setVisibility(View.GONE);

        this.couponSubjectTV = inflatedView.findViewById(R.id.couponSubjectNameTV);
        this.couponList = inflatedView.findViewById(R.id.poiLVCoupon);
        this.couponList.setVisibility(View.GONE);

        // skipLineInc may be absent from the layout; when present it starts hidden and case 1116
        // reveals it for a poi with a tour pass.
        if (skipLineInc != null) {
            View skiplineBtn = skipLineInc.findViewById(R.id.skipLineBtn);
            skiplineBtn.setOnClickListener(new ActionClickListener(this));
            skipLineInc.setVisibility(View.GONE);
        }

        this.visitCallTitleTV  = inflatedView.findViewById(R.id.visitCallTitleTV);
        this.visitEmailTitleTV  = inflatedView.findViewById(R.id.visitEmailTitleTV);
        this.visitWebsiteTitleTV = inflatedView.findViewById(R.id.visitWebsiteTitleTV);
    }

    /**
     * Replaces task with a loader that reads the poi in doInBackground and publishes one progress
     * array per section; each array reaches applyProgress on the UI thread through
     * onProgressUpdate. The activity-gone and cancel checks between steps let a closed or
     * cancelled screen stop before further database reads. The background step returns false when
     * stopped or when no usable poi is found, and onPostExecute continues only on true.
     */
    @Override
    public void loadPoi(final int poiId) {

        this.task = new AsyncLoader() {

            @Override
            public Object doInBackground() {
                try {
                    if (isActivityGone() || task.isCancelled())
                        return false;

                    getClass().getName();
                    new Diagnostics();

                    SharePostDao dao = SharePostDao.getInstance(getContext());
                    Context ctxt = getContext();
                    Integer.valueOf(poiId);
                    AppSettings.getInstance(ctxt);

                    // Poi.findPoi uses the position set in onCreate; the result goes into the
                    // shared poi field that applyProgress, the click handlers and PoiStatusLoader
                    // read later.
                    poi = Poi.findPoi(poiId, position, dao);

                    // A missing poi or a subjectId of 0 or less ends the load with false, so
                    // onPostExecute neither starts the status loader nor enables the trip, route
                    // or map toggles.
                    if (poi == null || poi.subjectId <= 0 || isActivityGone() || task.isCancelled())
                        return false;

                    Integer.valueOf(poiId);
                    publishProgress(getAnalyticsParams());

                    if(isActivityGone() || task.isCancelled())
                        return false;
                    Integer.valueOf(poiId);
                    // Code 1116 carries hasTourPass and decides whether the skip-the-line block
                    // shows.
                    publishProgress(1116, poi.hasTourPass);

                    Integer.valueOf(poiId);
                    // Price range (1111) and rating (1112) are sent only when there is something
                    // to show; 1110 later makes the price range INVISIBLE when priceRange is 0 or
                    // less and hides the rating when showRating is false.
                    if (poi.priceRange > 0 )
                        publishProgress(1111, "");
                    Integer.valueOf(poiId);
                    if (poi.showRating )
                        publishProgress(1112, "");

                    Integer.valueOf(poiId);
                    // Code 113 hands the favorite flag to the PoiSectionView that applyProgress
                    // creates or reuses.
                    publishProgress(113, poi.isFavorite);

                    Integer.valueOf(poiId);
                    // located holds whether the poi is located. It later enables the trip,
                    // route and map toggles and gates the trip click. showContent is true only
                    // when a booking id exists.
                    located = hasLocation = poi.isValid();
                    showContent = poi.bookingId > 0;

                    Integer.valueOf(poiId);
                    // Booking info (1114) is skipped only when a booking id exists and no booking
                    // URL is set; otherwise it shows when the poi has booking info or a booking
                    // URL. Example: bookingId 5 with an empty bookingUrl sends nothing, so
                    // bookingInfo keeps the GONE state from initViews.
                    if(!showContent || !StringUtils.isEmpty(poi.bookingUrl))
                        publishProgress(1114, poi.hasBookingInfo || !StringUtils.isEmpty(poi.bookingUrl));

                    Integer.valueOf(poiId);
                    if(isActivityGone() || task.isCancelled())
                        return false;

                    // The header (1110) is sent after located and showContent are assigned,
                    // because case 1110 reads showContent for the booking blocks and the website
                    // row.
                    publishProgress(1110, poi);

                    if(isActivityGone() || task.isCancelled())
                        return false;

                    Integer.valueOf(poiId);
                    // The trip toggle (1115) shows only when the poi is compatible with the user's
                    // id and has a valid period; only then does code 110 set its checked state
                    // from usedInTrip.
                    boolean isSuggested = poi.isCompatible(AppPreferences.getUserId(ctxt)) && poi.hasValidPeriod;
                    publishProgress(1115, isSuggested);

                    if (isSuggested) {
                        publishProgress(110, poi.usedInTrip);
                    }

                    Integer.valueOf(poiId);
                    if(isActivityGone() || task.isCancelled())
                        return false;

                    // Code 111 sets the visited toggle from poi.isHidden.
                    publishProgress(111, poi.isHidden);

                    Integer.valueOf(poiId);
                    publishProgress(loadDescription(this));

                    Integer.valueOf(poiId);
                    // Nearby (114) is not sent inside TripActivity or in mode 141000, matching the
                    // listener setup in initViews.
                    if (!(getActivity() instanceof TripActivity) && modePoiDialog != 141000) {
                        publishProgress(114, poi.hasNearby);
                    }

                    Integer.valueOf(poiId);
                    publishProgress(getShareParams());

                    Integer.valueOf(poiId);
                    String description = poi.featureText;
                    Integer.valueOf(poiId);
                    boolean hasPhone = poi != null && !StringUtils.isEmpty(poi.phone);
                    boolean hasWebsite = poi != null && AppUtils.isValidUri(poi.homepage);
                    boolean hasMail = poi != null && !StringUtils.isEmpty(poi.email);
                    // missingInfos is true only when the address, feature text, phone, valid
                    // homepage and email are all absent.
                    boolean missingInfos = poi != null && StringUtils.isEmpty(poi.getAddress()) && StringUtils.isEmpty(description) && !hasPhone && !hasWebsite && !hasMail;
                    if (isActivityGone() || task.isCancelled())
                        return false;
                    // An empty feature text is sent as a plain empty String; case 116 then sets
                    // empty text and hides the transport row because its trimmed length is 0.
                    Object transportDescription = !StringUtils.isEmpty(description) ? AppUtils.fromHtml(description) : "";
                    publishProgress(116, transportDescription, missingInfos);

                    Integer.valueOf(poiId);
                    if (isActivityGone() || task.isCancelled())
                        return false;

                    // Code 7 carries two formatted texts: applyProgress puts args[1] in the
                    // opening-hours row and args[2] in the price row.
                    publishProgress(7, poi.formatDescription(SharePostDao.getInstance(getContext())), getSummaryHtml());

                    Integer.valueOf(poiId);
                    if(isActivityGone() || task.isCancelled())
                        return false;
                    // Code 1113 fills the facility row from getDescriptionHtml.
                    publishProgress(1113, getDescriptionHtml());

                    Integer.valueOf(poiId);
                    if(isActivityGone() || task.isCancelled())
                        return false;
                    // Code 119 sends the formatted price string; an empty string hides the
                    // per-night row.
                    publishProgress(119, poi.getFormattedPrice(dao));

                    Integer.valueOf(poiId);
                    if (isActivityGone() || task.isCancelled())
                        return false;
                    // Code 120 sends the source links for this mtripId; the source row shows only
                    // when the map has entries.
                    publishProgress(120, Poi.getSourceUrls(poi.mtripId, dao));
                } catch (Exception e){
                    AppUtils.logError(e, false);
                }
                return true;
            }

            @Override
            public void onProgressUpdate(Object[] args) {
                // Arrays published before a cancel arrive here afterwards and are dropped instead
                // of updating views.
                if (task.isCancelled())
                    return;

                applyProgress(PlaceDetailFragment.this, args, poiId);
            }

            @Override
            public void onPreExecute() {
                // skipLoad stays true from here until onPostExecute, and PoiStatusLoader sets it
                // again for its own run.
                skipLoad = true;
            }

            @Override
            public void onPostExecute(Object result) {
                Boolean loaded = (Boolean) result;
                skipLoad = false;
                if (!isActivityGone() && !task.isCancelled() && loaded != null && loaded) {
                    // The status loader starts only after a successful first load because it reads
                    // the loaded poi's opening rules, mtripId and cityId2; the trip, route and map
                    // toggles are then enabled only for a located poi.
                    startOpenStatus(poiId);
                    if (tripToggle != null) {
                        tripToggle.setEnabled(located);
                    }
                    if (routeToggle != null) {
                        routeToggle.setEnabled(located);
                    }
                    if (mapToggle != null) {
                        mapToggle.setEnabled(located);
                    }
                }
            }
        };

        this.task.execute(new Void[0]);
    }

    /**
     * Replaces the task field with the status loader, so any later use of task refers to this
     * second phase.
     */
    private void startOpenStatus(int poiId) {
        task = new PoiStatusLoader(this, poiId);
        task.execute(new Void[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments position defaults to 1; fragments built by newInstance always get 0.
        this.position = args != null ? args.getInt("period") : 1;
    }

    /**
     * Releases helpers and nulls the view fields when the fragment is destroyed. Loader callbacks
     * and click tasks that finish later check these fields for null or check isActivityGone, so
     * clearing them turns late updates into no-ops instead of writes to detached views. infoViews,
     * sectionView and the visited and trip toggles get their own release calls before being
     * dropped, and both lists remove their rows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        loadingView = null;
        if (infoViews != null) {
            infoViews.release();
            infoViews = null;
        }

        if (sectionView != null) {
            sectionView.onFinished();
            sectionView = null;
        }

        openingHoursLL = null;
        couponRow = null;
        relatedRow = null;
        sourceTV = null;
        bookNowBarBtn2 = null;
        sourceLL = null;
        transportInfoLL = null;
        priceLL = null;
        contactInfoInc = null;
        facilityLL = null;
        facilityTV = null;
        mapToggle = null;
        routeToggle = null;
        reportErrorBtn = null;
        priceRange = null;
        translationTitleTV = null;
        bookingInc = null;
        bookingInfo = null;
        openingHoursSeparator = null;
        editPoiInc = null;
        titleTV = null;
        categoryTV = null;
        ratingTV = null;
        favoriteToggle = null;
        nearByInc = null;
        nearBySeparator = null;
        hotelPriceTV = null;
        descriptionTV = null;
        descriptionInc = null;
        chevron = null;
        transportInfoTV = null;
        contactInfoTV = null;
        openingHoursTV = null;
        priceTV = null;
        perNightLL = null;
        closeOnDateTV = null;

        if (visitedToggle != null) {
            visitedToggle.onDestroy();
            visitedToggle = null;
        }

        if (tripToggle != null) {
            tripToggle.onDestroy();
            tripToggle = null;
        }
        skipLineInc = null;
        if (poiList != null) {
            poiList.removeAllViews();
            poiList = null;
        }
        if (couponList != null) {
            couponList.removeAllViews();
            couponList = null;
        }
        couponSubjectTV = null;
        openningHoursInc = null;
        bookInfoBtn = null;
        visitCallTitleTV = null;
        visitEmailTitleTV = null;
        visitWebsiteTitleTV = null;
    }

    /**
     * Handles the favorite, trip and visited toggles and hands every other view id to the base
     * class. The whole switch sits in a try so that any exception is logged instead of escaping
     * the click.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        try {
            switch (v.getId()) {
                // The toggle stays disabled while the write runs. poi.favorite2 flips only when
                // setFavorite reports success, and onPostExecute copies poi.favorite2 to the
                // checkbox, so a failed write leaves it unchanged.
                case R.id.isFavoriteTB2:

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void[] voids) {
                            try {
                                boolean isAlreadyFavorite = poi.favorite2;
                                SharePostDao dao = SharePostDao.getInstance(getContext());

                                boolean success = Poi.setFavorite(dao, !isAlreadyFavorite, poi.id);
                                if (success){
                                    poi.favorite2 = !isAlreadyFavorite;
                                }
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            favoriteToggle.setEnabled(false);
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);

                            if (isActivityGone())
                                return;

                            try {
                                favoriteToggle.setChecked(poi.favorite2);
                                // The analytics event is sent only when the poi has just become a
                                // favorite and has an mtripId above 0; removals are not tracked.
                                if (poi.favorite2 && poi.mtripId > 0) {
                                    getContext();
                                    new EventBuilder()
                                            .put("content_type", "favorite")
                                            .put("item_id", poi.mtripId)
                                            .put("item_name", poi.name);
                                    AnalyticsTracker.trackEvent("Favorites", "add", poi.name, false, true, getContext());
                                }
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            } finally {
                                // The finally block re-enables the toggle even when binding the
                                // state throws; the null check covers a fragment destroyed
                                // meanwhile.
                                if (favoriteToggle != null)
                                    favoriteToggle.setEnabled(true);
                            }
                        }
                    }.execute();
                    break;

                case R.id.isInTripTB2: {
                    // Clicks on a poi without a location are ignored; loadPoi's onPostExecute also
                    // leaves this toggle disabled in that case.
                    if (!located)
                        return;
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void[] voids) {
                            try {
                                // The background step only reads the current state through
                                // isFavorite; the trip itself is changed later by
                                // checkPoiAvailability.
                                return isFavorite();
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                                return Boolean.FALSE;
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            if (tripToggle != null)
                                tripToggle.setEnabled(false);
                        }

                        @Override
                        protected void onPostExecute(Boolean inTrip) {
                            super.onPostExecute(inTrip);

                            if (isActivityGone())
                                return;

                            if (tripToggle != null)
                                tripToggle.setEnabled(true);
                            // setToggleState shows the returned value only in mode 21000;
                            // checkPoiAvailability then decides whether the visit is added,
                            // removed or needs more input.
                            setToggleState(tripToggle, inTrip);
                            checkPoiAvailability();
                        }
                    }.execute();
                    break;
                }

                case R.id.isVisitedTB2: {
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void[] voids) {
                            try {
                                SharePostDao dao = SharePostDao.getInstance(getContext());
                                // Saves the opposite of the toggle's current checked state for
                                // this poi under the main trip's key, so each click flips the
                                // stored visit.
                                PoiVisitDao.saveVisit(!visitedToggle.checked, poi.id, Trip.getMain(dao).primaryKey, dao);
                                return Boolean.TRUE;
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                                return Boolean.FALSE;
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            if (visitedToggle != null)
                                visitedToggle.setEnabled(false);
                        }

                        @Override
                        protected void onPostExecute(Boolean saved) {
                            super.onPostExecute(saved);

                            if (isActivityGone())
                                return;
                            try {

                                if (saved) {
                                    getContext();
                                    new EventBuilder()
                                            .put("content_type", "visited")
                                            .put("item_id", poi.mtripId)
                                            .put("item_name", poi.name);
                                    // The visited event is tracked only when the write returned
                                    // TRUE.
                                    AnalyticsTracker.trackEvent("poi", "visited", poi.name, false, false, getContext());
                                }
                                visitedToggle.setChecked(!visitedToggle.checked);
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            } finally {
                                if (visitedToggle != null)
                                    visitedToggle.setEnabled(true);
                            }

                        }
                    }.execute();

                    break;
                }

                default: {
                    super.onClick(v);
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

    }

    /**
     * Outside mode 21000 the toggle is always unchecked, whatever value says; both applyProgress
     * case 110 and the trip click go through here. Example: mode 1000 with value true leaves it
     * unchecked.
     */
    private void setToggleState(PoiButtonIconTextViewToggle toggle, boolean value) {
        if (modePoiDialog == 21000)
            toggle.setChecked(value);
        else toggle.setChecked(false);
    }

    @Override
    public Poi getPoi() {
        return super.getPoi();
    }

    /**
     * After the base class handles a cancelled load, the trip toggle is disabled while the view is
     * still attached.
     */
    @Override
    protected void onPoiLoadCancelled() {
        super.onPoiLoadCancelled();
        if (!isActivityGone() && tripToggle != null) {
            tripToggle.setEnabled(false);
        }
    }

    /**
     * Re-enables the trip toggle and shows the new state. It pairs with onPoiLoadCancelled, which
     * disables the toggle while the update runs.
     */
    @Override
    protected void onDataLoaded(boolean inTrip) {
        super.onDataLoaded(inTrip);
        if (!isActivityGone() && tripToggle != null) {
            tripToggle.setEnabled(true);
            tripToggle.setChecked(inTrip);
        }
    }

    /**
     * Reacts only to operation 84, where position is the string resource id of the picked report
     * category. Description and Others open a text dialog for the user's report; Transport,
     * Opening_Hours, Prices and Address___Contact show the poi's current text for that topic;
     * Location_on_Map and Closed submit a fixed message straight through onMessageAction.
     */
    @Override
    public void onItemPicked(final int operationId, final int position) {

        final Poi poi = this.poi;
        if (operationId == 84) {
            switch (position){
                case R.string.Description:
                    TextDialogFragment.show(getChildFragmentManager(),
                            getString(R.string.Description),
                            "", R.string.Description);
                    return;
                case R.string.Transport:

                    AppNavigator.showHtmlDialog(poi.featureText, ContentItem.TRANSPORT_INFOS, getChildFragmentManager(), getString(R.string.Transport));
                    return;
                case R.string.Opening_Hours:

                    AppNavigator.showHtmlDialog(poi.getOpeningHoursText(SharePostDao.getInstance(getContext()), getContext()), ContentItem.OPENING_HOURS, getChildFragmentManager(), getString(R.string.Opening_Hours));
                    return;
                case R.string.Prices:
                    AppNavigator.showHtmlDialog(poi.getPriceText(SharePostDao.getInstance(getContext()), getContext()), ContentItem.PRICING_INFOS, getChildFragmentManager(), getString(R.string.Prices));
                    return;
                case R.string.Address___Contact:
                    AppNavigator.showHtmlDialog(poi.getAddress(), ContentItem.CONTACT_INFOS, getChildFragmentManager(), getString(R.string.Address___Contact));
                    break;
                case R.string.Location_on_Map:
                    onMessageAction("location problem", R.string.Location_on_Map);
                    return;
                case R.string.Others:
                    TextDialogFragment.show(getChildFragmentManager(), getString(R.string.Others), "", R.string.Others);
                    break;
                case R.string.Closed:
                    onMessageAction("poi closed", R.string.Closed);
                    return;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDialogDismissed(int requestId) {

    }

    /**
     * Empty report text is dropped. Otherwise one ReportSubmitTask is started per submission,
     * tagged with the category id.
     */
    @Override
    public void onMessageAction(String message, int actionId) {
        final Poi poi = this.poi;
        if (StringUtils.isEmpty(message))
            return;

        new ReportSubmitTask(actionId, poi, message, this).execute(new Void[0]);
    }

    @Override
    public void onDialogCancelled(int dialogId, String tag, Object object) {
        super.onDialogCancelled(dialogId, tag, object);
    }

    /**
     * Dispatches on dialog ids. 4223 refreshes the trip toggle and 39 reruns the availability
     * check. 42 comes from the add-anyway dialog that checkPoiAvailability shows for result 11: it
     * appends the visit after the last one in the trip's current day and period and, on success,
     * clears the trip cache before refreshing. 45 shows the added toast and refreshes while the
     * toggle exists.
     */
    @Override
    public void onDialogConfirmed(int dialogId, String tag, Object object) {
        if (dialogId == 4223) {
            refreshTripButton();
            return;
        }
        if (dialogId == 39) {
            checkPoiAvailability();
            return;
        }
        if (dialogId == 42) {
            Trip trip = Trip.getMain(SharePostDao.getInstance(getContext()));
            if (TripVisits.addVisitAfterLast(poi.id, trip.currentDay, trip.currentPeriod, trip.primaryKey,
                    getActivity() instanceof MainScreen ? (MainScreen) getActivity() : null,
                    SharePostDao.getInstance(getContext()))) {
                Trip.clearCache();
                refreshTripButton();
            }
            return;
        }
        if (dialogId == 45) {
            GuideUtils.showShortToastRes(getActivity(), R.string.Added_to_your_itinerary);
            if (!isActivityGone() && tripToggle != null) {
                new PoiTripTasks.ItineraryAddTask().execute(new Void[0]);
            }
        }
    }

    /**
     * The host activity must be a BaseMtripActivity, or the cast throws.
     */
    @Override
    public void onDatesSelected(int tripId, int poiId, int poiIndex) {
        KeyboardUtils.storeDates((BaseMtripActivity) getActivity(), tripId, poiId, poiIndex);
    }

    /**
     * Runs two AsyncTasks in sequence. The first checks, only when poi.usedInTrip is already set,
     * whether a visit exists for this day and period in the main trip; if so it shows a message
     * and stops, and an exception counts as no visit. The second starts from the first's
     * onPostExecute on the UI thread and writes the visit.
     */
    @Override
    public void onItemAdded(final int day, final int period) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void[] voids) {
                try {
                    return poi.usedInTrip && TripVisits.visitExists(SharePostDao.getInstance(getContext()), poi.id, day, period,
                            Trip.getMain(SharePostDao.getInstance(getContext())).primaryKey);
                } catch (Exception e) {
                    return Boolean.FALSE;
                }
            }

            @Override
            protected void onPostExecute(Boolean alreadyInTrip) {
                super.onPostExecute(alreadyInTrip);
                if (isActivityGone())
                    return;
                if (alreadyInTrip) {
                    AppNavigator.showOkMessageDialog(getActivity(),
                            getString(R.string.This_point_of_interest_is_already_in_the_trip_for_this_day_and_this_period));
                    return;
                }
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void[] voids) {
                        try {
                            SharePostDao dao = SharePostDao.getInstance(getContext());
                            Trip trip = Trip.getMain(dao);
                            // A regular period for a poi other than the trip's current one gets a
                            // visit appended after the last; the current poi or an accommodation
                            // period goes through computeVisitState instead. Either success sets
                            // usedInTrip, so the next call's duplicate check applies.
                            if (poi.id != Trip.findCurrentPoiId(dao) && !PeriodTypeQueries.isAccommodation(dao, period)) {
                                if (TripVisits.addVisitAfterLast(poi.id, day, period, trip.primaryKey,
                                        getActivity() instanceof MainScreen ? (MainScreen) getActivity() : null, dao)) {
                                    poi.usedInTrip = true;
                                    Trip.clearCache();
                                    return Boolean.TRUE;
                                }
                            } else if (Poi.computeVisitState(poi.id, dao)) {
                                poi.usedInTrip = true;
                                return Boolean.TRUE;
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                        return Boolean.FALSE;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(Boolean added) {
                        // On success, onDialogConfirmed(4223) refreshes the trip toggle, and a
                        // parent implementing PoiDetailListener reloads.
                        if (!isActivityGone() && added) {
                            GuideUtils.showShortToastRes(getActivity(), R.string.Added_to_your_itinerary);
                            onDialogConfirmed(4223, "", null);
                            if (getParentFragment() instanceof PoiDetailListener)
                                ((PoiDetailListener) getParentFragment()).refresh();
                        }
                    }
                }.execute();
            }
        }.execute();
    }

    /**
     * Starts an ItineraryAddTask only while the view is alive and the toggle exists; dialog ids
     * 4223 and 42 route here.
     */
    private void refreshTripButton() {
        if (isActivityGone())
            return;
        if (tripToggle != null)
            new PoiTripTasks.ItineraryAddTask().execute(new Void[0]);
    }

    /**
     * Shows progress 145, runs resolvePoiStatus with the main trip in the background, and maps the
     * result on the UI thread: 10 saves the poi through AppNavigator.saveFavoritePoi, 11 asks
     * whether to add anyway (dialog id 42), 12 opens NoTripDialog, and any other value, such as
     * -1, refreshes a PoiDetailListener parent.
     */
    private void checkPoiAvailability() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                showProgress(145);
            }

            @Override
            protected void onPostExecute(Integer resultCode) {
                if (isActivityGone())
                    return;
                hideProgress(145);
                int value = resultCode;
                if (value == 14) {
                    AppNavigator.openTravelLogin(getActivity(), value);
                    return;
                }
                if (value == 144) {
                    DateSelectionDialog.showForPoi(getChildFragmentManager(), poi.id);
                    return;
                }
                switch (value) {
                    case 10:
                        AppNavigator.saveFavoritePoi(poi.id, PlaceDetailFragment.this);
                        return;
                    case 11:
                        MessageDialog.showWithFlag(getChildFragmentManager(),
                                getString(R.string.Cancel),
                                getString(R.string.OK),
                                getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                                42, false, null);
                        return;
                    case 12:
                        NoTripDialog.show(getChildFragmentManager());
                        return;
                    default:
                        if (getParentFragment() instanceof PoiDetailListener)
                            ((PoiDetailListener)getParentFragment()).refresh();
                        break;
                }
            }

            @Override
            protected Integer doInBackground(Void[] voids) {
                // Trip.getMain may return null; resolvePoiStatus maps that to 12.
                return resolvePoiStatus(PlaceDetailFragment.this, Trip.getMain(SharePostDao.getInstance(getContext())));
            }
        }.execute();
    }

    // 10: choose a day, 11: closed on that day, 12: no active trip, -1: trip updated in place
    private static int resolvePoiStatus(PlaceDetailFragment fragment, Trip trip) {
        BaseMtripActivity activity = (BaseMtripActivity)fragment.getActivity();
        if (trip == null || !trip.isActive) {
            return 12;
        }

        if (!(activity instanceof BrowseResultPoiGeofenceActivity) && !(activity instanceof TripActivity)
                && (fragment.getArguments() == null || fragment.modePoiDialog != 21000)
                && (fragment.getArguments() == null || fragment.modePoiDialog != 1000)
                && (fragment.getArguments() == null || fragment.modePoiDialog != 11000)
                && (fragment.getArguments() == null || fragment.modePoiDialog != 61000)
                || fragment.getArguments() != null && fragment.getArguments().getBoolean("IS_FROM_SUGGES")) {
            return 10;
        }
        if (!(activity instanceof TripActivity) && (fragment.getArguments() == null || fragment.modePoiDialog != 21000))
            return 10;

        SharePostDao dao = SharePostDao.getInstance(fragment.getContext());
        // When the poi is already in the current day and period, the click removes it: an
        // accommodation period deletes the trip's accommodation visits, otherwise only this poi's
        // visit is removed.
        if (TripVisits.visitExists(dao, fragment.poi.id, trip.currentDay, trip.currentPeriod, trip.primaryKey)) {
            boolean removed = PeriodTypeQueries.isAccommodation(dao, trip.currentPeriod)
                    ? TripVisits.deleteAccommodationVisits(trip.primaryKey, dao)
                    : TripVisits.removeVisit(fragment.poi.id, trip.currentDay, trip.currentPeriod, true, true, trip.primaryKey, true, activity, dao);
            if (removed) {
                ((BaseMtripActivity)fragment.getActivity()).runOnUiThread(new ReloadRunnable(fragment));
            }
        } else {
            // The visit date is the trip start in GMT plus currentDay - 1 days; for example
            // currentDay 3 adds two days, while currentDay 1 or below keeps the start date.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTimeInMillis(trip.startDate);
            if (trip.currentDay >= 2) {
                calendar.add(Calendar.DATE, trip.currentDay - 1);
            }
            // A poi not available on that date and period yields 11 and nothing is written.
            if (!fragment.poi.isAvailableOn(calendar.getTime(), dao, DayPeriod.fromValue(trip.currentPeriod))) {
                return 11;
            }
            // In an accommodation period the visit state is computed rather than appended;
            // otherwise the visit is appended after the last one and the cached trip is cleared so
            // later reads see it.
            if (PeriodTypeQueries.isAccommodation(dao, trip.currentPeriod)) {
                if (Poi.computeVisitState(fragment.poi.id, dao)) {
                    ((BaseMtripActivity)fragment.getActivity()).runOnUiThread(new RefreshRunnable(fragment));
                }
            } else if (TripVisits.addVisitAfterLast(fragment.poi.id, trip.currentDay, trip.currentPeriod, trip.primaryKey, activity, dao)) {
                Trip.clearCache();
                ((BaseMtripActivity)fragment.getActivity()).runOnUiThread(new UpdateRunnable(fragment));
            }
        }
        // -1 is also returned when the remove or add call reports no change.
        return -1;
    }

    /**
     * Applies one progress array on the UI thread for both loaders. args[0] holds the code, while
     * args[1], and for some codes args[2] and args[3], carry the payload. Arrays shorter than two
     * elements or with a null code are ignored, and a code that does not parse is logged and
     * dropped. Each branch checks the views it touches, hides its section on blank or wrongly
     * typed payloads, and returns; unknown codes do nothing, and exceptions are logged rather than
     * thrown.
     */
    static void applyProgress(PlaceDetailFragment fragment, Object[] args, int requestId) {
        if ( args == null || args.length < 2 || args[0] == null || fragment.isActivityGone())
            return;

        int current;
        try {
            // The code is parsed from its toString, so a String "7" is handled like the int 7.
            current = Integer.valueOf(args[0].toString());
            fragment.getClass().getName();
            new StringBuilder("onProgressUpdate").append(requestId).append("|| current ").append(current);
            new Diagnostics();
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return;
        }

        // Used as the empty fallback text when a payload is not a Spanned.
        CharSequence descriptionContent = "";
        try {
            switch (current) {

                case 7:
                    if (!fragment.isActivityGone() && fragment.openingHoursTV != null && fragment.priceTV != null){
                        // Only a Spanned counts as text here; a plain String, even a non-empty
                        // one, is treated as empty and hides the row. Example: a Spanned of three
                        // spaces trims to length 0, so openingHoursLL is hidden.
                        CharSequence openingHours = (args[1] != null && args[1] instanceof Spanned ? (Spanned) args[1] : "");
                        boolean hasOpeningHours = openingHours != null && openingHours.toString().trim().length() > 0;
                        fragment.openingHoursLL.setVisibility(hasOpeningHours ? View.VISIBLE : View.GONE);
                        if (hasOpeningHours)
                            fragment.openingHoursTV.setText(openingHours);

                        // args[2] must exist; a two-element array throws after the opening-hours
                        // row is set, and the outer catch logs it.
                        CharSequence priceTxt = descriptionContent;
                        if (args[2] != null && args[2] instanceof Spanned)
                            priceTxt = (Spanned) args[2];
                        boolean hasPriceTxt = priceTxt != null && priceTxt.toString().trim().length() > 0;

                        fragment.priceLL.setVisibility(hasPriceTxt ? View.VISIBLE : View.GONE);
                        if (hasPriceTxt)
                            fragment.priceTV.setText(priceTxt);

                        // The separator and the outer include follow the two rows: shown when at
                        // least one has text, hidden when neither does.
                        if (fragment.openingHoursSeparator != null)
                            fragment.openingHoursSeparator.setVisibility(!hasPriceTxt && !hasOpeningHours ? View.GONE : View.VISIBLE);
                        fragment.openningHoursInc.setVisibility(hasPriceTxt || hasOpeningHours ? View.VISIBLE : View.GONE);
                    }
                    return;

                case 110:
                    if (!fragment.isActivityGone() && fragment.tripToggle != null && args[1] != null){
                        boolean result = (args[1] instanceof Boolean) ? (Boolean) args[1] : false ;
                        fragment.setToggleState(fragment.tripToggle, result);
                    }
                    return;

                case 111:
                    if (!fragment.isActivityGone() && fragment.visitedToggle != null && args[1] != null) {
                        boolean result = (args[1] instanceof Boolean) ? (Boolean) args[1] : false ;

                        fragment.visitedToggle.setChecked(result);
                    }
                    return;

                case 112:
                    try {
                        if (!fragment.isActivityGone() && fragment.descriptionInc != null && fragment.descriptionTV != null && fragment.chevron != null) {

                            // A non-blank Spanned shows the description; anything else hides it.
                            // Each update resets the end margin to 0 and registers a new
                            // EllipsisLayoutListener, so the chevron and margin are decided again
                            // for the new text after the next layout rather than kept from the
                            // previous text.
                            Object value = args[1];
                            boolean hasContent = value instanceof Spanned && value.toString().trim().length() > 0;
                            fragment.descriptionInc.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                            fragment.chevron.setVisibility(View.GONE);
                            fragment.descriptionTV.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                            if (hasContent) {
                                fragment.descriptionTV.setText((Spanned) value);
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fragment.descriptionTV.getLayoutParams();
                                params.setMarginEnd(0);
                                fragment.descriptionTV.invalidate();
                                fragment.descriptionTV.forceLayout();
                                fragment.descriptionTV.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsisLayoutListener(fragment));
                            }
                        }
                    } catch (Exception e) {
                        // If binding fails, the description block and chevron are hidden so that
                        // no half-filled section remains.
                        if (fragment.descriptionInc != null)
                            fragment.descriptionInc.setVisibility(View.GONE);
                        if (fragment.chevron != null)
                            fragment.chevron.setVisibility(View.GONE);
                    }
                    return;

                case 113:
                    // sectionView is shared with code 1133244: a view of the other kind is
                    // finished before a PoiSectionView replaces it, so alternating codes recreate
                    // the section each time. The payload reaches onResult as a Boolean, or false
                    // when it is not one.
                    if (fragment.sectionView == null || !(fragment.sectionView instanceof PoiSectionView)) {
                        if (fragment.sectionView != null)
                            fragment.sectionView.onFinished();
                        fragment.sectionView = new PoiSectionView(fragment.getView(), fragment);
                    }
                    fragment.sectionView.onResult(Boolean.valueOf(args[1] != null && args[1] instanceof Boolean
                            ? (Boolean) args[1] : false));
                    return;

                case 114:
                    if (!fragment.isActivityGone() && fragment.nearByInc != null && fragment.nearBySeparator != null) {
                        // The nearby row and its separator show only for a Boolean true payload.
                        boolean hasSuggestedNearBy = args[1] != null && (args[1] instanceof Boolean) && (Boolean)args[1];
                        fragment.nearByInc.setVisibility(hasSuggestedNearBy ? View.VISIBLE : View.GONE);
                        fragment.nearBySeparator.setVisibility(hasSuggestedNearBy ? View.VISIBLE : View.GONE);
                    }
                    return;

                case 115:
                    // Phone, email and display-URL texts are filled whenever a poi is loaded,
                    // whether or not the contact block below ends up shown.
                    if (fragment.poi != null) {
                        fragment.visitCallTitleTV.setText(fragment.poi.phone);
                        fragment.visitEmailTitleTV.setText(fragment.poi.email);
                        fragment.visitWebsiteTitleTV.setText(UrlUtils.getDisplayUrl(fragment.poi.homepage));
                    }
                    try {
                        if (!fragment.isActivityGone() && fragment.contactInfoTV != null && fragment.contactInfoInc != null) {
                            Object contactInfo = args[1];
                            fragment.contactInfoTV.setText(contactInfo instanceof Spanned ? (Spanned) contactInfo : descriptionContent);
                            // Contact info shows only when the payload's trimmed text is
                            // non-empty; a null payload hides it.
                            boolean hasContactInfo = contactInfo != null && contactInfo.toString().trim().length() > 0;
                            fragment.contactInfoInc.setVisibility(hasContactInfo ? View.VISIBLE : View.GONE);
                            fragment.contactInfoTV.setVisibility(hasContactInfo ? View.VISIBLE : View.GONE);
                        }
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    return;

                case 116:
                    if (!fragment.isActivityGone() && fragment.transportInfoTV != null) {
                        // A null payload leaves the transport views as they are.
                        if (args[1] == null)
                            return;
                        fragment.transportInfoTV.setText((args[1] instanceof Spanned) ? (Spanned) args[1] : descriptionContent);
                        boolean hasInfos = args[1].toString().trim().length() > 0;
                        fragment.transportInfoLL.setVisibility(hasInfos ? View.VISIBLE : View.GONE);
                        fragment.transportInfoTV.setVisibility(hasInfos ? View.VISIBLE : View.GONE);
                    }
                    return;

                case 119:
                    if(!fragment.isActivityGone() && fragment.hotelPriceTV != null && fragment.perNightLL != null && args[1] != null){
                        String priceContent = args[1].toString();
                        // An empty price string hides both the per-night label and the price.
                        if (StringUtils.isEmpty(priceContent)){
                            fragment.perNightLL.setVisibility(View.GONE);
                            fragment.hotelPriceTV.setVisibility(View.GONE);
                            return;
                        }
                        fragment.perNightLL.setVisibility(View.VISIBLE);
                        fragment.hotelPriceTV.setVisibility(View.VISIBLE);
                        fragment.hotelPriceTV.setText(priceContent);
                    }
                    return;

                case 120:
                    // Only a HashMap payload is used; its links are appended to sourceTV, and the
                    // row shows when the map has at least one entry.
                    if (fragment.sourceTV != null && args[1] != null && args[1] instanceof HashMap) {
                        HashMap linksMap = (HashMap) args[1];
                        AppUtils.appendLinkedText(fragment.sourceTV, linksMap, (BaseMtripActivity)fragment.getActivity());
                        fragment.sourceLL.setVisibility(linksMap.size() > 0 ? View.VISIBLE : View.GONE);
                    }
                    return;

                case 1110: {
                    fragment.getClass().getName();
                    new Diagnostics((byte) 0);
                    // Binds the header from the Poi carried in args[1], not from the fragment
                    // field. translationTitleTV shows the name only when description2 exists and
                    // differs from it ignoring case; for example, description2 "Old Town" with
                    // name "old town" hides it.
                    if (!fragment.isActivityGone() && fragment.getActivity() != null) {
                        if (args[1] != null && args[1] instanceof Poi) {
                            Poi loaded = (Poi) args[1];
                            // updateBadgeVisibility runs before any view is bound, so the base class sees
                            // the poi first.
                            fragment.updateBadgeVisibility();
                            fragment.getClass().getName();
                            new Diagnostics();
                            fragment.titleTV.setText(loaded.description2);
                            if (loaded.priceRange > 0) {
                                fragment.priceRange.setVisibility(View.VISIBLE);
                            } else {
                                fragment.priceRange.setVisibility(View.INVISIBLE);
                            }
                            if (!loaded.showRating) {
                                fragment.ratingTV.setVisibility(View.INVISIBLE);
                            }
                            if (loaded.categoryName != null) {
                                fragment.categoryTV.setText(loaded.categoryName);
                            } else {
                                fragment.categoryTV.setVisibility(View.INVISIBLE);
                            }
                            if (loaded.description2 != null && !loaded.description2.equalsIgnoreCase(loaded.name)) {
                                fragment.translationTitleTV.setVisibility(View.VISIBLE);
                                fragment.translationTitleTV.setText(loaded.name);
                            } else {
                                fragment.translationTitleTV.setVisibility(View.GONE);
                            }
                            if (!fragment.isActivityGone()) {
                                // showContent shows the booking blocks and hides the website row,
                                // even when the homepage is a valid URI.
                                fragment.bookingInc.setVisibility(fragment.showContent ? View.VISIBLE : View.GONE);
                                fragment.bookNowBarBtn2.setVisibility(fragment.showContent ? View.VISIBLE : View.GONE);
                                // The edit block shows only for a poi with mtripId 0 and a local
                                // id, and the report button only for an mtripId above 0, so at
                                // most one of the two is visible.
                                fragment.editPoiInc.setVisibility(loaded.mtripId == 0 && !StringUtils.isEmpty(loaded.localId)
                                        ? View.VISIBLE : View.GONE);
                                fragment.favoriteToggle.setChecked(loaded.favorite2);
                                fragment.infoViews.phoneView.setVisibility(!StringUtils.isEmpty(loaded.phone) ? View.VISIBLE : View.GONE);
                                boolean hasWebsite = AppUtils.isValidUri(loaded.homepage);
                                fragment.infoViews.websiteView.setVisibility(!fragment.showContent && hasWebsite ? View.VISIBLE : View.GONE);
                                // The email row needs more than 3 characters, so a 3-character
                                // value hides it.
                                fragment.infoViews.emailView.setVisibility(loaded.email != null
                                        && loaded.email.length() > 3 ? View.VISIBLE : View.GONE);
                                if (!fragment.isActivityGone()) {
                                    fragment.reportErrorBtn.setVisibility(loaded.mtripId > 0 ? View.VISIBLE : View.GONE);
                                }
                            }
                            Integer.valueOf(requestId);
                            // Once the views are bound, the distance is updated from the last
                            // known location and the compass from the poi's coordinates.
                            fragment.onLocationChanged(5000, 3992, LocationProvider.getInstance().getLastLocation());
                            Integer.valueOf(requestId);
                            fragment.updateCompass(loaded.getLatitude(), loaded.getLongitude(), 1.0F);
                        }
                    }
                    return;
                }

                case 1111:
                    if (!fragment.isActivityGone() && fragment.priceRange != null && fragment.poi !=null) {
                        // Reached only when loadPoi found a priceRange above 0.
                        fragment.priceRange.setPriceRange(fragment.poi.priceRange, true);
                    }
                    return;

                case 1112:
                    if (!fragment.isActivityGone() && fragment.ratingTV != null) {
                        fragment.ratingTV.setVisibility(View.VISIBLE);
                        // Reached only when showRating is true; this also undoes the INVISIBLE
                        // that initViews does not set but 1110 may.
                        fragment.ratingTV.setRating(fragment.poi.rating);
                    }
                    return;

                case 1113:
                    if (!fragment.isActivityGone() && fragment.facilityLL != null && fragment.facilityTV != null && args[1] != null) {
                        // Only a Spanned with non-empty text shows the facility row; any other
                        // non-null payload hides it.
                        CharSequence content = (args[1] instanceof Spanned) ? (Spanned) args[1] : null;
                        if (content != null && !StringUtils.isEmpty(content.toString())) {
                            fragment.facilityTV.setText(content);
                            fragment.facilityLL.setVisibility(View.VISIBLE);
                        } else {
                            fragment.facilityLL.setVisibility(View.GONE);
                        }
                    }
                    return;

                case 1114:
                    if(!fragment.isActivityGone() && fragment.bookingInfo != null){
                        // The booking info row shows only for a Boolean true payload.
                        boolean showComp = (args[1] != null && (args[1] instanceof Boolean) && (Boolean)args[1]);
                        fragment.bookingInfo.setVisibility(showComp ? View.VISIBLE : View.GONE);
                    }
                    return;

                case 1115:
                    if (!fragment.isActivityGone() && fragment.tripToggle != null && args[1] != null) {
                        // Code 1115 sets the trip toggle's visibility, not its checked state; a
                        // non-Boolean payload hides it.
                        fragment.tripToggle.setVisibility((args[1] instanceof Boolean && (Boolean) args[1]) ? View.VISIBLE : View.GONE);
                    }
                    return;

                case 1116:
                    if (!fragment.isActivityGone() && fragment.skipLineInc != null) {
                        // The skip-the-line block shows only for a Boolean true payload.
                        boolean showPerm = args[1] != null && (args[1] instanceof Boolean) && (Boolean)args[1];
                        fragment.skipLineInc.setVisibility(showPerm ? View.VISIBLE : View.GONE);
                    }
                    return;

                case 1117: {
                    fragment.getClass().getName();
                    new Diagnostics((byte) 0);
                    if (!fragment.isActivityGone() && fragment.poiList != null) {
                        // The list and its row are hidden first and shown again only for a
                        // non-empty ArrayList, which gets a fresh SuggestedTourAdapter; an empty
                        // or missing list removes an existing adapter so old rows do not remain.
                        SuggestedTourAdapter adapter = (SuggestedTourAdapter) fragment.poiList.getAdapter();
                        fragment.poiList.setVisibility(View.GONE);
                        fragment.relatedRow.setVisibility(View.GONE);
                        ArrayList<Poi> pois = (args[1] instanceof ArrayList) ? (ArrayList<Poi>) args[1] : null;
                        if (pois != null && !pois.isEmpty()) {
                            fragment.relatedRow.setVisibility(View.VISIBLE);
                            fragment.poiList.setVisibility(View.VISIBLE);
                            fragment.poiList.setAdapter(fragment.new SuggestedTourAdapter(pois, fragment.getContext()));
                        } else {
                            if (adapter != null) {
                                fragment.poiList.setAdapter(null);
                            }
                        }
                    }
                    return;
                }

                case 1118: {
                    fragment.getClass().getName();
                    new Diagnostics((byte) 0);
                    if (fragment.isActivityGone())
                        return;

                    // Needs four elements: title, address and sender. When title and address are
                    // both null or empty, the image listener gets onError; otherwise PictureLoader
                    // fetches into photoView.
                    Object title = args[1];
                    Object address = args[2];
                    Object senderData = args[3];

                    if (title == null && address == null) {
                        fragment.loadListener.onError();
                        return;
                    }
                    String titleText = title != null ? title.toString() : null;
                    String addressText = address != null ? address.toString() : null;
                    if (StringUtils.isEmpty(titleText) && StringUtils.isEmpty(addressText)) {
                        fragment.loadListener.onError();
                        return;
                    }
                    String senderText = null;
                    if (senderData != null) senderText = senderData.toString();
                    PictureLoader.load(titleText, senderText, fragment.photoView, addressText);
                    return;
                }

                case 1119:
                    fragment.getClass().getName();
                    new Diagnostics();
                    if (!fragment.isActivityGone() && fragment.closeOnDateTV != null) {
                        // Published by PoiStatusLoader. A missing or non-Boolean flag hides the
                        // banner; when closed, an Integer args[2] other than -1 sets the
                        // background color and a String args[3] sets the text.
                        if (args[1] == null || !(args[1] instanceof Boolean)) {
                            fragment.closeOnDateTV.setVisibility(View.GONE);
                            return;
                        }
                        Boolean closed = (Boolean) args[1];
                        fragment.closeOnDateTV.setVisibility(closed ? View.VISIBLE : View.GONE);
                        if (closed) {
                            if (args[2] != null && args[2] instanceof Integer && (Integer) args[2] != -1)
                                fragment.closeOnDateTV.setBackgroundColor(Integer.valueOf(args[2].toString()));
                            if (args[3] != null && args[3] instanceof String)
                                fragment.closeOnDateTV.setText(args[3].toString());
                        }
                    }
                    return;

                case 121212: {
                    fragment.getClass().getName();
                    new Diagnostics();
                    if (!fragment.isActivityGone() && fragment.couponList != null) {
                        CouponRelatedAdapter adapter = (CouponRelatedAdapter) fragment.couponList.getAdapter();
                        fragment.couponList.setVisibility(View.GONE);
                        fragment.couponRow.setVisibility(View.GONE);
                        // Follows the same hide-then-show pattern as 1117, and also sets the
                        // subject text from args[2] when it is non-empty; when the list is empty,
                        // an existing adapter is removed and the subject is cleared.
                        ArrayList<Poi> pois = args[1] instanceof ArrayList ? (ArrayList<Poi>) args[1] : null;
                        if (pois != null && !pois.isEmpty()) {
                            String couponSubject = "";
                            if (args[2] != null)
                                couponSubject = args[2].toString();
                            if (!StringUtils.isEmpty(couponSubject))
                                fragment.couponSubjectTV.setText(couponSubject);
                            fragment.couponRow.setVisibility(View.VISIBLE);
                            fragment.couponList.setVisibility(View.VISIBLE);
                            fragment.couponList.setAdapter(fragment.new CouponRelatedAdapter(pois, fragment.getContext()));
                        } else {
                            if (adapter != null) {
                                fragment.couponSubjectTV.setText("");
                                fragment.couponList.setAdapter(null);
                            }
                        }
                    }
                    return;
                }

                case 1133244:
                    if (fragment.sectionView == null || !(fragment.sectionView instanceof PoiTextSectionView)) {
                        if (fragment.sectionView != null)
                            fragment.sectionView.onFinished();
                        fragment.sectionView = new PoiTextSectionView(fragment.getView(), fragment);
                    }
                    // The raw payload goes to the PoiTextSectionView unchanged.
                    fragment.sectionView.onResult(args[1]);
                    return;

                case 1213121212:
                    // Reads no payload, although the array still needs two elements to get past
                    // the length check.
                    fragment.logPoiView();
                    return;

                default:
                    break;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Unchecks the trip toggle while the view is alive; onUpdate and onRefresh below check it
     * instead.
     */
    static void onReload(PlaceDetailFragment fragment) {
        if (fragment.tripToggle != null && !fragment.isActivityGone()) {
            fragment.tripToggle.setChecked(false);
        }
    }

    static void onUpdate(PlaceDetailFragment fragment) {
        if (fragment.tripToggle != null && !fragment.isActivityGone()) {
            fragment.tripToggle.setChecked(true);
        }
    }

    static void onRefresh(PlaceDetailFragment fragment) {
        if (fragment.tripToggle != null && !fragment.isActivityGone()) {
            fragment.tripToggle.setChecked(true);
        }
    }

    /**
     * Starts UpdateTagTask, which clears the tag selection and then opens the guide subject list.
     */
    static void onActionClick(PlaceDetailFragment fragment) {
        new UpdateTagTask(fragment).execute(new Void[0]);
    }

    /**
     * Resource id 0 is passed to ArrayAdapter because getView inflates its own row layout; item
     * ids are poi ids.
     */
    final class CouponRelatedAdapter extends ArrayAdapter<Poi> {

        public CouponRelatedAdapter(List<Poi> objects, @NonNull Context ctxt) {
            super(ctxt, 0, 0, objects);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            CouponViewHolder wrapper;
            if (rowView == null) {
                // Rows are inflated with the application context's inflater and reused through the
                // holder kept in the view tag; each click listener is built once per inflated row
                // around that holder.
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.guide_html_poi_coupon_related_poi, parent, false);
                wrapper = new CouponViewHolder(rowView);

                rowView.setOnClickListener(new CouponClickListener(this, wrapper));
                rowView.setTag(wrapper);
            } else {
                wrapper = (CouponViewHolder) rowView.getTag();
            }

            Poi item = getItem(position);
            // The holder's position is rewritten on every bind because a recycled row can show a
            // different item than the one it showed when its listener was created.
            wrapper.position = position;
            wrapper.title.setText(item.name);

            return rowView;
        }
    }

    public static final class CouponViewHolder {
        public final TextView title;
        public int position;

        public CouponViewHolder(View view) {
            title = view.findViewById(R.id.titlePoiTv);
        }
    }

    /**
     * Item ids are mtripId values, or -1 for a null item.
     */
    final class SuggestedTourAdapter extends ArrayAdapter<Poi> {

        public SuggestedTourAdapter(List<Poi> objects, @NonNull Context ctxt) {
            super(ctxt, 0, 0, objects);
        }

        @Override
        public long getItemId(int position) {

            final Poi item = getItem(position);
            if (item != null) {
                return item.mtripId;
            } else {
                return -1;
            }
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View rowView = convertView;
            SuggestedTourViewHolder wrapper;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.guide_html_poi_suggested_tour_row, parent, false);
                wrapper = new SuggestedTourViewHolder(rowView);

                // As in the coupon adapter, the listener holds the holder, whose position is
                // refreshed below on every bind.
                rowView.setOnClickListener(new SuggestedTourClickListener(this, wrapper));
                rowView.setTag(wrapper);
            } else {
                wrapper = (SuggestedTourViewHolder) rowView.getTag();
            }

            final Poi item = getItem(position);
            wrapper.position = position;
            if (item != null) {
                wrapper.title.setText(item.name);
                PictureLoader.load(item.picture, wrapper.photo, false);
            }

            return rowView;
        }
    }

    static final class SuggestedTourViewHolder {
        public final TextView title;
        public ImageView photo;
        public int position;

        public SuggestedTourViewHolder(View view) {
            title = view.findViewById(R.id.titlePoiTv);
            photo = view.findViewById(R.id.photoSuggestedTourIV);
        }
    }
}
