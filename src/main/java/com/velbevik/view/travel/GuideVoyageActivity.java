/*
 * Shows the current voyage as a scrolling itinerary list and keeps it in step with downloads,
 * syncs and the user's edits. initBilling builds the screen and starts the first load.
 * onCreateLoader runs one query on a background thread for every loader id, and onLoadFinished
 * uses the result to build or update the adapter, set up the floating menu, restore the saved
 * scroll position and show or hide the ship-location row. Two local broadcast receivers are
 * registered in onResume and unregistered in onPause; they turn an "fbMode" extra into reloads or
 * dialogs and pass download events to the visible rows. Dialog, fragment and adapter callbacks
 * mostly end in reloadTrips or a TravelActions call. The adapter, the dataStale and flag fields,
 * and the saved scroll position in session are shared across these paths.
 */
package com.velbevik.view.travel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideActions;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.guides.R;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.UserProfile;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.tools.LocationUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.DotProgressView;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.document.DocumentDialog;
import com.velbevik.view.fragment.flight.FlightDialog;
import com.velbevik.view.fragment.journal.JournalNoteEditDialogFragment;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.document2.DocumentPickerDialog;
import com.velbevik.view.fragment.setting.SettingsDialogFragment;
import com.velbevik.view.fragment.setting.SettingsGeneralFragment;
import com.velbevik.view.fragment.transport.AlertDialogFragment;
import com.velbevik.view.fragment.transport.FragmentCallbacks;
import com.velbevik.view.fragment.transport.TransportFormFragment;
import com.velbevik.view.fragment.travel.DestinationPickerDialog;
import com.velbevik.view.fragment.travel.TransportOptionDialog;
import com.velbevik.view.fragment.travel.create.AddTravelDialog;
import com.velbevik.view.fragment.travel.create.TravelCreateFragment;
import com.velbevik.view.fragment.travel.activityedit.AddTravelItemDialog;
import com.velbevik.view.fragment.travel.activityedit.AddTravelItemFragment;
import com.velbevik.view.fragment.travel.invitation.FlightInvitationDialog;
import com.velbevik.view.fragment.travel.notification.NotificationViewFragment;
import com.velbevik.view.fragment.picker.LocationPickerDialog;
import com.velbevik.view.loader.DataLoader;
import com.velbevik.view.navigation.NavigationActions;
import com.velbevik.view.travel.adapter.GuideVoyageAdapter;
import com.velbevik.view.travel.adapter.holder.BaseGuideViewHolder;
import com.velbevik.view.weather.WeatherDialogFragment;
import com.nightonke.boommenu.BoomMenuButton;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;

public class GuideVoyageActivity extends BaseLocationActivity implements LoaderManager.LoaderCallbacks<DataLoader.LoadResult<ItineraryDay>>, ScrollViewParallaxAnim.ScrollListener, TransportFormFragment.TransportFormListener, FragmentCallbacks, FlightDialog.FlightListener, AdapterDialog.ItemPickedListener, AddItemDialog.OnItemSelectedListener, JournalNoteEditDialogFragment.OnEntrySavedListener, MapFragment.MapListener, DocumentPickerDialog.OnDocumentSelectedListener, SettingsGeneralFragment.OnSettingsChangedListener, AddTravelItemFragment.AddTravelItemListener, TravelCreateFragment.TravelCreateListener, FlightInvitationDialog.FlightInvitationListener, DestinationPickerDialog.OnDestinationPickedListener, com.nightonke.boommenu.OnBoomListener {
	/**
	 * State sets for every ColorStateList built in onScrollChanged, in the order pressed,
	 * disabled, default. A ColorStateList picks the first set that matches, so the empty default
	 * set must stay last. The color arrays built later match these sets by index.
	 */
	private final int[][] stateColorStates = new int[][] {
			{android.R.attr.state_pressed},
			{-android.R.attr.state_enabled},
			{}
	};

	/**
	 * The same value serves as a broadcast mode, an activity request code, a permission request
	 * code and a dialog request code. Each handler below checks it separately.
	 */
	private static final int NOTIFICATION_ACTION = 8;
	/**
	 * Handler message posted just before the fused last-location request in requestDeviceLocation;
	 * handleLocation removes it once a location arrives.
	 */
	private static final int USE_GAPI_MESSAGE =145;
	private int darkGreyColor;
	private int darkGreyColorCopy;
	private int ultraLightGreyColor;
	private int headerColor;
	private int mainColor;
	private int mainColorPressed;
	private int headerRed;
	private int headerGreen;
	private int headerBlue;
	/**
	 * Loader ids. Every id runs the same query in onCreateLoader. The id only matters in
	 * onLoadFinished, which uses it to choose the location-permission request and the empty-trip
	 * prompt.
	 */
	private static final int LOAD_VOYAGE = 20;
	private static final int LOAD_GUIDE = 5;
	private static final int FORCE_LOADER = 1;
	private static final int LOAD_FULL_VOYAGE = 3;
	private static final int LOAD_FULL_DAY_VOYAGE = 34;
	private static final int LOAD_FULL_DAY_VOYAGE_ALL = 345;

	StickyListHeadersRecyclerGridView recyclerView;
	private GuideVoyageAdapter adapter;
	/**
	 * Set just before leaving for another voyage screen, so onPause does not overwrite the saved
	 * scroll position.
	 */
	boolean skipScrollSave = false;

	private TextView tripTitleView;
	private TextView boomMenuIconView;
	private SwipeRefreshLayout swipeRefresh;

	private View headerLayout;
	private DotProgressView loadingView;
	private TextView settingsView;
	private BoomMenuButton boomMenuButton;

	private TextView uploadGuideButton;
	private View myTripLayout;
	private GuideVoyageAdapter.MenuViewHolder tripListCallbacks;

	/**
	 * Set by onActivityResult for NOTIFICATION_ACTION and cleared in onResume after the next
	 * geofence is scheduled.
	 */
	private boolean notificationPending = false;
	/**
	 * Filters for mainReceiver and downloadReceiver. They are registered with
	 * LocalBroadcastManager in onResume and nulled in onDestroy.
	 */
	private IntentFilter loadFilter = new IntentFilter("ba7.com.mtrip.guides");
	private IntentFilter downloadFilter = new IntentFilter("ba1.com.mtrip.guides");
	/**
	 * Acts on the integer "fbMode" extra. The default of -1 matches no branch, so a broadcast
	 * without the extra is ignored.
	 */
	private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context contextParam, Intent intent) {
			if (isFinishing()) return;

			int fbMode = intent.getIntExtra("fbMode", -1);
			getClass().getName();
			new Diagnostics();
			// Sets skipScrollSave before navigating away, so the onPause that follows keeps the
			// stored scroll position unchanged.
			if (fbMode == 1616) {
				skipScrollSave = true;
				AppNavigator.openLoadVoyage(GuideVoyageActivity.this, false);
			} else if (fbMode == 124) {
				setRefreshing(true);
			} else if (fbMode == 121121) {
				// Offline case: shows a retry dialog, stops every progress indicator and reloads
				// the guide, so the list still shows local data.
				showDialog(KeyboardUtils.getDialogTitle(contextParam), getString(R.string.try_again), getString(R.string.You_are_not_connected_to_the_Internet), 14778);
				hideLoading();
				restartLoaderById(LOAD_GUIDE);
			} else if (fbMode == 121) {
				// The helper returns true when a connection exists, as its use in onItemSelected
				// shows. When online, a generic error toast is shown; when offline, the helper
				// shows the connection message itself.
				if (checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
					GuideUtils.showShortToastRes(GuideVoyageActivity.this, R.string.An_error_has_occured__please_try_later);
				}
				hideLoading();
				restartLoaderById(LOAD_GUIDE);
			} else if (fbMode == 122) {
				// Modes 554, 5545 and 55456 map to LOAD_FULL_VOYAGE, LOAD_FULL_DAY_VOYAGE and
				// LOAD_FULL_DAY_VOYAGE_ALL through reloadFullVoyage's two flags.
				reloadWithLoader(LOAD_GUIDE);
			} else if (fbMode == 554) {
				reloadFullVoyage(true, false);
			} else if (fbMode == 5545) {
				reloadFullVoyage(false, true);
			} else if (fbMode == 55456) {
				reloadFullVoyage(false, false);
			} else if (fbMode == 502) {
				// Saves the first visible row before the guide reload, but only when it is past
				// row 0 and no position is stored yet. For example, first visible 7 with stored 0
				// writes 7, while stored 3 is kept. onLoadFinished then scrolls back to it.
				StickyListHeadersRecyclerGridView view = recyclerView;
				if (view != null) {
					int state = view.getFirstVisiblePosition();
					if (state > 0) {
						int lastState = session.readInt("KY_KEY_SCROLL_STATE_TRAVEL", 0);
						if (lastState <= 0) {
							session.writeInt("KY_KEY_SCROLL_STATE_TRAVEL", state);
						}
					}
				}
				hideLoading();
				restartLoaderById(LOAD_GUIDE);
			} else if (fbMode == 501) {
				// Loader 4 has no named constant, but it still goes through onCreateLoader and
				// onLoadFinished like the others.
				getSupportLoaderManager().restartLoader(4, null, GuideVoyageActivity.this);
			} else if (fbMode == 500) {
				reloadWithLoader(FORCE_LOADER);
			} else if (fbMode == NOTIFICATION_ACTION &&
			                LocationService.canUseLocation(GuideVoyageActivity.this)) {
				// The voyage id comes from the "VOYAGE_ID" extra. Without it, the current trip's
				// id is used, or -1 when no trip is loaded.
				int voyageId = intent.getIntExtra("VOYAGE_ID", getCurrentTrip() == null ? -1 : getCurrentTrip().id);
				NotificationReceiver.scheduleNextGeofence(false, voyageId, contextParam, false);
			}
		}
	};

	/**
	 * Works in two steps. It first reacts to the mode with dialogs and by re-enabling the trip
	 * button. Unless the screen is finishing or flagged, it then hands the same intent to every
	 * visible row holder.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
				if (isFinishing()) return;

				int fbMode = intent.getIntExtra("fbMode", -1);
				if (fbMode == 121) {
					// The info extra is added after a newline under the error message. If reading
					// it throws, the error is logged and the dialog shows without it.
					String info = "";
					if (myTripLayout != null) {
						myTripLayout.setEnabled(true);
					}
					try {
						info = intent.getStringExtra("BRODCAST_INFO_INTENT") +"\n";
					} catch (Exception ex) {
						AppUtils.logError(ex, false);
					}
					// Request code 2110 routes the dialog's cancel button to onDialogCancelled,
					// which restarts the sync service during a download and forces a sync.
					AppNavigator.showProgressDialog(getSupportFragmentManager(), getString(R.string.Contact_us), getString(R.string.try_again), getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), "support@travel-guide.example") +"\n"+ info,
							2110, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
				} else if (fbMode == 126 || fbMode == 126126126) {
					if (myTripLayout != null) {
						myTripLayout.setEnabled(true);
					}
				} else if (fbMode == 133) {
					AppNavigator.showMessageDialog(getSupportFragmentManager(), getString(R.string.OK), getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads) +"\n"+
							getString(R.string.Please_contact_your_agency), R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);
				} else if (fbMode == 121121) {
					showDialog(KeyboardUtils.getDialogTitle(getApplicationContext()), getString(R.string.try_again), getString(R.string.You_are_not_connected_to_the_Internet), 14778);
				} else if (fbMode == 130) {
					String status = intent.getStringExtra("BRODCAST_INFO_INTENT");
					if (myTripLayout != null) {
						myTripLayout.setEnabled(true);
					}
					showSettingsDialog(status);
				} else if (fbMode == 131) {
					if (myTripLayout != null) {
						myTripLayout.setEnabled(true);
					}
					showDownloadError(intent);
				}

				// forward the download state to the visible rows
				if (isFinishing() || flag) return;

				StickyListHeadersRecyclerGridView view = recyclerView;
				if (view == null) return;

				// The range is widened by one row only when lastVisible + 1 is still below the
				// child count.
				int firstVisible = view.getFirstVisiblePosition();
				int lastVisible = view.getLastVisiblePosition();
				if (lastVisible + 1 < view.getChildCount()) {
					lastVisible += 1;
				}

				int i = firstVisible;
				while (!isFinishing() && i <= lastVisible) {
					// Turns an adapter position into a child index. For example, with firstVisible
					// 10, position 12 is child 2. The loop stops at the last child, or as soon as
					// a background load marks data stale or flag is set, so holders are never
					// given rows that are being replaced.
					int posOffset = i - firstVisible;
					if (posOffset >= view.getChildCount() || dataStale || flag) break;

					View child = view.getChildAt(posOffset);
					if (child != null) {
						Object tag = child.getTag();
						// Only children tagged with a BaseGuideViewHolder receive the intent;
						// other children are skipped.
						if (tag instanceof BaseGuideViewHolder) {
							((BaseGuideViewHolder) tag).handleIntent(intent);
						}
					}
					i++;
				}

				// Mode 122 also requests a redraw after the rows have handled the intent.
				if (intent.getIntExtra("fbMode", -1) == 122) {
					view.postInvalidate();
				}
			} catch (Exception exc) {
				AppUtils.logError(exc, false);
			}
		}
	};

	/**
	 * Callbacks passed to the adapter. Most open a dialog or hand the click to TravelActions. The
	 * cruise callbacks tear down the list before opening the cruise map.
	 */
	private GuideVoyageAdapter.GuideActionListener guideActionListener = new GuideVoyageAdapter.GuideActionListener() {
		@Override
		public final void onSwitchChanged(boolean hide) {
			if (isFinishing()) {
				return;
			}
			// Reloads the trip, asks for confirmation before deleting data when hiding, and starts
			// a fast download. It then sends an analytics event whose value is the inverse of
			// hide. A confirmed delete reaches onDialogConfirmed, which sends the sync action.
			restartTripLoader();

			if (hide) {
				AppNavigator.showProgressDialog(getSupportFragmentManager(), getString(R.string.Delete), getString(R.string.NO), getString(R.string.Do_you_want_to_delete_guides_and_maps__), R.string.Do_you_want_to_delete_guides_and_maps__, null);
			}

			DownloadLauncher.startFastDownload(getApplicationContext(), false, true);
			getApplicationContext();
			EventBuilder event = new EventBuilder();
			event.params.putBoolean("value", !hide);
			event.send("content_type", "offline_data_download");
		}

		@Override
		public final void onInvitationClick() {
			FlightInvitationDialog.show(getSupportFragmentManager());
		}

		@Override
		public final void onMenuItemClick(DeepLink deepLink) {
			// Internal links are blocked for tour leaders. handleCurrentTripActions shows the
			// travelers-only message and returns true.
			if (deepLink.isInternalLink() && handleCurrentTripActions()) {
				return;
			}
			ItineraryDay voyage = adapter.voyage;
			if(deepLink.isMessageAgency()){
				VoyageSync.noOp();
			}
			// With no voyage loaded, the tour-leader flag is false.
			deepLink.open(GuideVoyageActivity.this, voyage != null && UserProfile.isTourLeader(voyage.role));
		}

		@Override
		public final void onMoreClick(int index) {
			if (!isFinishing() && adapter != null) {
				ItineraryDay voyage = adapter.voyage;
				if (voyage == null) {
					return;
				}
				// Ignored until both the adapter and its voyage exist.
				LocationPickerDialog.showPicker(getSupportFragmentManager(), index, voyage.items, UserProfile.isTourLeader(voyage.role));
			}
		}

		@Override
		public final void onMenuClick() {
			AppNavigator.startActivity(GuideVoyageActivity.this, com.velbevik.view.more.MorePanelListActivity.class, true);
		}

		@Override
		public final void onItineraryClick(View view, GuideVoyageAdapter.ItineraryViewHolder holder, int i) {
			TravelActions.handleTripItemClick(view, holder, i, GuideVoyageActivity.this);
		}

		@Override
		public final void onCruiseStopClick(View view, GuideVoyageAdapter.CruiseStopViewHolder holder) {
			TravelActions.handleItemClick(view, holder, GuideVoyageActivity.this);
		}

		@Override
		public final void onWeatherClick(org.mapsforge.core.GeoPoint latLong) {
			// Invalid points are ignored. The dialog tag is built from the coordinates, for
			// example "48.85_2.35".
			if (!latLong.isValid()) return;

			WeatherDialogFragment.showWeather(getSupportFragmentManager(), latLong.getLatitude(), latLong.getLongitude(), latLong.getLatitude() + "_" + latLong.getLongitude());
		}

		@Override
		public final void onInfoClick() {
			TravelActions.showSatisfactionSurvey(GuideVoyageActivity.this);
		}

		@Override
		public final void onAccommodationSelected(int poiId, int index, int type, int itinerId, int count, boolean guide, int autoDownload, String isPOI) {
			TravelActions.launchDownloadFor(poiId, index, type, itinerId, count, guide, autoDownload, isPOI, GuideVoyageActivity.this);
		}

		@Override
		public final void onAccommodationMore(int accomRef) {
			TransportOptionDialog.showDialog(getSupportFragmentManager(), accomRef);
		}

		@Override
		public final void onTripClick(View view, GuideVoyageAdapter.TripViewHolder holder) {
			TravelActions.handleOrganizedClick(view, holder, GuideVoyageActivity.this);
		}

		@Override
		public final void onPoiClick(String poiId, int index) {
			TravelActions.showTemplateDialog(GuideVoyageActivity.this, poiId, index);
		}

		@Override
		public final int getHeaderMargin() {
			// Returns 1 until the header view exists. After that, the measured height is 0 until
			// the first layout pass.
			if(headerLayout == null) return 1;
			return headerLayout.getMeasuredHeight();
		}

		@Override
		public final void onTintChanged(ColorStateList colors) {
			// Applies the adapter's tint to the three header texts; does nothing if any of them
			// has been nulled by onDestroy.
			if(isFinishing() || tripTitleView == null || uploadGuideButton == null || settingsView == null) return;

			tripTitleView.setTextColor(colors);
			uploadGuideButton.setTextColor(colors);
			settingsView.setTextColor(colors);
		}

		@Override
		public final void onCheckInClick(String id, String isPOI, int type) {
			TravelActions.showDetailPage(GuideVoyageActivity.this, id, isPOI, type);
		}

		@Override
		public final void onFlightClick(String poiId, int index) {
			TravelActions.showActivityDetail(GuideVoyageActivity.this, getSupportFragmentManager(), poiId, index);
		}

		@Override
		public final void onDetailsClick(int cruiseId) {
			// Hides the ship row, destroys loader 0, sets flag so downloadReceiver stops passing
			// intents to rows, then detaches and releases the adapter. It also removes the cruise
			// map fragment before opening the cruise map. onBookingClick does the same and differs
			// only in the last argument.
			rememberShipLayout.setVisibility(View.GONE);
			getSupportLoaderManager().destroyLoader(0);
			flag = true;
			if(recyclerView != null){
				recyclerView.setAdapter(null);
			}
			if(adapter != null) {
				adapter.release();
				adapter = null;
			}
			Fragment frag = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP_CRUISE");
			if (frag != null) {
				getSupportFragmentManager().beginTransaction().remove(frag).commit();
			}
			AppNavigator.openCruiseMap(GuideVoyageActivity.this, cruiseId, false);
		}

		@Override
		public final void onBookingClick(int cruiseId) {
			// Same teardown as onDetailsClick; only the final openCruiseMap flag differs.
			rememberShipLayout.setVisibility(View.GONE);
			getSupportLoaderManager().destroyLoader(0);
			flag = true;
			if(recyclerView != null){
				recyclerView.setAdapter(null);
			}
			if(adapter != null) {
				adapter.release();
				adapter = null;
			}
			Fragment frag = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP_CRUISE");
			if (frag != null) {
				getSupportFragmentManager().beginTransaction().remove(frag).commit();
			}
			AppNavigator.openCruiseMap(GuideVoyageActivity.this, cruiseId, true);
		}

		@Override
		public final void onExcursionClick(int id, String isPOI) {
			TravelActions.openWebPage(GuideVoyageActivity.this, id, isPOI);
		}
	};

	SwitchButton rememberShipSwitch;
	private TextView directionToShipView;
	private View rememberShipLayout;
	private TextView rememberShipView;
	private ColorStateList textColorNormal;
	private ColorStateList textColorScrolled;

	/**
	 * Null-safe because onDestroy clears swipeRefresh while broadcasts or loader results may still
	 * arrive.
	 */
	private void setRefreshing(boolean value) {
		if(swipeRefresh != null){
			swipeRefresh.setRefreshing(value);
		}
	}

	@Override
	public final void onItemSelected(DocumentPickerDialog.DocumentItem docItem) {
		// Requires a connection; opens the chosen document segment in a dialog.
		if(!checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) return;

		DocumentDialog.showSegmentDocument(getSupportFragmentManager(), docItem.sortOrder, docItem.title, docItem.subtitle, "randm.emjpg", null, null, true, true);
	}

	@Override
	public final void onLoadFinished(Loader<DataLoader.LoadResult<ItineraryDay>> cl, DataLoader.LoadResult<ItineraryDay> result) {
		ItineraryDay itinerary = null;
		Context context = getApplicationContext();
		getClass().getName();
		new Diagnostics();
		boolean isWhite = false;
		try {
			// An early return still runs the finally block, which updates the ship row, the
			// loading animation and white mode.
			if (isFinishing() || swipeRefresh == null) return;

			// Clears the stale mark set by queryTrip, so downloadReceiver may pass intents to rows
			// again.
			dataStale = false;
			// A null result means the query found nothing or failed. Rows are cleared and the menu
			// hidden; the finally block then hides the ship row and sends white mode false.
			if (result == null) {
				if (adapter != null){
					 adapter.swapCursor(null);
				}
				if(tripListCallbacks != null){
					tripListCallbacks.hide();
				}
				if (boomMenuButton != null) {
					boomMenuButton.setVisibility(View.GONE);
				}
				return;
			}

			itinerary = result.data;
			if (!isFinishing() && boomMenuButton != null && itinerary != null) {
				Context appContext = getApplicationContext();
				// Ownership requires a loaded voyage whose creator id equals the user id stored in
				// preferences.
				boolean isOwner = itinerary.loaded && itinerary.creatorId == AppPreferences.getUserId(appContext);

				// Tour leaders never get the menu. Non-owners get it only when the voyage lets them add items (ready).
				// Owners get two buttons (Add, Edit), and everyone else gets Add only.
				if (UserProfile.isTourLeader(itinerary.role)) {
					boomMenuButton.setVisibility(View.GONE);
				} else if (!isOwner && !itinerary.ready) {
					boomMenuButton.setVisibility(View.GONE);
				} else {
					boomMenuButton.setVisibility(View.VISIBLE);
					// edit option
					if (isOwner) {
						// Owners get a two-piece layout for the Add and Edit buttons; everyone
						// else gets a one-piece layout for Add.
						boomMenuIconView.setText(R.string.edit_icon);
						boomMenuButton.setPiecePlaceEnum(com.nightonke.boommenu.Piece.PiecePlaceEnum.DOT_2_1);
						boomMenuButton.setButtonPlaceEnum(com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum.SC_2_1);
					} else {
						boomMenuIconView.setText(":");
						boomMenuButton.setPiecePlaceEnum(com.nightonke.boommenu.Piece.PiecePlaceEnum.DOT_1);
						boomMenuButton.setButtonPlaceEnum(com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum.SC_1);
					}
					// Builders are cleared first, so repeated loads do not stack duplicate buttons
					// on the menu.
					boomMenuButton.clearBuilders();
					Typeface typeface = FontUtils.getTypeface(R.style.Headline, appContext);

					if (!isOwner) {
						boomMenuButton.setOnClickListener(new GuideVoyageClickListener(GuideVoyageActivity.this));
					}
					int iconSize = AppUtils.DEFAULT_ICON_SIZE;
					BoomMenuButton addMenuButton = boomMenuButton;
					com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder addBuilder = new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder();
					addBuilder.iconText = ":";
					addBuilder.iconTypeface = typeface;
					com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder addButton = (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder) addBuilder.normalColor(mainColor).highlightedColor(mainColorPressed).normalTextRes(R.string.Add);
					// The button id is the string resource, which onClicked matches against
					// R.string.Add and R.string.Edit.
					addButton.buttonId = R.string.Add;
					addButton.iconSize = iconSize;
					addMenuButton.addBuilder(addButton);

					if (isOwner) {
						BoomMenuButton editMenuButton = boomMenuButton;
						com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder editBuilder = new com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder();
						editBuilder.iconText = getString(R.string.edit_icon);
						editBuilder.iconTypeface = typeface;
						com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder editButton = (com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton.Builder) editBuilder.normalColor(mainColor).highlightedColor(mainColorPressed).normalTextRes(R.string.Edit);
						editButton.buttonId = R.string.Edit;
						editButton.iconSize = iconSize;
						editMenuButton.addBuilder(editButton);
					}

				}
			}

			// The first result builds the adapter with the currency values queryTrip stored in
			// fields. Later results reset the previous voyage, then swap in the new voyage and
			// cursor.
			if (adapter == null) {
				itinerary = result.data;
				adapter = new GuideVoyageAdapter(result.cursor, itinerary, context, guideActionListener, tripSettingsLoaded, tripSettings, numberFormat);
				recyclerView.setAdapter(adapter);
			} else {
				GuideVoyageAdapter adapter = this.adapter;
				if(adapter.voyage != null){
					// The old voyage is reset and dropped before the new one replaces it.
					adapter.voyage.reset();
					adapter.voyage = null;
				}
				if (result == null) {
					adapter.swapCursor(null);
				} else {
					adapter.voyage = result.data;
					adapter.swapCursor(result.cursor);
				}
			}

			// restore the scroll position saved in onPause
			final int scrollState = session.readInt("KY_KEY_SCROLL_STATE_TRAVEL", 0);
			// The position saved in onPause is restored once: the key is removed first.
			// smoothScrollToPosition starts the move, and 110 ms later setSelection snaps to
			// the exact row.
			if (scrollState > 0 && result.getCount() > 0) {
				// Removing the key before scrolling makes the restore happen only once, even if
				// more loads finish later.
				session.removeKey("KY_KEY_SCROLL_STATE_TRAVEL");
				recyclerView.smoothScrollToPosition(scrollState);
				Runnable wait = new Runnable() {
					@Override
					public void run() {
						try {
							if (!isFinishing() && recyclerView != null) {
								recyclerView.setSelection(scrollState);
							}
						} catch (Exception e) {
							AppUtils.logError(e, false);
						}
					}
				};
				recyclerView.postDelayed(wait, 110L);
			}
			// LOAD_FULL_VOYAGE asks for location permission with flags (true, false). Both
			// full-day ids ask with (false, true). Every other id asks for nothing.
			int id = cl.getId();

			if (id == LOAD_FULL_VOYAGE) {
				TravelActions.requestLocationPermission(this, true, false);
			} else if (id == LOAD_FULL_DAY_VOYAGE) {
				TravelActions.requestLocationPermission(this, false, true);
			} else if (id == LOAD_FULL_DAY_VOYAGE_ALL) {
				TravelActions.requestLocationPermission(this, false, true);
			}

			if (id == LOAD_GUIDE && result.data != null) {
				ItineraryDay itineraryDay = result.data;
				boolean isMine = itineraryDay.loaded && itineraryDay.creatorId == AppPreferences.getUserId(context);
				// The empty-trip prompt appears only for the owner's trip loaded via LOAD_GUIDE,
				// when swipeRefresh.isRefreshing() is false, no download is running and the cursor has no rows.
				if (isMine && !swipeRefresh.isRefreshing() && !DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
					if (result.getCount() <= 0) {
						AddItemDialog.showOnce(getSupportFragmentManager());
					}
				}
			}
		} finally {
			if (result != null && result.data != null) {
				// Stops the loading animation when the cursor has rows and its first column is
				// above 0, or always for LOAD_GUIDE. For example, a LOAD_VOYAGE result with 0 rows
				// keeps the animation running, while a LOAD_GUIDE result with 0 rows stops it.
				if (!(result.getCount() <= 0 || result.cursor == null || result.cursor.getInt(0) <= 0)
						|| cl.getId() == LOAD_GUIDE) {
					DotProgressView dotProgressView = this.loadingView;
					if (dotProgressView != null) {
						dotProgressView.stopAnimation();
					}
				}
			}
			// A null itinerary hides the ship row.
			itinerary = result == null ? null : result.data;
			updateRememberShipControls(itinerary);
			if (result == null || result.data == null) {
				isWhite = false;
			} else {
				// White mode follows whether the voyage has active images, and is false when there
				// is no data.
				isWhite = result.data.hasActiveImages();
			}
			NotificationViewFragment.sendWhiteMode(isWhite, context);
		}
	}

	@Override
	public final Loader<DataLoader.LoadResult<ItineraryDay>> onCreateLoader(int loaderId, Bundle args) {
		// loaderId and args are ignored, so every loader id runs the same query.
		return new DataLoader(getApplicationContext()) {
			private DataLoader.LoadResult<ItineraryDay> queryTrip() {
				// Runs on the loader's background thread. It marks data stale, which halts row
				// forwarding in downloadReceiver until onLoadFinished clears it.
				dataStale = true;
				getClass().getName();
				new Diagnostics();
				Cursor tripGroups = null;
				try {
					SharePostDao dao = SharePostDao.getInstance(getApplicationContext());

					tripGroups = TripQueries.loadGroupedDestinations(dao);
					// A null or empty cursor gives a null result; an empty cursor is closed first.
					if (tripGroups == null) return null;
					if (!tripGroups.moveToFirst()) {
						tripGroups.close();
						return null;
					}

					// The cached rate, its number format and the USD rate are written to activity
					// fields here. They are read when onLoadFinished first builds the adapter.
					// numberFormat is null when no cached rate exists.
					tripSettingsLoaded = CurrencyRate.loadCached(dao);
					if (tripSettingsLoaded != null) {
						numberFormat = GuideUtils.getCurrencyFormatForCode(tripSettingsLoaded.name, dao.context);
					} else {
						numberFormat = null;
					}
					tripSettings = CurrencyRate.loadUsd(dao);

					// On success the cursor stays open inside the LoadResult. It is closed here
					// only when an exception occurs.
					ItineraryDay info = VoyageQueries.readVoyageInfo(dao.context, tripGroups);
					return new DataLoader.LoadResult<>(tripGroups, info);
				} catch (Exception e) {
					AppUtils.logError(e, false);
					if (tripGroups != null) {
						tripGroups.close();
					}
					return null;
				}
			}

			@Override
			public final void onReleaseResources() {
				// Releases the held cursor before the base class releases its own resources.
				releaseCursor();
				super.onReleaseResources();
			}

			@Override
			public final Object loadInBackground() {
				return queryTrip();
			}
		};
	}

	@Override
	public final void onLoaderReset(Loader<DataLoader.LoadResult<ItineraryDay>> cl) {
		if(isFinishing()) return;
		if(adapter != null){
			adapter.swapCursor(null);
		}
		if(tripListCallbacks != null){
			tripListCallbacks.hide();
		}
	}

	private void updateRememberShipControls(ItineraryDay itinerary){
		// The row is shown only for cruise voyages. The switch is checked, and directions are
		// offered, exactly when a saved ship point exists.
		if (itinerary != null && itinerary.hasCruise) {
			rememberShipLayout.setVisibility(View.VISIBLE);

			if ((itinerary.map != null)) {
				rememberShipSwitch.setChecked(true);
				directionToShipView.setVisibility(View.VISIBLE);
			} else {
				rememberShipSwitch.setChecked(false);
				directionToShipView.setVisibility(View.GONE);
			}
		} else {
			rememberShipLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null when no adapter exists. The adapter's voyage may also be null before the first
	 * result, or after a null result leaves it unset.
	 */
	public final ItineraryDay getCurrentTrip() {
		GuideVoyageAdapter adapter = this.adapter;
		if(adapter == null) return null;
		return adapter.voyage;
	}

	/**
	 * Unlike reloadTrips, this does not clear the adapter's caches first.
	 */
	private void restartTripLoader() {
		getSupportLoaderManager().restartLoader(LOAD_VOYAGE, null, this);
	}

	@Override
	public final void onTravelCreated(int voyageId) {
		// A non-positive id counts as nothing created, and the screen returns to the voyage list.
		if(voyageId <= 0) {
			onCloseRequested();
			return;
		}
		GuideActions.saveTourAndOpen(voyageId, this);

	}

	@Override
	public final void onTravelUpdated(int id) {
		// A non-positive id closes the screen. Otherwise the app syncs with the server and reloads
		// the list.
		if (id <= 0) {
			onCloseRequested();
		} else {
			refreshFromNetwork();
			reloadTrips();
		}
	}

	@Override
	public final void onCloseRequested() {
		// Leaves for the voyage list without saving the scroll position.
		skipScrollSave = true;
		AppNavigator.openLoadVoyage(this, true);
	}

	final void refreshFromNetwork() {
		// When offline, the spinner is stopped so a pull-to-refresh does not hang; otherwise a
		// forced sync starts.
		if (!checkConnectionOrShowError(R.string.No_network_is_detected)) {
			setRefreshing(false);
			return;
		}
		SyncScheduler.startForcedSync(getApplicationContext(), true, true, true);
	}

	private void reloadTrips() {
		GuideVoyageAdapter adapter = this.adapter;
		if(adapter != null){
			adapter.clearCaches();
		}
		// Cached adapter data is cleared first, so rows are rebuilt from the new cursor.
		getSupportLoaderManager().restartLoader(LOAD_VOYAGE, null, this);
	}

	@Override
	public final void onClicked(com.nightonke.boommenu.BoomButtons.BoomButton item) {
		// Ids are the string resources set as buttonId in onLoadFinished. Any other id does
		// nothing.
		switch (item.getId()){
			case R.string.Add:
				AddItemDialog.showDialog(getSupportFragmentManager());
				break;
			case R.string.Edit:
				AddTravelDialog.showDialog(getSupportFragmentManager(), false);
				break;
		}
	}

	@Override
	public final void onBackNavigate() {
		skipScrollSave = true;
		AppNavigator.openLoadVoyage(this, false);
	}

	private boolean dataStale = true;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NOTIFICATION_ACTION) {
			notificationPending = true;
		} else if (requestCode == 115) {
			LocationService.ensureLocationEnabled(this, true, 3992, false);
		} else {
			Context context = getApplicationContext();
			if (requestCode == 81) {
				// local picture
				if (resultCode == Activity.RESULT_OK && data != null) {
					AppPreferences.getInstance(context).writeBoolean("PREF_IS_NEW_JOURNAL", true);
					TravelActions.syncLocationAndOpen(this, data.getData());
				}
			} else if (requestCode == 84 && resultCode == Activity.RESULT_OK) {
				AppPreferences.getInstance(context).writeBoolean("PREF_IS_NEW_JOURNAL", true);
				TravelActions.syncLocationAndOpen(this, AppUtils.getFileUri(context, new File(session.getString("C_IMAGE_FILE_NAME_", ""))));
			}
		}
	}

	@Override
	public final void onDialogConfirmed(int context, String tag, Object item) {
		if(context == NOTIFICATION_ACTION) {

			return;
		}
		if(context == R.string.Do_you_want_to_delete_guides_and_maps__){
			SyncScheduler.sendSyncAction(this, 11342);
			return;
		}
		if(context == R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__){
			// A confirmed tracking prompt stores 2 under "UTA"; onDialogCancelled stores 3 for a
			// refusal.
			session.writeInt("UTA", 2);
			return;
		}
		super.onDialogConfirmed(context, tag, item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is checked. A granted camera request opens the camera. A
		// denied camera request shows a dialog pointing to the app's settings. Other denials are
		// ignored.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 12:
					AppNavigator.takePhoto(this);
					break;
				case 51:
				case 5151:
					LocationService.ensureLocationEnabled(this, true, 3992, false);
					break;
				case NOTIFICATION_ACTION:
					SyncBroadcasts.sendVoyageBroadcast(getApplicationContext(), (getCurrentTrip() == null ? -1
											: getCurrentTrip().id));
					break;
				case 553:
					NavigationActions.startNavigation(this);
					break;

			}
		} else if (requestCode == 12) {
			showDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1446);
		}
	}

	@Override
	public final void onDialogCancelled(int requestCode, String tag, Object item) {
		if(requestCode == NOTIFICATION_ACTION){
			startLocationSettings(requestCode);
			return;
		}
		if(requestCode == R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__){
			session.writeInt("UTA", 3);
			LocationService.ensureLocationEnabled(this, true, 3992, true);
			return;
		}

		if (requestCode == 2110) {
			if (DownloadManadgerCTIntentService.isDownloading(getApplicationContext())) {
				DownloadLauncher.startSyncService(getApplicationContext(), true);
			}
			SyncScheduler.startForcedSync(getApplicationContext(), false, false, false);
			return;
		}

		super.onDialogCancelled(requestCode, tag, item);
	}

	@Override
	public final void initBilling(Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
		Analytics.trackScreen("Travel");

		setContentView(R.layout.guide_voyage_activity);
		Context context = getApplicationContext();
		this.headerLayout = findViewById(R.id.headerLL);
		this.darkGreyColor = ContextCompat.getColor(context, R.color.darkGreyColor);
		this.darkGreyColorCopy = ContextCompat.getColor(context, R.color.darkGreyColor);
		this.ultraLightGreyColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
		int topBarColor = ContextCompat.getColor(context, R.color.topBarBkgColor);
		// Splits the top-bar color into channels and rebuilds it fully opaque. For example,
		// 0x80336699 gives 0x33, 0x66 and 0x99, and headerColor 0xFF336699. onScrollChanged fades
		// the header from these channels.
		this.headerRed = topBarColor >> 16 & 0xFF;
		this.headerGreen = topBarColor >> 8 & 0xFF;
		this.headerBlue = topBarColor >> 0 & 0xFF;
		this.headerColor = Color.argb(0xFF, headerRed, headerGreen, headerBlue);
		this.mainColor = ContextCompat.getColor(context, R.color.mainColor);
		this.mainColorPressed = ContextCompat.getColor(context, R.color.mainColor_pressed);

		this.loadingView = (DotProgressView) findViewById(R.id.loadingViewProgress);
		setLocale(AppPreferences.getLocale(context));
		settingsView = (TextView) findViewById(R.id.settingTv);
		settingsView.setOnClickListener(new GuideVoyageSecondClickListener(this));

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
		swipeRefresh.setProgressViewEndTarget(false, AppUtils.convertDpToPx(24, getResources().getDisplayMetrics()));
		swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
		swipeRefresh.setColorSchemeResources(R.color.mainColor);
		swipeRefresh.setOnRefreshListener(new GuideVoyageRefreshListener(this));
		swipeRefresh.setDistanceToTriggerSync(session.dp150Px);

		this.recyclerView = (StickyListHeadersRecyclerGridView) findViewById(R.id.recyclerViewList);
		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Pull-to-refresh is enabled only when the first row is fully visible, or kept
				// enabled while swipeRefresh.isRefreshing() is set.
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				// Pull-to-refresh is enabled only when the first row is fully visible; an active
				// refresh keeps it enabled.
				boolean enabled = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
				swipeRefresh.setEnabled(enabled || swipeRefresh.isRefreshing());
			}
		});
		StickyListHeadersRecyclerGridView.HeaderConfig headerConfig = new StickyListHeadersRecyclerGridView.HeaderConfig(findViewById(R.id.poinOfInterestVP));
		// Routes the list's scroll offset to onScrollChanged, which fades the header.
		headerConfig.listener = this;
		this.recyclerView.setHeaderConfig(headerConfig);
		this.recyclerView.setNestedScrollingEnabled(false);
		UtilsRecyclerView.setup(this.recyclerView, context, false, 33);

		this.uploadGuideButton = (TextView) findViewById(R.id.uploadGuideBtn);

		this.tripTitleView = (TextView) findViewById(R.id.myTripTitleTv);

		this.myTripLayout = findViewById(R.id.myTripLL);
		this.myTripLayout.setOnClickListener(new GuideVoyageThirdClickListener(this));
		this.myTripLayout.setEnabled(true);

		this.rememberShipLayout = findViewById(R.id.remenber_ship_location_ll);
		this.rememberShipLayout.setVisibility(View.GONE);

		this.rememberShipView = (TextView) findViewById(R.id.remenberShipBtn);
		this.rememberShipView.setOnClickListener(new GuideVoyageFourthClickListener(this));

		this.rememberShipSwitch = (SwitchButton) findViewById(R.id.remenberShipLocationSB);
		this.rememberShipSwitch.setOnClickListener(new GuideVoyageFifthClickListener(this));

		// Directions option
		this.directionToShipView = (TextView) findViewById(R.id.directionToShipBtn);
		this.directionToShipView.setOnClickListener(new GuideVoyageSixthClickListener(this));
		this.boomMenuButton = (BoomMenuButton) findViewById(R.id.bmb);
		this.boomMenuIconView = (TextView) findViewById(R.id.bmbIcon);
		// The menu stays hidden until onLoadFinished decides who may see it.
		if(boomMenuButton != null) {
			boomMenuButton.setVisibility(View.GONE);
			boomMenuButton.setOnBoomListener(this);
		}

		// First load uses LOAD_VOYAGE; broadcasts can switch to the other loader ids later.
		restartTripLoader();
	}

	final void requestDeviceLocation() {
		// Results 1140 and 1148 stop here with no further action. Result 1149 shows a dialog
		// pointing to the app's location settings.
		int locRule = requestLocationPermission(true, 52);
		if (locRule == 1140 || locRule == 1148) {
			return;
		}
		if (locRule == 1149) {
			Context context = getApplicationContext();
			AppNavigator.showProgressDialog(getSupportFragmentManager(), context.getString(R.string.Cancel), context.getString(R.string.Settings),
					context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
							context.getString(R.string.app_icone_name)), 1445, null);
			return;
		}
		if (showGpsDialogIfDisabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings)) {
			return;
		}
		// Posts the timeout message before the asynchronous request. handleLocation removes it
		// when a location arrives.
		postEmptyMessage(USE_GAPI_MESSAGE);
		LocationServices.getFusedLocationProviderClient(getApplicationContext()).getLastLocation()
				.addOnSuccessListener(this, new GuideVoyageLocationSuccessListener(this))
				.addOnFailureListener(new GuideVoyageLocationFailureListener(this));
	}

	/**
	 * These static handlers take the activity as a parameter, so the small listener classes built
	 * in initBilling and onLoadFinished can call back into it.
	 */
	static void handleFirstClick(GuideVoyageActivity activity) {
		AddItemDialog.showDialog(activity.getSupportFragmentManager());
	}

	static void handleSecondClick(GuideVoyageActivity activity) {
		SettingsDialogFragment.showDialog(activity.getSupportFragmentManager());
	}

	static void handleThirdClick(GuideVoyageActivity activity) {
		AppNavigator.openLoadVoyage(activity, false);
	}

	static void handleFourthClick(GuideVoyageActivity activity) {
		// Does nothing while the switch is off. With a saved ship point, the map opens there with
		// the time stored under "key.SAVE_TIME"; otherwise the device location is requested.
		if (activity.rememberShipSwitch.isChecked()) {
			ItineraryDay trip = activity.getCurrentTrip();
			if (trip != null && (trip.map != null)) {
				org.mapsforge.core.GeoPoint shipLocation = trip.map;
				MapFragment.show(activity.getSupportFragmentManager(), shipLocation.getLatitude(),
						shipLocation.getLongitude(), activity.session.getLong("key.SAVE_TIME", 0L));
			} else {
				activity.requestDeviceLocation();
			}
		}
	}

	static void handleFifthClick(GuideVoyageActivity activity) {
		ItineraryDay trip = activity.getCurrentTrip();
		// With a saved point, the toggle clears the stop, cancels the cruise alarm and reloads the
		// guide. updateRememberShipControls then unchecks the switch. Without a saved point, it
		// requests the device location.
		if (trip != null && (trip.map != null)) {
			VoyageQueries.clearShipStop(SharePostDao.getInstance(activity.getApplicationContext()));
			CruiseReceiver.cancelCruiseAlarm(activity.getApplicationContext());
			activity.restartLoaderById(LOAD_GUIDE);
			return;
		}
		activity.requestDeviceLocation();
	}

	static void handleSixthClick(GuideVoyageActivity activity) {
		ItineraryDay trip = activity.getCurrentTrip();
		// Directions are requested with the saved ship point, which may be null.
		if (trip != null) {
			GuideActions.fetchLastLocation(activity, trip.map);
		}
	}

	static void refreshData(GuideVoyageActivity activity) {
		// During a download the spinner is stopped without syncing; otherwise a network refresh
		// starts.
		if (!DownloadManadgerCTIntentService.isDownloading(activity.getApplicationContext())) {
			activity.refreshFromNetwork();
			return;
		}
		activity.setRefreshing(false);
	}

	static void handleLocation(GuideVoyageActivity activity, Location location) {
		// Removes the pending timeout message. A valid location opens the map there; an invalid
		// one shows a toast.
		activity.handler.removeMessages(USE_GAPI_MESSAGE);
		if (LocationUtils.isValid(location)) {
			MapFragment.show(activity.getSupportFragmentManager(), location.getLatitude(),
					location.getLongitude(), activity.session.getLong("key.SAVE_TIME", 0L));
			return;
		}
		GuideUtils.showShortToast(activity, activity.getString(R.string.We_are_unable_to_find_your_location));
	}

	static void handleLocationFailure(GuideVoyageActivity activity) {
		GuideUtils.showShortToast(activity, activity.getString(R.string.We_are_unable_to_find_your_location));
	}

	/**
	 * fullVoyage wins over fullDay. When both are false, the all-days loader is used.
	 */
	private void reloadFullVoyage(boolean fullVoyage, boolean fullDay) {
		hideLoading();
		if (fullVoyage) {
			restartLoaderById(LOAD_FULL_VOYAGE);
			return;
		}
		if (fullDay) {
			restartLoaderById(LOAD_FULL_DAY_VOYAGE);
			return;
		}
		restartLoaderById(LOAD_FULL_DAY_VOYAGE_ALL);
	}

	public final void reloadWithLoader(int loaderId){
		hideLoading();
		restartLoaderById(loaderId);
	}
	final void restartLoaderById(int loaderId) {
		getSupportLoaderManager().restartLoader(loaderId, null, this);
	}

	/**
	 * Stops the dot animation, re-enables the trip button and ends pull-to-refresh; each step is
	 * null-safe.
	 */
	public final void hideLoading() {
		DotProgressView dotProgressView = this.loadingView;
		if (dotProgressView != null) {
			dotProgressView.stopAnimation();
		}
		if (this.myTripLayout != null) {
			this.myTripLayout.setEnabled(true);
		}
		setRefreshing(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getSupportLoaderManager().destroyLoader(0);
		this.flag = true;

		if (this.recyclerView != null) {
			this.recyclerView.setAdapter(null);
			this.recyclerView = null;
		}
		if(this.adapter != null){
			this.adapter.release();
			this.adapter = null;
		}

		this.swipeRefresh = null;
		this.downloadFilter = null;
		this.loadFilter = null;
		this.downloadReceiver = null;

		this.uploadGuideButton = null;
		this.loadingView = null;
		this.tripTitleView = null;
		this.settingsView = null;
		this.myTripLayout = null;
		this.tripListCallbacks = null;
		this.headerLayout = null;
		this.guideActionListener = null;

		this.rememberShipSwitch = null;
		this.directionToShipView = null;
		this.rememberShipLayout = null;
		this.rememberShipView = null;

		this.tripSettingsLoaded = null;
		this.tripSettings = null;
		this.numberFormat = null;
		this.textColorNormal = null;
		this.textColorScrolled = null;
		this.boomMenuButton = null;
		this.boomMenuIconView = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		GuideVoyageAdapter adapter = this.adapter;
		// Re-enables the adapter's auto-scroll, clears flag and registers both receivers. It also
		// schedules the geofence that onActivityResult deferred.
		if(adapter != null && adapter.autoScroll != null){
			adapter.autoScroll.cancelled = false;
		}
		this.flag = false;

		Context appContext = getApplicationContext();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(appContext);
		manager.registerReceiver(mainReceiver, loadFilter);
		manager.registerReceiver(downloadReceiver, downloadFilter);
		if(notificationPending) {
			NotificationReceiver.scheduleNextGeofence(false, (getCurrentTrip() == null ? -1
							: getCurrentTrip().id), appContext, true);
			notificationPending = false;
		}
	}

	@Override
	public void onStart() {
		// Starts a background sync on every start unless a download is running or the launching
		// intent set "FORCE_LOAD_O".
		super.onStart();
		Context context = getApplicationContext();
		if(DownloadManadgerCTIntentService.isDownloading(context) != true){
			if(!getIntent().getBooleanExtra("FORCE_LOAD_O", false)){
				SyncScheduler.startForcedSync(context, false, false, false);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		GuideVoyageAdapter adapter = this.adapter;
		if(adapter != null && adapter.autoScroll != null){
			adapter.autoScroll.cancelled = true;
		}

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
		manager.unregisterReceiver(downloadReceiver);
		manager.unregisterReceiver(mainReceiver);

		if(!skipScrollSave && recyclerView != null) {
			session.writeInt("KY_KEY_SCROLL_STATE_TRAVEL", recyclerView.getFirstVisiblePosition());
		}
	}

	@Override
	public final void onItemPicked(int itemId, int code) {

	}

	@Override
	public final boolean shouldInterceptBack() {
		return false;
	}

	@Override
	public final void onItemSelected(String poiId) {
		if(!checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) return;

		int index = -1;
		switch(StringUtils.normalize(poiId)) {
		case "restaurant":
			index = 2;
			break;
		case "accommodation":
			index = 1;
			break;
		case "meeting":
			index = 3;
			break;
		case "activity":
			index = 4;
			break;
		case "Plane":
			index = 0;
			break;
		case "Train":
			index = 6;
			break;
		case "Car":
			index = 7;
			break;
		case "Private car":
			index = 9;
			break;
		case "Bus":
			index = 8;
			break;
		case "":
			index = 5;
			break;
		}
		switch(index){
		case 0:
			FlightDialog.show(getSupportFragmentManager());
			break;
		case 1:
			if (checkPlayServicesAvailable()) {
				AddTravelItemDialog.show(getSupportFragmentManager(), false, poiId, null);
			}
			break;
		case 2:
		case 3:
		case 4:
			AddTravelItemDialog.show(getSupportFragmentManager(), false, poiId, null);
			break;
		case 5:
			return;
		default:
			if(checkPlayServicesAvailable()){
				AlertDialogFragment.show(getSupportFragmentManager(), -1, poiId, null);
			}
			break;
		}
	}

	@Override
	public final void onFlightCreated() {
		// Each of these dialog callbacks shows a confirmation toast, then reloads trips with
		// cleared caches.
		GuideUtils.showShortToast(this, getString(R.string.The_flight_has_been_created));
		reloadTrips();
	}

	@Override
	public final void onFlightUpdated() {
		GuideUtils.showShortToast(this, getString(R.string.The_flight_has_been_updated));
		reloadTrips();
	}

	@Override
	public final void onAccommodationCreated() {
		GuideUtils.showShortToast(this, getString(R.string.The_accommodation_has_been_created));
		reloadTrips();
	}

	@Override
	public final void onAccommodationUpdated(int id) {
		GuideUtils.showShortToast(this, getString(R.string.The_accommodation_has_been_updated));
		reloadTrips();
	}

	@Override
	public final void onEntrySaved(String poiId, long timestamp, boolean shouldOpen) {
		TravelActions.saveVoyageKey(this, poiId);
	}

	@Override
	public final void onSaved() {
		reloadTrips();
	}

	@Override
	public final void onDismissed() {
		GuideUtils.showShortToast(this, getString(R.string.Done));
		reloadTrips();
	}

	@Override
	public final void onInvitationClosed() {
		reloadTrips();
	}

	@Override
	public final void onDeleted() {
		GuideUtils.showShortToast(this, getString(R.string.Done));
		reloadTrips();
	}

	@Override
	public final void onItemRemoved() {
		GuideUtils.showShortToast(this, getString(R.string.Done));
		reloadTrips();
	}

	@Override
	public final void onItemAdded() {
		GuideUtils.showShortToast(this, getString(R.string.The_activity_has_been_created));
		reloadTrips();
	}

	@Override
	public final void onItemSaved(String poiCode) {
		GuideUtils.showShortToast(this, getString(R.string.The_activity_has_been_deleted));
		reloadTrips();
	}

	@Override
	public final void onItemUpdated(String poisCode) {
		GuideUtils.showShortToast(this, getString(R.string.The_activity_has_been_updated));
		reloadTrips();
	}

	/**
	 * True while TravelActions loads a voyage item for this screen.
	 */
	boolean isLoading;

	/**
	 * Written by queryTrip on the loader thread and read when onLoadFinished first builds the
	 * adapter; cleared in onDestroy.
	 */
	private CurrencyRate tripSettings;
	private NumberFormat numberFormat;
	private CurrencyRate tripSettingsLoaded;

	@Override
	public final void onSettingsChanged() {
		if (tripTitleView != null) {
			tripTitleView.setText(R.string.My_Trips);
		}
		if (rememberShipView != null) {
			rememberShipView.setText(R.string.Remember_Ship_Location);
		}
		if (directionToShipView != null) {
			directionToShipView.setText(R.string.Directions_to_ship);
		}
		GuideVoyageAdapter adapter = this.adapter;
		if(adapter != null){
			Context baseContext = getBaseContext();
			adapter.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, AppPreferences.getLocale(baseContext));
			adapter.localDateFormat = AppUtils.getDayMonthFormat(baseContext);
			adapter.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AppPreferences.getLocale(baseContext));
		}
		refreshFromNetwork();
		reloadTrips();
	}

	@Override
	public final void onDestinationPicked(final int id, final String center, final boolean isPoi, final int downloadType, final int typeIfPoi, final int count, final int dayNo, final String refId) {
		// The two container ids bypass the tour-leader check. With no trip loaded, the call
		// passes false for the tour-leader flag.
		if (R.id.trip_container_o_trips_2 == id || R.id.myTripRL == id || !handleCurrentTripActions()) {
			ItineraryDay trip = getCurrentTrip();
			TravelActions.openTripOrGuide(this, id, center, isPoi, downloadType, typeIfPoi, count, dayNo, refId, trip != null && UserProfile.isTourLeader(trip.role));
		}
	}

	/**
	 * Returns true when the current trip's user is a tour leader. In that case the travelers-only
	 * message has already been shown, and the caller should stop.
	 */
	private boolean handleCurrentTripActions() {
		ItineraryDay trip = getCurrentTrip();
		if(trip != null && UserProfile.isTourLeader(trip.role)){
			TravelActions.showTravelersOnlyMessage(this);
			return true;
		}
		return false;
	}

	@Override
	public final void onRefreshRequested() {
		// Reloads the guide loader only; no network sync is started.
		restartLoaderById(LOAD_GUIDE);
	}

	public static final class ParallaxPageTransformer implements ViewPager.PageTransformer {
		@Override
		public final void transformPage(View pageView, float effectiveX) {
			// Pages at or beyond one width away are hidden. The centered page is fully visible.
			// Between those, a page moves against the swipe and fades. For example, offset 0.25 on
			// a 400 px page gives translationX -100 and alpha 0.75.
			if (effectiveX <= -1 || effectiveX >= 1) {
				pageView.setTranslationX(pageView.getWidth() * effectiveX);
				pageView.setAlpha(0);
			} else if (effectiveX == 0) {
				pageView.setTranslationX(pageView.getWidth() * effectiveX);
				pageView.setAlpha(1);
			} else {
				pageView.setTranslationX(pageView.getWidth() * -effectiveX);
				pageView.setAlpha(1 - Math.abs(effectiveX));
			}
		}
	}

	@Override
	public final void onScrollChanged(int currentY) {
		if(headerLayout == null){
			return;
		}
		// Moves the header by the list's scroll offset, so it stays in place as the content
		// scrolls.
		headerLayout.setTranslationY(recyclerView.getScrollY());
		// The fade completes after four header heights. For example, a 50 px header gives 200 px,
		// and scrollY 100 gives alpha 127; beyond 200 the header is fully opaque.
		final int normalWaitTime = headerLayout.getHeight() * 4;

		// fade the header background in while scrolling down
		if(currentY > normalWaitTime){
			headerLayout.setBackgroundColor(headerColor);
		} else {
			int alpha = (int) ((float) Math.min(Math.max(currentY, 0), normalWaitTime) / normalWaitTime * 255.0F);
			headerLayout.setBackgroundColor(Color.argb(alpha, headerRed, headerGreen, headerBlue));
		}


		GuideVoyageAdapter adapter = this.adapter;
		// Voyages with active images are tinted through onTintChanged instead, so the scroll-based
		// text colors are skipped.
		if (adapter != null && (adapter.voyage != null) && adapter.voyage.hasActiveImages()) {
			return;
		}

		// maxAdTime is half the fade distance, 100 with a 50 px header. The title fade clamps the
		// scroll to the range 60 to 100. For example, scrollY 80 gives colorTV 102 and a title
		// alpha of 255 - 204 = 51.
		int colorTV = Math.max(0, Math.min(0xFF, (int) ((float) Math.min(currentY, normalWaitTime) / normalWaitTime * 255.0F)));
		final int maxAdTime = normalWaitTime / 2;
		float colorTripTitle = Math.min(Math.max(currentY, 60), maxAdTime);
		float maxAdTimeFloat = maxAdTime;
		int colorTripLLTitle = Math.max(0, Math.min(0xFF, 0xFF - (int) (colorTripTitle / maxAdTimeFloat * 255.0F)));

		ColorStateList colst;
		// In the first half of the fade, the default text color is dark grey with alpha at least
		// 35. In the second half, it becomes white with alpha at least 30.
		if (colorTV < 127) {
			int[] mat = new int[]{darkGreyColor, ultraLightGreyColor, Color.argb(Math.max(35, colorTripLLTitle), darkGreyColor >> 16 & 0xFF, darkGreyColor >> 8 & 0xFF, darkGreyColor >> 0 & 0xFF)};
			colst = new ColorStateList(stateColorStates, mat);
		} else {
			// Uses the remaining distance, normalWaitTime minus scrollY. For example, scrollY 150
			// with a 200 px fade leaves 50, clamped to 60, which gives 153 and a white alpha of
			// 255 - 153 = 102.
			int tintColorDist = 0xFF - Math.max(0, Math.min(0xFF, (int) (Math.min(Math.max(normalWaitTime - currentY, 60), maxAdTime) / maxAdTimeFloat * 255.0F)));
			int[] colors = new int[]{darkGreyColor, ultraLightGreyColor, Color.argb(Math.max(30, tintColorDist), 0xFF, 0xFF, 0xFF)};
			colst = new ColorStateList(stateColorStates, colors);
		}
		if (tripTitleView != null) {
			tripTitleView.setTextColor(colst);
		}
		uploadGuideButton.setTextColor(colst);
		settingsView.setTextColor(colst);
	}

	@Override
	public final void onLocationResult(int reason, int result, Location location) {
		// Acts only for results tagged with the menu item layout id, while the screen is active
		// and checkArrival returns false. It then downloads data around the reported coordinates.
		if(result == R.layout.voyage_menu_item_layout && !isFinishing() && !checkArrival(location)) {
			NavigationActions.startLocationDownload(this, SharePostDao.getInstance(getApplicationContext()), location.getLatitude(), location.getLongitude());
		}
	}
}
