/*
 * Builds the screen from which the user loads or creates a voyage. initBilling inflates the layout
 * and wires the header, the settings link and the floating add menu, then starts two background
 * loads. loadVoyageInfo gathers the user name, optional group branding and the days until the next
 * voyage into a VoyageInfo. loadBookingLinks fetches three ancillary entries that decide whether
 * the booking link, the add menu and the import button appear. Both loads use AsyncTask and touch
 * views only in onPostExecute, after checking isFinishing and the view fields, because onDestroy
 * nulls every view reference.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideActions;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.guides.R;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.poi.Description;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.UserProfile;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.setting.SettingsGeneralFragment.OnSettingsChangedListener;
import com.velbevik.view.fragment.travel.TravelApprovalFragment.OnSearchToggleListener;
import com.velbevik.view.fragment.travel.TripListFragment.TripListListener;
import com.velbevik.view.fragment.travel.create.AddTravelDialog;
import com.velbevik.view.fragment.travel.create.TravelCreateFragment;
import com.velbevik.view.fragment.travel.create.TravelCreateFragment.TravelCreateListener;
import com.velbevik.view.travel.model.VoyageInfo;
import com.velbevik.view.web.LoginPromptDialog;
import com.velbevik.view.web.LoginPromptDialog.LoginListener;
import com.velbevik.view.web.TextContentDialog;
import com.velbevik.view.web.WebViewDialog;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.io.File;

/**
 * Show load travel information activity
 */
public class GuideLoadVoyageActivity extends BaseMtripActivity implements OnClickListener, OnSettingsChangedListener, TravelCreateListener, OnSearchToggleListener, TripListListener, LoginListener {

	/**
	 * Header logo, sized in initBilling; it and groupNameView change only on a load started with
	 * shouldLoadGroup true.
	 */
	private ImageView logoView;
	/**
	 * Countdown to the next voyage, shown by loadVoyageInfo when there is text and hidden again by
	 * onRefreshComplete.
	 */
	private TextView timeLeftView;
	private TextView welcomeView;
	/**
	 * Booking link, revealed and labelled only after loadBookingLinks finds a "booking_page"
	 * entry.
	 */
	TextView bookPageView;
	TextView importButton;
	private View homeButton;
	/**
	 * Floating add menu, hidden in initBilling and revealed only when a "create_new_voyage" entry
	 * exists.
	 */
	BoomMenuButton menuButton;
	private View topBarLayout;
	private View extraView;
	private TextView groupNameView;
	/**
	 * Parent of the welcome and countdown views; this class only ever makes it visible, when
	 * either child has text.
	 */
	private View welcomeContainer;
	/**
	 * Content hidden together with the top bar while the search UI is open.
	 */
	private View hideableContainer;
	@Override
	public final void onBackNavigate() {
		finish();
	}
	
	/**
	 * Nulling the views lets AsyncTask callbacks that finish after destruction see null fields and
	 * skip their updates.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideableContainer = null;
		welcomeContainer = null;
		logoView = null;
		timeLeftView = null;
		welcomeView = null;
		bookPageView = null;
		importButton = null;
		homeButton = null;
		menuButton = null;
		topBarLayout = null;
		extraView = null;
		groupNameView = null;
	}
	
	@Override
	public final boolean shouldForceBilling() {
		return true;
	}
	
	@Override
	public final void onCloseRequested() {
		// not interested
	}
	
	@Override
	public final void onSearchToggled(boolean searchVisible) {
		// Search callbacks can arrive after onDestroy has released the views, so the method
		// returns early in that case.
		if (isFinishing() || hideableContainer == null || topBarLayout == null) {
			return;
		}
		topBarLayout.setVisibility(searchVisible ? View.GONE : View.VISIBLE);
		hideableContainer.setVisibility(searchVisible ? View.GONE : View.VISIBLE);
		// The keyboard used for searching is dismissed only when search closes.
		if (!searchVisible) {
			AppUtils.hideKeyboard(this);
		}
	}
	
	@Override
	public final void onTravelCreated(int fileId) {
		// The new trip's file id goes to GuideActions, which saves the tour and opens it from this
		// activity.
		GuideActions.saveTourAndOpen(fileId, this);
	}
	
	@Override
	public final void onTravelUpdated(int tripId) {
		// not interested
	}
	
	/**
	 * Refreshes everything tied to settings, then forwards the change to the fragment in
	 * guideLoadVoyageRoot, which is cast to OnSettingsChangedListener.
	 */
	@Override
	public final void onSettingsChanged() {
		loadBookingLinks();
		if (importButton != null) {
			// The label comes from GuideUtils, so it is re-read after a settings change.
			importButton.setText(GuideUtils.getImportTripStringId());
		}
		// Passing false keeps the current logo or group name and refreshes only the welcome text
		// and countdown.
		loadVoyageInfo(false);
		OnSettingsChangedListener settings = (OnSettingsChangedListener) getSupportFragmentManager().findFragmentById(R.id.guideLoadVoyageRoot);
		if (settings != null) {
			settings.onSettingsChanged();
		}
	}
	
	/**
	 * Looks up three ancillary entries off the main thread and returns them in fixed slots: 0 the
	 * booking page, 1 "create_new_voyage", 2 "merge_user".
	 */
	void loadBookingLinks() {
		new AsyncTask<Void, Void, AccommodationInfo[]>() {

			@Override
			protected void onPostExecute(AccommodationInfo[] result) {
				super.onPostExecute(result);
				// A null array means a lookup threw, so the screen keeps its current state.
				if (isFinishing() || result == null) {
					return;
				}
				// Slot 0's name labels the link and its url opens in a WebViewDialog when tapped.
				final AccommodationInfo bookingPage = result[0];
				if (bookingPage != null) {
					OnClickListener listener = new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							WebViewDialog.showDialog(getSupportFragmentManager(), -1, bookingPage.url, false, true, false);
						}
					};
					if (bookPageView != null) {
						bookPageView.setText(bookingPage.name);
						bookPageView.setVisibility(View.VISIBLE);
						bookPageView.setOnClickListener(listener);
					}
				}
				// Slot 1 only has to exist to reveal the menu; nothing here hides it again, so a
				// later refresh without the entry leaves it visible.
				if (result[1] != null && menuButton != null) {
					menuButton.setVisibility(View.VISIBLE);
				}
				if (importButton != null) {
					// Unlike the menu, the import button is hidden again when slot 2 is missing,
					// so a settings change can both show and hide it.
					if (result[2] != null) {
						importButton.setVisibility(View.VISIBLE);
						importButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								AppNavigator.openTravelLogin(GuideLoadVoyageActivity.this, 48976);
							}
						});
					} else {
						importButton.setVisibility(View.GONE);
					}
				}
			}

			@Override
			protected AccommodationInfo[] doInBackground(Void... params) {
				// An exception in any of the three lookups is logged and discards all of them,
				// because the array is built in one expression.
				try {
					return new AccommodationInfo[] {
							AncillaryQueries.getAncillary("booking_page", 
									SharePostDao.getInstance(getApplicationContext())),
							AncillaryQueries.getAncillaryByType("create_new_voyage", true,
									SharePostDao.getInstance(getApplicationContext())),
							AncillaryQueries.getAncillaryByType("merge_user", true,
									SharePostDao.getInstance(getApplicationContext()))};
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return null;
			}
		}.execute();
	}

	@Override
	public final void onRefreshComplete() {
		// Guards against a refresh callback arriving after the views are released.
		if (isFinishing() || timeLeftView == null) {
			return;
		}
		timeLeftView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Both the home button and the menu button ids lead here; initBilling registers this
		// activity as the home button's listener.
		if (v.getId() == R.id.homeBtn || v.getId() == R.id.menuBtn) {
			if (!StringUtils.isEmpty("")) {
				// Fetches the booking page entry and opens the login dialog with its url, falling
				// back to LoginPromptDialog.defaultUrl() when there is no entry or its url is
				// empty.
				new AsyncTask<Object, Void, AccommodationInfo>() {

					@Override
					protected void onPostExecute(AccommodationInfo result) {
						super.onPostExecute(result);
						if (isFinishing()) {
							return;
						}
						LoginPromptDialog.showLoginDialog(getSupportFragmentManager(), 
								result != null && !StringUtils.isEmpty(result.url) ?
									result.url : LoginPromptDialog.defaultUrl(), LoginPromptDialog.getDefaultButtonText(getApplicationContext()));
					}

					@Override
					protected AccommodationInfo doInBackground(
							Object... params) {
						if (GuideLoadVoyageActivity.this != null) {
							return AncillaryQueries.getAncillary("booking_page", 
									SharePostDao.getInstance(getApplicationContext()));
						}
						return null;
					}
				}.execute();
			} else {
				// Loads the HTML text of the Description found by findByGuideSku and shows it in a
				// TextContentDialog; an empty result or a logged exception shows nothing.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							Description agency = Description.findByGuideSku(-1, SharePostDao.getInstance(getApplicationContext()));
							if (agency != null) {
								return agency.textHtml;
							}
						} catch (Exception e) {
							AppUtils.logError(e, false);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						if (isFinishing() || StringUtils.isEmpty(result)) {
							return;
						}
						TextContentDialog.show(getSupportFragmentManager(), "", result, "");
						
					}
				}.execute();
			}
		}
	}

	@Override
	public final void initBilling(Bundle savedInstanceState) {
		// The layout must be inflated right after the base setup, because every findViewById below
		// depends on it.
		super.initBilling(savedInstanceState);
		setContentView(R.layout.guide_load_voyage_activity);
		hideableContainer = findViewById(R.id.canBeHiddenForSearchLL);
		topBarLayout = findViewById(R.id.top_bar_layoutFL);
    	Analytics.trackScreen("Load travel");
    	homeButton = findViewById(R.id.homeBtn);
    	
    	if (StringUtils.isEmpty("")) {
    		homeButton.setVisibility(View.GONE);
    	} else {
    		homeButton.setVisibility(View.VISIBLE);
    		homeButton.setOnClickListener(this);
    	}
		// The single dot piece and single button placement match the one builder added below.
		menuButton = (BoomMenuButton) findViewById(R.id.bmb);
		if (menuButton != null) {
			menuButton.setVisibility(View.GONE);
			menuButton.setPiecePlaceEnum(PiecePlaceEnum.DOT_1);
			menuButton.setButtonPlaceEnum(ButtonPlaceEnum.SC_1);
			
			// first item
			{
				Context context = getApplicationContext();
				Typeface typeface = FontUtils.getTypeface(R.style.Headline, context); 
				int selectorNormalColor = ContextCompat.getColor(context, R.color.mainColor);
				int selectorPressedColor = ContextCompat.getColor(context, R.color.mainColor_pressed);
				// A click on the menu view itself opens AddTravelDialog.
				menuButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AddTravelDialog.showDialog(getSupportFragmentManager(), true);
					}
				});
				com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder addButtonBuilder = new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder();
				addButtonBuilder.iconText = ":";
				addButtonBuilder.iconTypeface = typeface;
				addButtonBuilder = (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder) addButtonBuilder
						.normalColor(selectorNormalColor)
						.highlightedColor(selectorPressedColor)
						.normalTextRes(R.string.Add);
				addButtonBuilder.buttonId = R.string.Add;
				addButtonBuilder.iconSize = AppUtils.DEFAULT_ICON_SIZE;
				menuButton.addBuilder(addButtonBuilder);
			}
		}
		findViewById(R.id.settingTv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsDialogFragment.showDialog(getSupportFragmentManager());
			}
		});
		logoView = (ImageView) findViewById(R.id.hearderLogoIV);
		groupNameView = (TextView) findViewById(R.id.groupInfoNameTV);
		bookPageView = (TextView) findViewById(R.id.bookAPageBTN);
		importButton = (TextView) findViewById(R.id.importTravelBtn);
		welcomeContainer = findViewById(R.id.parentWelcomeLL);
		welcomeView = (TextView) findViewById(R.id.welcome_user_tv);
		timeLeftView = (TextView) findViewById(R.id.time_left_before_dep_tv);
		AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());
    	// Height is a quarter of the stored screen height but at least 150dp, and width is half
    	// the screen width; for example, 1920px high at density 3 gives max(480, 450) = 480px,
    	// while 800px high at density 2 gives max(200, 300) = 300px.
    	logoView.getLayoutParams().height = Math.max((int) (prefs.screenHeight * 0.25), AppUtils.convertDpToPx(150, getResources().getDisplayMetrics()));
    	logoView.getLayoutParams().width = prefs.screenWidth / 2;
		
		// Only this first load fetches group branding; the booking links load runs alongside it.
		loadVoyageInfo(true);
		loadBookingLinks();
	}
	
	/**
	 * Load voyage general information. Update view on load complete
	 * @param shouldLoadGroup - true if group information should also be loaded
	 */
	private void loadVoyageInfo(final boolean shouldLoadGroup) {
		new AsyncTask<Void, Void, VoyageInfo>() {

			@Override
			protected void onPostExecute(VoyageInfo result) {
				super.onPostExecute(result);
				// The result here is never null, because doInBackground always returns its
				// VoyageInfo, but isFinishing still stops updates on a closing screen.
				if (isFinishing() || result == null) {
					return;
				}
				// Both branding views are reset to hidden, then the logo wins over the group name,
				// so at most one of them shows.
				if (shouldLoadGroup && logoView != null && groupNameView != null) {
					groupNameView.setVisibility(View.GONE);
					logoView.setVisibility(View.GONE);
					if (!StringUtils.isEmpty(result.logoFileName)) {
						if (logoView != null) {
							logoView.setVisibility(View.VISIBLE);
							PictureLoader.load(result.logoFileName, result.logoUrl, logoView, StoragePaths.get(getApplicationContext()).getImagesDir());
						}
					} else if (!StringUtils.isEmpty(result.groupName)) {
						groupNameView.setText(result.groupName);
						groupNameView.setVisibility(View.VISIBLE);
					}
				}
				// Welcome text and countdown are toggled independently, and either one with text
				// makes the container visible.
				if (!isFinishing() && welcomeView != null && timeLeftView != null) {
					if (!StringUtils.isEmpty(result.userName)) {
						welcomeContainer.setVisibility(View.VISIBLE);
						welcomeView.setVisibility(View.VISIBLE);
						welcomeView.setText(getString(R.string.Welcome_STRING__, result.userName));
					} else {
						welcomeView.setVisibility(View.GONE);
					}
					if (!StringUtils.isEmpty(result.timeLeftText)) {
						welcomeContainer.setVisibility(View.VISIBLE);
						timeLeftView.setText(result.timeLeftText);
						timeLeftView.setVisibility(View.VISIBLE);
					} else {
						timeLeftView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			protected VoyageInfo doInBackground(Void... params) {
				// Fields are filled only when their source has data, so an exception midway still
				// returns whatever was gathered before it.
				VoyageInfo result = new VoyageInfo();
				try {
					SharePostDao dao = SharePostDao.getInstance(getApplicationContext());
					UserProfile profile = AppPreferences.getInstance(dao.context).loadUserInfo(dao.context);
					if (profile != null) {
						result.userName = profile.name;
					}
					
					if (shouldLoadGroup) {
						// The group is looked up by the stored user id, not by a group id held in
						// this class.
						GroupInfo group = GroupInfo.loadByGroupId(AppPreferences.getUserId(dao.context), dao);
						if (group != null) {
							// A logo is used when the group has a picture URL, or when a file
							// named by the URL's cache key already exists in the images directory.
							if (!StringUtils.isEmpty(group.pictureUrl) || (!StringUtils.isEmpty(StringUtils.cacheKey(group.pictureUrl)) && new File(StoragePaths.get(dao.context).getImagesDir()+"/"+StringUtils.cacheKey(group.pictureUrl)).exists())) {
								result.logoFileName = StringUtils.cacheKey(group.pictureUrl);
								result.logoUrl = group.pictureUrl;
							}
							result.groupName = group.name;
						}
					}
					// Only a positive count sets the text; for example, 5 is formatted into
					// Your_next_trip_starts_in_STRING_days as "5", while 0 or less leaves it
					// unset, so the countdown is hidden.
					int nextVoyageDays = VoyageQueries.getDaysUntilNextVoyage(dao);
					if (nextVoyageDays > 0) {
						result.timeLeftText = getString(R.string.Your_next_trip_starts_in_STRING_days, String.valueOf(nextVoyageDays));
					}
				} catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return result;
			}
			
		}.execute();
	}

	@Override
	public final void onTripsLoaded() {
		// A changed trip list can change the countdown, so voyage info is reloaded, again without
		// group branding.
		loadVoyageInfo(false);
	}

	@Override
	public final void onLoginRequested() {
		// not interested
	}
}
