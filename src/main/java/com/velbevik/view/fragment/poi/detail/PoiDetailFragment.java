/*
 * Abstract base fragment for a point-of-interest detail screen that drives a compass, a distance
 * label, the photo area and the screen's buttons. Other code posts numbered messages to onMessage
 * to show or hide the photo area, switch between picture and no-picture colours, or turn the
 * compass with a new device heading. onCreate must resolve the colour fields before any of those
 * messages arrive. onClick sends each button to a dialog, a link, a navigation call or a
 * background task whose result is applied on the UI thread only if the fragment is still alive.
 * onDestroy clears the view references, and isDestroyed treats a null compassView as destroyed, so
 * later messages and task results skip the cleared views.
 */
package com.velbevik.view.fragment.poi.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.GuideActions.BookingInfoTask;
import com.velbevik.cursor.CheckRunner;
import com.velbevik.database.SharePostDao;
import com.velbevik.geo.GeoUtils;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.mode.MapMode;
import com.velbevik.mode.SearchMode;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.osm.views.overlay.CompassView;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BookingDateActivity;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.RoundedBkgLinearLayout;
import com.velbevik.view.fragment.dialog2.ReportPoiErrorDialog;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.trip.userreview.RateReviewDialogFragment;
import com.velbevik.view.fragment.poi.rating.RatingVotesDialog;
import com.velbevik.view.web.WebViewDialog;

abstract public class PoiDetailFragment extends BasePoiFragment {

	protected RoundedBkgLinearLayout containerLayout;
 	protected TextView secondaryText, tertiaryText, nameText;
	protected CompassView compassView;
	/**
	 * Must be true for the distance label to show and for the locate-on-map and route buttons to
	 * do anything.
	 */
	protected boolean hasLocation;

	/**
	 * Resolved once in onCreate; onMessage reads them to switch between the with-picture and
	 * no-picture styles.
	 */
	protected int activeTextColor;
	protected int darkGreyColor;
	protected int lightGreyColor;
	protected int compassCircleColor;
	protected int compassCircleNoPictureColor;

    @Override
    public void onMessage(Message m) {
		// Nearly every view access is null-checked because onDestroy clears the fields while
		// messages may still arrive; any exception is logged rather than thrown.
		try {
			if (isActivityGone()) {
				return;
			}

			// Codes: 0 shows and 1 hides the photo container, 2 applies the grey no-picture style,
			// 3 restores the white picture style, 4 turns the compass, and 5 applies the picture
			// style with a state-dependent text colour.
			if (m != null) {
				switch (m.what) {
					case 0:
						if (photoContainer != null) {
							photoContainer.setVisibility(View.VISIBLE);
						}
						break;
					case 1:
						if (photoContainer != null) {
							photoContainer.setVisibility(View.GONE);
						}
						break;
					case 2:
						if (photoView != null) {
							photoView.setVisibility(View.INVISIBLE);
						}

						if (containerLayout != null) {
							containerLayout.setBackgroundColor(compassCircleNoPictureColor);
						}

						if (compassView != null) {
							compassView.setTextColor(darkGreyColor);
						}

						if (nameText != null) {
							nameText.setTextColor(darkGreyColor);
						}

						if (photoContainer != null) {
							photoContainer.setBackgroundResource(R.drawable._bkg_button_suggested);
						}

						if (secondaryText != null) {
							secondaryText.setTextColor(lightGreyColor);
						}

						if (tertiaryText != null) {
							tertiaryText.setTextColor(lightGreyColor);
						}

						break;
					case 3:
						if (photoView != null) {
							photoView.setVisibility(View.VISIBLE);
						}

						if (containerLayout != null) {
							containerLayout.setBackgroundColor(compassCircleColor);
						}

						if (compassView != null) {
							compassView.setTextColor(activeTextColor);
						}

						if (nameText != null) {
							nameText.setTextColor(activeTextColor);
						}
						break;
					case 4:
						if (poi != null) {
							// m.obj must be a Float holding the device heading; any other type
							// throws a ClassCastException, which the catch below logs.
							updateCompass(poi.getLatitude(), poi.getLongitude(), (Float)m.obj);
						}
						break;
					case 5:
						if (photoView != null) {
							photoView.setVisibility(View.VISIBLE);
						}

						if (photoContainer != null) {
							photoContainer.setBackgroundResource(0);
						}

						if (containerLayout != null) {
							containerLayout.setBackgroundColor(compassCircleColor);
						}

						// A colour state list, unlike a single colour, lets the secondary and
						// tertiary text change colour with the view's state.
						ColorStateList colorStateList = ContextCompat.getColorStateList(getContext(), R.drawable._txt_icon_white_color);

						if (secondaryText != null) {
							secondaryText.setTextColor(colorStateList);
						}

						if (tertiaryText != null) {
							tertiaryText.setTextColor(colorStateList);
						}

						compassView.setTextColor(activeTextColor);
						nameText.setTextColor(activeTextColor);
						break;
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	protected final void updateCompass(double lat, double lon, float offset) {
 		try {
			if (isActivityGone()) {
				return;
			}
			
			// isDestroyed also turns true once onDestroy has nulled compassView, so this second
			// check covers that case too.
			if (containerLayout != null && compassView != null && !isDestroyed()) {
				float orientation = getCompassOrientation(lat, lon, offset);
				// The whole compass container is shown only when the coordinates are valid and the
				// distance text is neither empty nor the literal "..."; otherwise it is GONE, even
				// though the compass itself is made visible.
				containerLayout.setVisibility((GeoUtils.isValidCoordinate(lat, lon) && !StringUtils.isEmpty(poi.distanceText) && !poi.distanceText.equalsIgnoreCase("...")) ? View.VISIBLE : View.GONE);
				compassView.setVisibility(View.VISIBLE);
				compassView.setNorthOrientation(orientation);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}
	
	/**
	 * Direction of the POI seen from the user's last location, in degrees from north, less the
	 * heading of the device; the heading alone while no location is known.
	 */
	private float getCompassOrientation(double lat, double lon, float offset) {
		// Example: the POI lies due east (bearing 90) and the device faces 30 degrees, so the
		// needle is set to 60. With no known location it is set to -30. The value is not
		// normalized, so -170 - 30 gives -200.
		Location here = LocationProvider.getInstance().getLastLocation();
		if (here == null) {
			return -offset;
		}
		Location there = new Location("");
		there.setLatitude(lat);
		there.setLongitude(lon);
		return here.bearingTo(there) - offset;
	}

	@Override
	public void onDestroy() {
		// Clearing these fields is what makes isDestroyed true and makes the null checks in
		// onMessage and updateCompass skip the views afterwards.
		super.onDestroy();
		
		tertiaryText = null;
		photoContainer = null;
		secondaryText = null;
		compassView = null;
		nameText = null;
		containerLayout = null;
	}

	@Override
	protected final void refreshDistance() {
		// nameText doubles as the distance label.
		if (nameText == null || isActivityGone()) {
			return;
		}

    	if (poi.distanceText != null && hasLocation) {
    		nameText.setVisibility(View.VISIBLE);
			nameText.setText(poi.distanceText);
    	} else {
			// INVISIBLE rather than GONE keeps the label's space in the layout.
			nameText.setVisibility(View.INVISIBLE);
    	}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		// The colours are looked up here, once the fragment has a context, because onMessage reads
		// them.
		activeTextColor = Color.WHITE;
		darkGreyColor = ContextCompat.getColor(context, R.color.darkGreyColor);
		lightGreyColor = ContextCompat.getColor(context, R.color.lightGreyColor);
		compassCircleColor = ContextCompat.getColor(context, R.color.compass_circle_color);
		compassCircleNoPictureColor = ContextCompat.getColor(context, R.color.compass_circle_color_no_picture);
	}

	@Override
	public void onPhotoResult(Integer what, Integer resultCode, String pictureName) {
		if (isActivityGone()) {
			return;
		}

		// Results with what equal to 248 are ignored. A resultCode of -110 keeps the empty photo
		// area visible; any other code loads the picture and records its name on poi, where the
		// picture check in onClick later reads it.
		if (what.intValue() != 248) {
			if (resultCode.intValue() == -110) {
				photoContainer.setVisibility(View.VISIBLE);
				photoView.setVisibility(View.INVISIBLE);
			} else {
				photoContainer.setVisibility(View.GONE);
				if (AppUtils.isTabletScreen(getContext().getResources())) {
					PictureLoader.load(pictureName, photoView, false);
				} else {
					PictureLoader.load(pictureName, photoView, false);
				}
				poi.picture = pictureName;
			}

			((BaseMtripActivity)getActivity()).postArg(143);
		}
	}

	/**
	 * newView builds a holder and stores it as the row's tag, and bindView reads it back so
	 * recycled rows skip the view lookups.
	 */
	protected final class TravelRowAdapter extends ResourceCursorAdapter {
		public TravelRowAdapter(Cursor c, Context context) {
			super(context, R.layout.trip_activity_fragment_travel_row, c);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.trip_activity_fragment_travel_row, parent, false);
			PoiDetailFragment3.PoiItemHolder holder = new PoiDetailFragment3.PoiItemHolder(view);
			view.setOnClickListener(new TravelRowClickListener(this, holder));
			view.setTag(holder);
			return view;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			PoiDetailFragment3.PoiItemHolder holder = (PoiDetailFragment3.PoiItemHolder)view.getTag();
			// Column 0 is read by position; the other columns are found by name, and
			// getColumnIndex returns -1 when a name is missing, which makes the read fail.
			holder.visibleCount = cursor.getInt(0);
			holder.sortOrder = cursor.getPosition();
			holder.titleView.setText(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
			holder.thumbnailView.symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
			String picture = cursor.getString(cursor.getColumnIndex("ZA_ZPICTURE"));
			// A row without a picture has its bitmap cleared, so a recycled row does not keep the
			// previous row's image.
			if (!StringUtils.isEmpty(picture)) {
				PictureLoader.load(holder.thumbnailView, picture, cursor.getInt(cursor.getColumnIndex("ZA_ZIDMTRIP")));
			} else {
				holder.thumbnailView.setImageBitmap(null);
			}
		}
	}

	@Override
	public boolean isDestroyed() {
		// A null compassView counts as destroyed, which ties this flag to the clearing in
		// onDestroy.
		return compassView == null || super.isDestroyed();
	}

	@Override
	public void onClick(View v) {
    	if (v == null) {
			return;
		}

		try {
			// Cases that end with return and cases that end with break behave the same, since
			// nothing follows the switch.
			switch (v.getId()) {
				case R.id.chevronTV:
				case R.id.descriptionInc:

					// Newlines become <br/> because the dialog renders the text as HTML; a null
					// description shows as an empty string.
					String description = poi.description != null ? poi.description.replaceAll("\n", "<br/>") : "";
					WebViewDialog.showDialog(getChildFragmentManager(), poi.poiId, "", false, description, poi.description2, false, -1, false, false, false);
					return;
				case R.id.bookNowBarBtn:
				case R.id.bookNowBarBtn2:
					// The URL is built off the UI thread because it reads the selected currency
					// from the database; onPostExecute runs on the UI thread and checks again that
					// the fragment and poi still exist.
					new AsyncTask() {
						@Override
						protected final Object doInBackground(Object[] parms) {
							return buildBookingUrl();
						}

						@Override
						protected final void onPostExecute(Object result) {
							String url = (String)result;
							super.onPostExecute(url);

							if (!isActivityGone() && poi != null && !StringUtils.isEmpty(url)) {
								AnalyticsTracker.trackEvent("Booking", "book", poi.name, true, false, getContext());
								PoiDetailFragment activity = PoiDetailFragment.this;
								FragmentActivity detailFragment = activity.getActivity();
								activity = PoiDetailFragment.this;
								String description2 = activity.poi.description2;

								Intent intent = new Intent(detailFragment, BookingDateActivity.class);
								intent.putExtra("LINK_KEY", url);
								intent.putExtra("facebook-session", description2);
								// The result code 41 is what the activity receives when the
								// booking screen returns.
								AppNavigator.startIntentForResult(detailFragment, false, 41, intent);
							}
						}

						private String buildBookingUrl() {
							String result = null;

							try {
								CurrencyRate currency = CurrencyRate.loadSelected(SharePostDao.getInstance(getContext()));
								String homepage = poi.homepage != null ? poi.homepage.replaceFirst("www", "m") : "m.booking.com";
								Object[] arrayOfObject = new Object[5];
								arrayOfObject[0] = homepage;
								String affiliateId = "YOUR_BOOKING_AFFILIATE_ID";
								arrayOfObject[1] = affiliateId;
								arrayOfObject[2] = poi.bookingId;
								arrayOfObject[3] = AppPreferences.normalizeLanguage(AppPreferences.getLocale(getContext()).getLanguage());
								arrayOfObject[4] = currency != null && currency.name != null ? currency.name : "";
								// %d requires an integral bookingId; any other type makes format
								// throw, and the catch leaves result null. With no currency
								// selected, the currency parameter is empty.
								String url = String.format("%s?aid=%s&hotel_id=%d&stage=0&hostname=www.booking.com&test=0&lang=%s&selected_currency=%s", arrayOfObject);

								// A null result makes onPostExecute skip the booking screen, so an
								// invalid URL does nothing visible.
								if (AppUtils.isValidUri(url)) {
									result = url;
								} else {
									result = null;
								}
							} catch (Exception e) {
								AppUtils.logError(e, false);
							}

							return result;
						}

					}.execute();

					return;
				case R.id.bookInfoBtn:
					int mtripId = poi.mtripId;
					String name = poi.name;
					String link = poi.bookingUrl;

					// A stored booking link is opened directly; without one, BookingInfoTask is
					// started with the POI's mtripId and name.
					if (!StringUtils.isEmpty(link)) {
						AppUtils.openLink(link, (BaseMtripActivity)getActivity());
					} else {
						new BookingInfoTask(mtripId, this, name).execute();
					}

					break;
				case R.id.visitCallTitleTV:
				case R.id.contactInfo:
					AppUtils.dialPhone(v.getContext(), poi.getDescription());
					break;
				case R.id.rateItPoiDetailBtn:
					RateReviewDialogFragment.showReviewDialog(getChildFragmentManager(), poi.poiId);
					return;
				case R.id.locateOnMapBtn:
					if (!hasLocation) {
						return;
					}

					// On tablets the map view opens directly with no boundary check; on phones the
					// POI is first checked against the map bounds in the background.
					if (AppUtils.isTabletScreen(getContext().getResources())) {
						AppNavigator.openMapView(getActivity(), true, null);
					} else {
						new AsyncTask() {
							@Override
							protected final Object doInBackground(Object[] parms) {
								return isInsideMap();
							}

							@Override
							protected final void onPostExecute(Object result) {
								Boolean isIn = (Boolean)result;
								super.onPostExecute(isIn);

								if (!isActivityGone() && isIn != null) {

									try {
										// Inside the bounds, the POI coordinates are written to
										// preferences before the map fragment opens in LOCATE_POI
										// mode.
										if (isIn) {
											FragmentActivity activity = getActivity();
											Poi poi = PoiDetailFragment.this.poi;
											Context applicationContext = activity.getApplicationContext();
											AppPreferences.setLatitude(poi.getLatitude(), 1, applicationContext);
											AppPreferences.setLongitude(poi.getLongitude(), 1, applicationContext);
											AppNavigator.showMapFragment(activity, poi.poiId, -1, MapMode.LOCATE_POI, false, -1);
										} else {
											// Outside the bounds, a dialog offers another maps
											// application; it uses the child fragment manager when
											// nested in a PoiPagerFragment, otherwise the
											// activity's.
											if (getParentFragment() instanceof PoiPagerFragment) {
												FragmentManager fragmentManager = getChildFragmentManager();
												String title = getString(R.string.This_location_is_outside_the_map_boundaries);
												String text = getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__);
												AppNavigator.showLocalizedDialog(fragmentManager, title, text, R.string.Do_you_want_to_show_this_location_in_the_Maps_application__, getContext());
											} else {
												FragmentActivity activity = getActivity();
												String dialogTitle = getString(R.string.This_location_is_outside_the_map_boundaries);
												String dialogMessage = getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__);
												FragmentManager fragmentManager = activity.getSupportFragmentManager();

												AppNavigator.showLocalizedDialog(fragmentManager, dialogTitle, dialogMessage,
														R.string.Do_you_want_to_show_this_location_in_the_Maps_application__, activity.getApplicationContext());
											}
										}
									} catch (Exception e) {
										AppUtils.logError(e, false);
									}
								}
							}

							private Boolean isInsideMap() {
								// Any failure while loading the config or the bounds leaves false,
								// so the POI is treated as outside the map.
								boolean result = false;

								try {
									AppConfig.load(getContext());
									// the "ghost_city" guide accepts any location
									if ("ghost_city".equalsIgnoreCase(AppConfig.guideId)) {
										result = true;
									} else {
										BoundingBox bounds = BoundingBox.load(SharePostDao.getInstance(getContext()));
										result = bounds.contains(poi);
									}
								} catch (Exception e) {
									AppUtils.logError(e, false);
								}

								return result;
							}

						}.execute();
					}

					break;
				case R.id.reportErrorBtn:
					ReportPoiErrorDialog.show(getChildFragmentManager());
					break;
				case R.id.pictureAttractionDescription:
				case R.id.suggestedBtn:
					CheckRunner.runCheck(this, poi.picture, poi.poiId, SharePostDao.getInstance(getContext()));
					break;
				case R.id.nearByInc:
					PoiDialogFragment.showPoiAtLocation(getChildFragmentManager(), 141000, poi.poiId, poi.subjectId, 0, poi.getLatitude(), poi.getLongitude());
					break;
				case R.id.editPoiBtn:
					AppNavigator.showPoiFragment(poi.poiId, poi.categoryId, poi.subjectId, R.string.Public_Place, getChildFragmentManager(), false);
					break;
				case R.id.routeBtn:
					if (!hasLocation) {
						return;
					}

					// A true result means the upgrade dialog was shown instead, so route search
					// does not start.
					if (((BaseMtripActivity)getActivity()).showUpgradeDialog()) {
						return;
					}

					new AsyncTask() {
						@Override
						protected final Object doInBackground(Object[] parms) {
							return hasCurrentTrip();
						}

						@Override
						protected final void onPostExecute(Object result) {
							Boolean tripStarted = (Boolean)result;
							super.onPostExecute(tripStarted);

							if (poi != null && !isActivityGone()) {
								AppNavigator.openPoiSearch(poi.poiId, -1, poi.subjectId, getActivity(), tripStarted, false, SearchMode.POI_DETAIL, getChildFragmentManager());
							}
						}

						private Boolean hasCurrentTrip() {
							try {
								// A current trip counts as started when the stored POI id is
								// positive; a database error counts as no trip.
								return Trip.findCurrentPoiId(SharePostDao.getInstance(getContext())) > 0;
							} catch (Exception e) {
								AppUtils.logError(e, false);
							}

							return false;
						}

					}.execute();

					break;
				case R.id.numberOfVotesTV:
					RatingVotesDialog.show(getChildFragmentManager(), poi.poiId);
					break;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}
}
