/*
 * Shows a subject's POIs as swipeable detail pages, with share, postcard and back buttons over a
 * header banner that changes colour with scrolling. onViewCreated sets up the buttons and starts a
 * background task. That task builds a sort order, an optional date range and query arguments from
 * the fragment arguments and stored app data, then runs the subclass's query. The resulting cursor
 * goes into a PoiPagerAdapter, which creates one place or tour detail fragment per row. Subclasses
 * supply the query, an optional query extra and an owner class. The owner class name scopes every
 * stored-state key this fragment builds. Page selection, scroll callbacks and button clicks all
 * read the current page's Poi through getPage.
 */
package com.velbevik.view.fragment.poi.detail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Itinerary;
import com.velbevik.poi.Poi;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.Trip;
import com.velbevik.share.EmailSharer;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TextProvider;
import com.velbevik.view.adapter.FragmentCursorAdapter;
import com.velbevik.view.component.BackgroundTask;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.fragment.BaseShareFragment;
import com.velbevik.view.fragment.dialog.ContactOptionsDialog;
import com.velbevik.view.fragment.dialog2.PoiDetailUtils;
import com.velbevik.view.fragment.transport.FragmentCallbacks;
import com.velbevik.view.guide.GuideActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base fragment showing the POIs of a subject in a pager, with a header that fades while scrolling.
 */
public abstract class PoiPagerFragment extends
		BaseShareFragment 
		implements View.OnClickListener,ScrollViewParallaxAnim.ScrollListener,FragmentCallbacks , ContactOptionsDialog.OptionSelectedListener, TextProvider{

	/**
	 * A value of -1 means no subject was passed; initLocation then opens GuideActivity.
	 */
	protected int subjectId = -1;
	private String message;
	protected boolean mapMode;
	protected int poiId;
	protected int sharePoiId;
	protected int mPoiId;
	protected int currentPosition = 0;
	private boolean fromSuggestions;
	protected int poiDialogMode;
	protected double latitude;
	protected double longitude;
	
	private String municipalityKey;
	/**
	 * True while the pager is dragging or settling. It starts true and is cleared once the adapter
	 * is installed.
	 */
	boolean pageChanging = true;
	private boolean takeFirstCurrentDay;

	private TextView shareButton;
	
	private TextView postcardButton;

	private TextView backButton;

	private TextView shareFacebookButton;
	
	ViewPager pager;
	
	private View waitingView;
	
	PoiPagerAdapter pagerAdapter;
	
	private int topBarRed;
	private int topBarGreen;
	private int topBarBlue;
	private int pressedColor;
	private int ultraLightGreyColor;
	private int bottomBarRed;
	private int bottomBarGreen;
	private int bottomBarBlue;
	private int darkGreyRed;
	private int darkGreyGreen;
	private int darkGreyBlue;
	

	/**
	 * State specs for the button text colours. ColorStateList uses the first spec that matches, so
	 * the empty set must stay last as the fallback for the normal state.
	 */
	int[][] colorStates = new int[][] {
			new int[] { android.R.attr.state_pressed }, // pressed 
			new int[] { -android.R.attr.state_enabled }, // disabled
			new int[] { }
	};
	
	private View bannerView;

	/**
	 * Index of the page the user is moving towards. It is updated from scroll offsets before the
	 * pager reports a selection.
	 */
	private int currentPageIndex;

	/**
	 * Set to the starting position when the adapter is installed.
	 */
	private int lastSettledPage;
	
	/**
	 * Tracks swipe direction, toggles the share buttons for each selected POI, and records the
	 * pager's idle state.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){

	
		@Override
		public final void onPageScrolled(int i, float perc, int positionOffsetPixels) {
			// An offset above 0.05 counts as moving on to page i+1; otherwise page i stays
			// current. For example, i=3 with perc=0.2 gives currentPageIndex 4.
			if(i==lastSettledPage){
				// Scrolling away from the last settled page
				if(perc > 0.05){
					// We went forwards
					if((i+1)!=currentPageIndex){
						// The next page becomes the current one
						currentPageIndex = i+1;
					}
				}else {
					// We have swipe back
					if(i!=currentPageIndex){
						// Then we restore the previous
						currentPageIndex = i;
					}					
				}
			}else{
				if(perc > 0.05){
					// We went forwards
					if((i+1)!=currentPageIndex){
						// The next page becomes the current one
						currentPageIndex = i+1;
					}
				}else {
					// We have swipe back
					if(i!=currentPageIndex){
						// Then we restore the previous
						currentPageIndex = i;
					}					
				}
			}

		}

		@Override
		public final void onPageSelected(int i) {
			// The page fragment may not exist yet, so the result is checked before use.
			PoiPageCallback pageFragment = getPage(i);
			if(pageFragment!=null & shareButton!=null && shareFacebookButton!=null){
				final Poi poi = pageFragment.getPoi();
				if(poi!=null){
					
					Analytics.logEvent("POI-SWIPE");
					
					final int poiId= poi.poiId;
					// Sharing is offered only for POIs with a positive mtripId. The view is
					// tracked only in that case, too.
					boolean canShare = poi.mtripId>0;
					
					shareButton.setVisibility(canShare ? View.VISIBLE:View.GONE);
					shareFacebookButton.setVisibility(canShare ? View.VISIBLE:View.GONE);
					
					if(poi.mtripId>0 ){
						
						// The view is recorded off the UI thread. A failure is only logged, so
						// swiping is never interrupted.
						new BackgroundTask<Void, Void>(){

							@Override
							public final Void doInBackground() {

								try {
									Poi.trackPoiView(SharePostDao.getInstance(PoiPagerFragment.this.getContext()), poiId,(BaseMtripActivity)PoiPagerFragment.this.getActivity());
								} catch (Exception e) {
									AppUtils.logError(e, false);
								}
								return null;
							}
						}.execute(new Void[0]);
						
					
					}
					
					
				}
			}
			
			// Negative values are clamped to 0 before the header colours are recomputed.
			final int scroll = pager.getVerticalScrollbarPosition();
			updateHeaderAlpha(Math.max(0,scroll));
			
		}

		@Override
		public final void onPageScrollStateChanged(int state) {
			// State 0 is the pager's idle state; any dragging or settling state sets pageChanging.
			pageChanging = state != 0;
		}
	};


	protected Location location;


	@Override
	public void onClick(View clicked) {
		
		try{

			// A click that arrives after the activity is gone is ignored.
			if(isActivityGone()){
				return;
			}
			final int i = clicked.getId();
			if (i == R.id.shareFacebookBtn) {
				{
					getContext();
					EventTracker.logEvent("poi", "facebook", getCurrentPage().getPoi().mtripId);
					
					AnalyticsTracker.trackEvent("poi", "share - facebook", getCurrentPage().getPoi().name, false, false, getContext());
					// Uses reference 302, the same reference shareLink builds a Facebook bundle
					// for.
					shareToFacebook(302);
					return;
				}

			}

			if (i == R.id.shareBtn2) {
				final Poi poi = getCurrentPage().getPoi();
				getContext();
				EventTracker.logEvent("poi", "email", poi.mtripId);
				
				AnalyticsTracker.trackEvent("poi", "share - email", poi.name, false, false, getContext());

				EmailSharer task = new EmailSharer(
						(BaseMtripActivity) getActivity());
				// A null description is replaced by a single space. The city name and category are
				// joined as "city | category" for the subtitle.
				String title = poi.description!=null ? poi.description:" ";
				String base = CityQueries.getPoiCityName(SharePostDao.getInstance(getContext()), poi.poiId) +" | "+poi.categoryName;	
				
				task.execute(Integer.valueOf(poi.mtripId),base,title,poi.name,poi.picture );

			}
			else if (i == R.id.postcardBtn2) {
				final Poi poi = getCurrentPage().getPoi();
				if(poi!=null){
					AppNavigator.openPostCard(poi.poiId, getActivity(), getActivity().getIntent());
				}
			}
		}catch(Exception e){
			AppUtils.logError(e, false);
			AppNavigator.startActivity(getActivity(), GuideActivity.class, true);
		}


	}

	private synchronized PoiPageCallback getCurrentPage(){
		return getPage(pager.getCurrentItem());
	}
	
	/**
	 * Looks up the fragment the adapter has registered for position i. Callers handle a null
	 * result where a page may not exist.
	 */
	public final synchronized PoiPageCallback getPage(int i){
		return (PoiPageCallback) pagerAdapter.getRegisteredFragment(i);
	}
	
	/**
	 * Provides the query used to load the pager's cursor.
	 * @return
	 */
	public abstract CursorQuery getQueryProvider();
	 
	/**
	 * Extra argument passed to the query; none by default.
	 * @return
	 */
	public  Object getQueryExtra(){
		return null;
	}
	
	/**
	 * Its class name goes into every stored-state key, so each subclass keeps separate settings.
	 */
	protected abstract Class<?> getOwnerClass();
	
	/**
	 * Holds its page only weakly, so queued messages do not keep a discarded page alive. Messages
	 * that arrive after the page has been collected are dropped.
	 */
	public static final class PoiMessageHandler extends Handler{
		
		private final WeakReference<PoiPageCallback> listenerRef;
		PoiMessageHandler(PoiPageCallback l){
			super();
			listenerRef = new WeakReference<PoiPageCallback>(l);
		}
		@Override
		public final void handleMessage(Message msg) {
			
			PoiPageCallback l = listenerRef.get();
			if(l!=null){
				l.onMessage(msg);
			}
			
		}
	}
	
	
	/**
	 * Contract each pager page fulfils: it exposes its Poi, reacts to selection and receives
	 * handler messages.
	 */
	public interface PoiPageCallback{
		void onPageSelected(int position);
		Poi getPoi();
		void onMessage(Message msg);
	}
	
	
	/**
	 * Receives the loaded cursor and picks a detail fragment type for each row, passing on the
	 * dialog mode and suggestion flag.
	 */
	static final class PoiPagerAdapter extends FragmentCursorAdapter{


		private final boolean takeFirstDay;
		private final int modeValue;
		private final boolean fromSuggestions;
		public PoiPagerAdapter(FragmentManager f, Cursor cursor,boolean takeFirst,int modeValue, boolean fromSuggestions) {
			super(f, cursor);
			takeFirstDay=takeFirst;
			this.modeValue = modeValue;
			this.fromSuggestions = fromSuggestions;
		}

		@Override
		public final Fragment createFragment(Cursor c) {
			// Column 0 holds the POI id. Rows whose ZTYPE is "tour" (any case) get
			// TourDetailFragment; all others, and cursors without a ZTYPE column, get
			// PlaceDetailFragment.
			int poiId = c.getInt(0);
			int colIndex = c.getColumnIndex ("ZTYPE");
		    if(colIndex!=-1){
		    	String value = c.getString(colIndex);
		    	if("tour".equalsIgnoreCase(value)){
				    return TourDetailFragment.newInstance(poiId,modeValue);
		    	}
		    }
		    colIndex = c.getColumnIndex("ZVISIT_ZPERIODTYPE");
			return PlaceDetailFragment.newInstance(poiId, modeValue, fromSuggestions);
		}
	}

	/**
	 * Reads the launch arguments into fields. Missing keys fall back to Bundle defaults (false, 0,
	 * null), except subjectId, which falls back to -1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments =getArguments();
		if(arguments!=null){

			takeFirstCurrentDay = arguments.getBoolean("takeFirstCurrentDayNumber");
			poiDialogMode  = arguments.getInt("mode_poi_dialog", 0);
			subjectId = arguments.getInt("SUBJECT_ID_MTRIP_1", -1);
			currentPosition = arguments.getInt("CURRENT_POSITION_POI", 0);
			mapMode = arguments.getBoolean("KY_MAP_MODE");
			poiId = arguments.getInt("ID_POI_KEY");
			sharePoiId = arguments.getInt("ID_SHARE_POI");
			mPoiId = arguments.getInt("ID_M_POI_KEY");
			message =arguments.getString("mess");
			fromSuggestions = arguments.getBoolean("IS_FROM_SUGGES");
			latitude = arguments.getDouble("com.velbevik.osm.views.latitude");
			longitude = arguments.getDouble("com.velbevik.osm.views.longitude");
			municipalityKey = arguments.getString("current_municipality_key");
			
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.guide_html_poi_pager_activity, container,false);
		return root;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		
		// The banner consumes its own touches and starts fully transparent. updateHeaderAlpha
		// later gives it the top-bar colour.
		bannerView = view.findViewById(R.id.bannerPoiViewFL);
		bannerView.setOnTouchListener(ConsumeTouchListener.instance);
		bannerView.setBackgroundColor(0);
		
		Context context = getContext();
		int primatyColor = ContextCompat.getColor(context, R.color.topBarBkgColor);
		// Extracts the red, green and blue bytes from an ARGB int. For 0xFF336699, shifting left
		// by 8 gives 0x33669900, and shifting right by 24 then masking with 0xff gives 0x33. The
		// shifts of 16 and 24 give 0x66 and 0x99 the same way.
		topBarRed = (primatyColor << 8 >> 24) & 0xff;
		topBarGreen = (primatyColor << 16 >> 24) & 0xff;
		topBarBlue = (primatyColor << 24 >> 24) & 0xff;
		int darkGreyColor = ContextCompat.getColor(context, R.color.darkGreyColor_shadow);
		darkGreyRed = (darkGreyColor << 8 >> 24) & 0xff;
		darkGreyGreen = (darkGreyColor << 16 >> 24) & 0xff;
		darkGreyBlue = (darkGreyColor << 24 >> 24) & 0xff;
		int bottomBarTextIconColor = ContextCompat.getColor(context, R.color.bottomBarTextIconColor);
		bottomBarRed = (bottomBarTextIconColor << 8 >> 24) & 0xff;
		bottomBarGreen = (bottomBarTextIconColor << 16 >> 24) & 0xff;
		bottomBarBlue = (bottomBarTextIconColor << 24 >> 24) & 0xff;
		
		pressedColor = ContextCompat.getColor(context,R.color.bottomBarTextIconColor_pressed);
		ultraLightGreyColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
		
		waitingView = view.findViewById(R.id.waitingV);
		
		if(waitingView != null){
			waitingView.setVisibility(View.VISIBLE);
		}
		
		pager = (ViewPager) view.findViewById(R.id.pager);

		shareFacebookButton = (TextView) view.findViewById(R.id.shareFacebookBtn);
		// The Facebook button starts visible or hidden according to canShareLinks. onPageSelected
		// then shows it only when the selected POI has a positive mtripId.
		shareFacebookButton.setVisibility(canShareLinks ? View.VISIBLE:View.GONE);
		shareFacebookButton.setOnClickListener(this);
		
		shareButton = (TextView) view.findViewById(R.id.shareBtn2);
		shareButton.setOnClickListener(this);

		postcardButton = (TextView) view.findViewById(R.id.postcardBtn2);
		backButton = (TextView) view.findViewById(R.id.backBtn);
		backButton.setOnClickListener(new BackClickListener(this));
		
		{
			// The starting backgrounds are dark grey at alpha 127 of 255, about half opacity.
			int alpha = Math.abs(127);
			shareFacebookButton.setBackgroundColor(Color.argb(alpha,darkGreyRed,darkGreyGreen,darkGreyBlue));
			shareButton.setBackgroundColor(Color.argb(alpha,darkGreyRed,darkGreyGreen,darkGreyBlue));
			postcardButton.setBackgroundColor(Color.argb(alpha,darkGreyRed,darkGreyGreen,darkGreyBlue));
			backButton.setBackgroundColor(Color.argb(alpha,darkGreyRed,darkGreyGreen,darkGreyBlue));
			
			// Pressed text uses pressedColor and disabled text uses the ultra light grey. Any
			// other state uses -1, which is opaque white (0xFFFFFFFF).
			ColorStateList colors = new ColorStateList(colorStates, new int[]{pressedColor,ultraLightGreyColor,-1});
			shareFacebookButton.setTextColor(colors);
			shareButton.setTextColor(colors);
			postcardButton.setTextColor(colors);
			backButton.setTextColor(colors);
			
		}
		
		
		// POST CARD BTN
		postcardButton.setOnClickListener(this);
		
	    // Loads the POI cursor off the UI thread, then installs the adapter on the UI thread. Any
	    // exception yields a null cursor, which only hides the waiting view and leaves the pager
	    // empty.
	    BackgroundTask<Void, Cursor> loadTask = new BackgroundTask<Void, Cursor>(){
	    	
			@Override
			public final Cursor doInBackground() {
				return loadCursor();
			}

			private  Cursor loadCursor(){
				
				BackgroundTask.class.getName();
				new Diagnostics();
				BackgroundTask.class.getName();
				new Diagnostics();
				
				try{
					initLocation();
					
					
					Trip trip = Trip.getMainTripCached(SharePostDao.getInstance(getContext()));
					if (isActivityGone()){
						return null;
					}
					// A filter passed in the arguments takes priority. Only an empty one falls
					// back to a default from the trip's dates and the itinerary's default sort.
					final String filter = getArguments().getString("KEY_FILTER");
					
					Itinerary itinerary = SubjectItem.getSubjectConfig(SharePostDao.getInstance(getContext()), PoiPagerFragment.this.subjectId);
					String sortField = filter;
					if(StringUtils.isEmpty(sortField)){
						 sortField =  GuideUtils.getSortField(trip.hasDates(), itinerary.getDefaultSort());
					}
					Date from =null;
					Date to =null;
					
					
					
					// A date range is computed only for date-based sorts. Otherwise from and to
					// stay null. The stored dates default to -1 when absent.
					if("trip_dates".equalsIgnoreCase(sortField) || "ac_date".equalsIgnoreCase(sortField)){
						long fromVal =  appData.getLong (getStartDateKey() ,-1L);
						long toVal =  appData.getLong (getEndDateKey(), -1L);
						itinerary.getDefaultSort();
					
						
						Date []dates = GuideUtils.getDateRange(fromVal,toVal,trip);
						from = dates[0];
						to = dates[1];
						
					}
					
					
					if (isActivityGone()){
						return null;
					}
					
					
					// The category list is read from app data under the getSubtitle key and split
					// into a list. The tag is read under getTagKey, with -1 when absent.
					Cursor c = getQueryProvider().query(StringUtils.splitToList(appData.getString(getSubtitle(),""),null),
			    			PoiPagerFragment.this.subjectId,sortField,from,to,SharePostDao.getInstance(getContext()),0,PoiPagerFragment.this.message,trip.currentDay,getQueryExtra(), appData.readInt(getTagKey(),-1),PoiPagerFragment.this.municipalityKey,itinerary,trip.primaryKey, false);
					
					// The activity may have gone while the query ran. In that case the cursor is
					// closed here, because no adapter will take ownership of it.
					if (isActivityGone()){
						if(c!=null){
							c.close();
						}
						return null;
					}
					// Rewinds the cursor before handing it to the adapter.
					c = AppUtils.rewindCursor(c);
					return c;
					
				}catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return null;
				
			}
			@Override
			public final void onPreExecute() {

				if(waitingView != null){
					waitingView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public final void onPostExecute(Cursor c) {
				
				getClass().getName();
				new Diagnostics();
				// The cursor is closed if the activity has gone; otherwise the adapter takes
				// ownership of it.
				if (isActivityGone()){
					if(c!=null){
						c.close();
					}
					return;
				}
				try{
					if(c==null){
						
					if(waitingView != null){
						waitingView.setVisibility(View.GONE);
					}
						
						return;
					}
					
					pagerAdapter = new PoiPagerAdapter(getChildFragmentManager(),c,takeFirstCurrentDay,poiDialogMode,fromSuggestions);
					pager.setAdapter(pagerAdapter);
					// Jumps to the start position without animation and seeds both page trackers
					// with it. Swipe tracking then starts from the page actually shown.
					pager.setCurrentItem(currentPosition,false);
					lastSettledPage = currentPosition;
					currentPageIndex = currentPosition;
					if(waitingView != null){
						waitingView.setVisibility(View.GONE);
					}
					pageChanging = false;
					
					LocationService.ensureLocationEnabled((BaseMtripActivity) getActivity(), false,3992,false);
					
					// Removing the listener before adding it keeps it registered only once, even
					// if this code runs again on the same pager.
					pager.removeOnPageChangeListener(pageChangeListener);
					pager.addOnPageChangeListener(pageChangeListener);
				
					
				}catch(Exception e){
					AppUtils.logError(e, false);
				}
			    
			}
		};
		
		
		
		loadTask.execute(new Void[0]);
		
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(waitingView != null){
			waitingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the background loading thread. The last known location is fetched only while no
	 * location is cached.
	 */
	protected final void initLocation() {
		try{
			if(location==null){
				location =  LocationProvider.getInstance().getLastLocation();
			}
			if(subjectId==-1){
				AppNavigator.startActivity(getActivity(), GuideActivity.class, true);
			}
		}catch(Exception e){
			AppUtils.logError(e, false);
		}
	}


	/**
	 * Releases both the adapter held in the field and any adapter the pager still holds, then
	 * drops the view and listener references.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(pagerAdapter!=null){
			pagerAdapter.release();
			pagerAdapter=null;
		}
		if(pager!=null){
			PoiPagerAdapter adapter = (PoiPagerAdapter) pager.getAdapter();
			if(adapter!=null){
				adapter.release();
			}
			pager=null;
		}
		
		pageChangeListener = null;
		waitingView = null;
		backButton = null;
		postcardButton = null;
		shareFacebookButton = null;
		shareButton = null;
		

		bannerView = null;
		colorStates = null;

		location = null;
	
		message = null;
		municipalityKey = null;

	}


	/**
	 * Reference 302 builds a Facebook share bundle from the current POI; any other reference goes
	 * to the base class. The picture comes from mtripId when it is positive, otherwise from
	 * menuText when shareId is positive and the text is not blank. The name is description2 plus "
	 * - " plus the selected guide name, or just the guide name when description2 is empty.
	 */
	@Override
	public final void shareLink(int reference) {
		if(reference ==302){
			
			Bundle b = new Bundle();
			Poi poi = getCurrentPage().getPoi();

			SharePostDao.getInstance(getContext());
			b.putString("link", GuideUtils.toHttpsUrl("http://www.guideapp.example/"));
			b.putString("caption", "http://www.guideapp.example/");
			if(poi.mtripId>0){
				b.putString("picture", "https://www.guideapp-media.example/redirect_to_poi_picture/"+poi.mtripId);
			}else if(poi.shareId > 0 && !AppUtils.isBlank(poi.menuText)){
				b.putString("picture", poi.menuText);
			}
			
			if(!StringUtils.isEmpty(poi.description2)){
				b.putString("name", poi.description2+" - "+GuideQueries.getSelectedGuideName(SharePostDao.getInstance(getContext())));
			}else{
				b.putString("name", GuideQueries.getSelectedGuideName(SharePostDao.getInstance(getContext())));
			}
			
			shareBundle(b, 302);
	
	}else{
		super.shareLink(reference);
	}
		
	}
	@Override
	public final String getSubjectKey() {
		// Keys combine the owner class name and the guide key, so each subclass and guide stores
		// its own state; AppConfig.load must run before guideKey is read.
		String name = getOwnerClass().getName();
		AppConfig.load(getContext());
		return "KY_CURRENT_SUBJECT_"+name+"_"+AppConfig.guideId;
	}

	/**
	 * Key for the stored start date, scoped by owner class, subject and guide. For owner class
	 * com.x.Foo, subjectId 5 and guideId 12, it is "optComp_new_startdate_com.x.Foo_5_12".
	 * loadCursor reads the date under this key for date sorts.
	 */
	public String getStartDateKey() {
		String name = getOwnerClass().getName();
		AppConfig.load(getContext());
		return "optComp_new_startdate_"+name+"_"+subjectId+"_"+AppConfig.guideId;
	}
	public String getEndDateKey() {
		String name = getOwnerClass().getName();
		AppConfig.load(getContext());
		return "optComp_new_enddate_"+name+"_"+subjectId+"_"+AppConfig.guideId;
	}
	
	/**
	 * Scoped per subject, unlike getDescription and getTagKey, which are scoped per owner class
	 * and guide only. loadCursor reads the category list under this key.
	 */
	@Override
	public String getSubtitle() {
		String name = getOwnerClass().getName();
		AppConfig.load(getContext());
		return "current_category_key_"+name+"_"+subjectId+"_"+AppConfig.guideId;
	}
	@Override
	public String getDescription() {
		String name = getOwnerClass().getName();
		AppConfig.load(getContext());
		return "CURRENT_POSITION_POI_"+name+"_"+AppConfig.guideId;
	}
	
	public String getTagKey() {
		String name = getOwnerClass().getName();
		AppConfig.load(getContext());
		return "KY_KEY_TAG_"+name+"_"+AppConfig.guideId;
	}
	@Override
	public final String getName2() {
		String name = getOwnerClass().getName();
		AppConfig.load(getContext());
		return "current_municipality_key_"+name+"_"+subjectId+"_"+AppConfig.guideId;
	}



	/**
	 * Receives the scroll position from the parallax scroll view and forwards it to the header
	 * colour update.
	 */
	@Override
	public final void onScrollChanged(int newScrollY) {
		updateHeaderAlpha(newScrollY);
	}

	
	
	/**
	 * Derives alpha values from the scroll offset, the banner colour and the button text and
	 * background colours. It returns early once the activity or any of these views is gone. The
	 * fade height is four times the postcard button's height.
	 */
	private void updateHeaderAlpha(int newScrollY) {
		
		if(isActivityGone() || shareButton==null || postcardButton==null || backButton==null || colorStates==null || bannerView==null || shareFacebookButton == null){
			return;
		}
		// Worked example: for a 40px-high button, the height is 160. At scroll 0, alpha2 is 0 and
		// absToTop is clamped up to 60, giving 60/80*255=191 and top2bottom=64. That yields white
		// text at alpha 64 and backgrounds at alpha 64. At scroll 80, alpha2 is 127 and top2bottom
		// is 0. With a zero height before layout, the float divisions give NaN, which casts to 0.
		// The banner then stays transparent and the text stays at full alpha.
		int parallaxImageHeight = postcardButton.getHeight()*4;
		/**
		 * Clamps the alpha between 0 and 255
		 */
		int alpha2 = Math.max(0, Math.min(255, (int)((float)Math.min(newScrollY,parallaxImageHeight)/parallaxImageHeight*255)));
		int absToTop = Math.min(Math.max(newScrollY ,60), parallaxImageHeight/2) ;
		float top2bottomAlpha = (float)absToTop/(parallaxImageHeight/2)*255;
		int top2bottom = 255 - (int)top2bottomAlpha;
		int bottom2topAlpha2 = Math.max(0, Math.min(127, top2bottom));
		int shareButtonsAlpha = Math.max(0, Math.min(255, top2bottom));
		
		// Below half opacity the header is still light, so white text is used. Its alpha never
		// drops under 35, so the buttons stay visible.
		final int maxBlackAlpha = 127;
		if(alpha2<maxBlackAlpha){
			
			/*
			 * Build the color state list with a light color
			 * */

			ColorStateList colors = new ColorStateList(colorStates, new int[]{pressedColor,ultraLightGreyColor,Color.argb(Math.max(35,shareButtonsAlpha),255,255,255)});
			shareFacebookButton.setTextColor(colors);
			shareButton.setTextColor(colors);
			postcardButton.setTextColor(colors);
			backButton.setTextColor(colors);
		
		}
		else{
			/*
			 * Build the color state list with a dark color
			 * */
		
			/*inverse alpha fades the dark button text in as the header nears its end*/
			int inverseAlpha = Math.min(Math.max(parallaxImageHeight-newScrollY,60),parallaxImageHeight/2) ;
			// Fades the text in as the scroll nears the end of the fade height. For height 160 at
			// scroll 160, the distance is clamped up to 60, giving 191 and therefore alpha
			// 255-191=64. The text alpha never falls under 30.
			float inverseTopBottomAlpha = (float)inverseAlpha/(parallaxImageHeight/2)*255;
			int bottom2topAlpha = 255 - Math.max(0, Math.min(255, (int)inverseTopBottomAlpha));
			
			ColorStateList colors = new ColorStateList(colorStates, new int[]{pressedColor,ultraLightGreyColor,Color.argb(Math.max(30,bottom2topAlpha),bottomBarRed,bottomBarGreen,bottomBarBlue)});
			shareFacebookButton.setTextColor(colors);
			shareButton.setTextColor(colors);
			postcardButton.setTextColor(colors);
			backButton.setTextColor(colors);

			
		}
		
		//The darker button shares the same alpha
		int buttonbarAlpha = Color.argb(bottom2topAlpha2,darkGreyRed,darkGreyGreen,darkGreyBlue);
		// All four buttons share one background alpha, capped at 127, which falls to 0 as the
		// scroll grows.
		shareFacebookButton.setBackgroundColor(buttonbarAlpha);
		shareButton.setBackgroundColor(buttonbarAlpha);
		postcardButton.setBackgroundColor(buttonbarAlpha);
		backButton.setBackgroundColor(buttonbarAlpha);
		
			// The banner goes from transparent at scroll 0 to the opaque top-bar colour at the
			// full fade height.
			bannerView.setBackgroundColor(Color.argb(alpha2,topBarRed,topBarGreen,topBarBlue));
		
	}

	
	/**
	 * Opens the voyage screen regardless of the request code passed in.
	 */
	@Override
	public final void onPageSelected(int reqCode) {
		AppNavigator.openVoyage(getActivity(),false);
	}

	/**
	 * Tells the parent fragment and the activity to refresh when they implement the matching
	 * interfaces, then closes this fragment.
	 */
	@Override
	public final void onPageRefresh() {
		
			if(getParentFragment() instanceof PoiDetailListener){
				((PoiDetailListener) getParentFragment()).refresh();
			}
			if(getActivity() instanceof FragmentCallbacks){
				((FragmentCallbacks) getActivity()).onPageRefresh();
			}
			
			dismissOrFinish(); 
		
		}

	@Override
	public final void onPageHidden() {
		// Not required
		
	}

	/**
	 * Called with the option chosen in the contact options dialog. Nothing is shared when there is
	 * no current page or that page has no Poi.
	 */
	@Override
	public final void onOptionSelected(int option) {
		 PoiPageCallback page = getCurrentPage();
		 if(page==null){
			 return;
		 }
		 final Poi poi = page.getPoi();
		 if(poi==null){
			 return;
		 }
		PoiDetailUtils.sharePoi((BaseMtripActivity) getActivity(), this, poi,option);
		
	}
	
}
