/*
 * Shows one POI's details in a scrolling layout with a parallax photo, contact, booking, nearby,
 * description, tag and linked-POI sections. initViews binds the views and listeners first. loadPoi
 * then runs an AsyncLoader whose background step looks up the POI and publishes arrays whose first
 * element is an integer code and whose second is its payload. onProgressUpdate switches on that
 * code to update one section at a time on the UI thread. onPostExecute shows the route and map
 * buttons from hasLocation, and onDestroy releases the helpers and drops every view reference.
 */
package com.velbevik.view.fragment.poi.detail;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.relation.ModelRelationWriter;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TagQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.PoiButtonIconTextViewToggle;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.list.LinearListView;
import com.velbevik.view.download.SectionCallback;
import com.velbevik.view.fragment.dialog2.PoiDetailUtils;
import com.velbevik.view.fragment.poi.section.PoiInfoViews;
import com.velbevik.view.fragment.poi.section.PoiSectionView;
import com.velbevik.view.task.AsyncLoader;
import com.velbevik.util.UrlUtils;

import java.util.Locale;

/**
 * 
 * PoiDetailFragment3 poi fragment dialog layout
 */
public final class PoiDetailFragment3 extends PoiDetailFragment {

	/**
	 * Built in initViews from the root view; case 1110 toggles its phone, website and email views,
	 * and onDestroy releases it.
	 */
	private PoiInfoViews headerHolder;
	/**
	 * Created on demand by case 113 as a PoiSectionView; onDestroy finishes it before dropping it.
	 */
	private SectionCallback overlayController;

	private View contactInfoIncView;
	private PoiButtonIconTextViewToggle locateOnMapButton, routeButton;

	private TextView titleView;
	private TextView categoryView;

	private View nearByIncView;
	private View nearByIncSeparatorView;
	private TextView descriptionView;
	private View descriptionIncView;

	private LinearListView linkedPoiList;

	private TextView contactInfoView;
	private View bookingInfoView;
	private TextView bookInfoButton;

	private TextView visitCallTitleView;
	private TextView visitEmailTitleView;
	private TextView visitWebsiteTitleView;

	/**
	 * Filled by case 1122 with the POI's tag text and emptied in onDestroy.
	 */
	public FlexboxLayout tagFlexLayout;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check covers a destroy that happens before initViews ran.
		if (headerHolder != null) {
			headerHolder.release();
			headerHolder = null;
		}
		contactInfoIncView = null;
		locateOnMapButton = null;
		routeButton = null;
		titleView = null;
		categoryView = null;
		nearByIncView = null;
		nearByIncSeparatorView = null;
		descriptionView = null;
		descriptionIncView = null;
		linkedPoiList = null;
		contactInfoView = null;
		bookingInfoView = null;
		bookInfoButton = null;
		// Child tag views are removed before the reference is dropped.
		if (tagFlexLayout != null) {
			tagFlexLayout.removeAllViews();
			tagFlexLayout = null;
		}
		if (overlayController != null) {
			overlayController.onFinished();
			overlayController = null;
		}
		visitCallTitleView = null;
		visitEmailTitleView = null;
		visitWebsiteTitleView = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// With no arguments position is 1 and modePoiDialog is 1000; if arguments exist but lack a
		// key, Bundle.getInt yields 0 instead.
		position = args != null ? args.getInt("period") : 1;
		// modePoiDialog 141000 hides the nearby section in initViews and stops loadPoi from
		// publishing code 114.
		modePoiDialog = args != null ? args.getInt("mode_poi_dialog") : 1000;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.guide_html_poi_activity_type;
	}

	@Override
	public boolean isDestroyed() {
		// Also counts as destroyed before initViews binds compassView and after it is nulled
		// elsewhere.
		return compassView == null || super.isDestroyed();
	}

	@Override
	public void onPhotoResult(Integer position, Integer color, String picture) {
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		// A tap on the header photo checks on a background thread whether the POI picture is
		// stored, then opens the picture screen.
		if (view.getId() == R.id.pictureAttractionDescription) {
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					return queryInBackground();
				}

				private Boolean queryInBackground() {
					try {
						// Any failure is logged and treated as not stored.
						return DatabaseMaintenance.isPictureStored(poi.picture,
								SharePostDao.getInstance(getContext()));
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
					return false;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Message 145 is shown before the query, and the same id is passed to
					// showErrorMessage once it ends, whatever the result.
					showWarning(145);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Nothing runs once the activity is gone, so no navigation starts from a
					// detached fragment.
					if (isActivityGone()) {
						return;
					}
					if (result) {
						AppNavigator.openPictures(PoiDetailFragment3.this, poi.poiId);
					}
					showErrorMessage(145);
				}
			}.execute();
		} else {
			// pass to lower handler with super
			super.onClick(view);
		}
	}

	/**
	 * 
	 * Binds the detail views and their click listeners.
	 * 
	 * @param view
	 *            view for all components
	 */
	@Override
	protected void initViews(View view) {
		((ScrollViewParallaxAnim) view
				.findViewById(R.id.scrollParaAnim))
				.setParallaxView(R.id.pictureAttractionDescription);
		loadingView = view.findViewById(R.id.pictoImag);
		loadingView.setBackgroundColor(ContextCompat.getColor(view.getContext(),
				R.color.darkGreyColor_shadow));

		photoView = view
				.findViewById(R.id.pictureAttractionDescription);
		photoView.setImageCallBack(loadListener);
		photoView.setVisibility(View.VISIBLE);
		// The photo takes a third of the screen height, so 1920 px gives 640 px.
		photoView.getLayoutParams().height = (appData.screenHeight / 3);
		photoView.setOnClickListener(this);

		compassView = view.findViewById(R.id.compassCV);
		compassView.setVisibility(View.VISIBLE);

		containerLayout = view.findViewById(R.id.compassRBLL);
		// The compass container starts hidden.
		containerLayout.setVisibility(View.GONE);

		nameText = view.findViewById(R.id.distanceTextView);

		bookingInfoView = view.findViewById(R.id.bookingInfo);
		// Booking stays hidden until code 1114 arrives with true.
		bookingInfoView.setVisibility(View.GONE);
		bookInfoButton = bookingInfoView.findViewById(R.id.bookInfoBtn);
		bookInfoButton.setOnClickListener(this);

		titleView = view.findViewById(R.id.titlePoiTV);
		categoryView = view.findViewById(R.id.categoryTV);

		nearByIncView = view.findViewById(R.id.nearByInc);
		nearByIncSeparatorView = view.findViewById(R.id.separator_nearByInc);

		locateOnMapButton = view
				.findViewById(R.id.locateOnMapBtn);
		locateOnMapButton.setup(
						getString(R.string.Map).toUpperCase(
								Locale.getDefault()), " M ", " M ");
		// The button starts unchecked; onPostExecute later sets its visibility and enabled state
		// from hasLocation.
		locateOnMapButton.setChecked(false);
		locateOnMapButton.setOnClickListener(this);

		routeButton = view.findViewById(R.id.routeBtn);
		routeButton.setup(getString(
				R.string.Directions).toUpperCase(Locale.getDefault()), " e ",
				" e ");
		routeButton.setChecked(false);
		routeButton.setOnClickListener(this);

		locateOnMapButton.setOnClickListener(this);
		routeButton.setOnClickListener(this);

		contactInfoView = view.findViewById(R.id.contactInfo);
		contactInfoIncView = view.findViewById(R.id.contactInfoInc);

		// PoiInfoViews binds its views from the same root view and receives this fragment.
		headerHolder = new PoiInfoViews(view, this);

		descriptionView = view.findViewById(R.id.descriptionTV);
		// Unlimited lines keep long descriptions from being cut off.
		descriptionView.setMaxLines(Integer.MAX_VALUE);

		
		descriptionIncView = view.findViewById(R.id.descriptionInc);
		descriptionIncView.setOnClickListener(this);
		
		// In mode 141000 the nearby row and its separator are hidden and get no click listener,
		// and code 114 is never sent, so they stay hidden.
		if (modePoiDialog == 141000) {
			nearByIncView.setVisibility(View.GONE);
			nearByIncSeparatorView.setVisibility(View.GONE);
		} else {
			nearByIncView.setOnClickListener(this);
		}
		

		linkedPoiList = view.findViewById(R.id.linkedPoiLV);
		// The linked list stays hidden until code 1212 brings a cursor with rows.
		linkedPoiList.setVisibility(View.GONE);

		tagFlexLayout = view.findViewById(R.id.tagFL);

		visitCallTitleView = view.findViewById(R.id.visitCallTitleTV);
		visitEmailTitleView = view.findViewById(R.id.visitEmailTitleTV);
		visitWebsiteTitleView = view.findViewById(R.id.visitWebsiteTitleTV);

	}

	/**
	 * 
	 * Loads the POI in the background and publishes its sections to the UI.
	 * 
	 * @param poiId
	 *            from Poi model
	 */
	
	@Override
	public void loadPoi(final int poiId) {
		// The loader is kept in task; every step below checks isActivityGone and cancellation so
		// that a closed screen stops work and returns false.
		task = new AsyncLoader() {

			@Override
			public Boolean doInBackground() {
				return loadPoiData();
			}

			private Boolean loadPoiData() {

				try {
					if (isActivityGone() || asyncTask.isCancelled()) {
						return false;
					}
					String tag = getClass().getName();
					new Diagnostics();
					SharePostDao dao = SharePostDao.getInstance(getContext());
					Context ctx = getContext();

					Integer poiIdI = poiId;

					AppSettings.getInstance(ctx);
					// The POI is looked up by id and position and stored in the shared poi field
					// that the UI cases read.
					poi = Poi.findPoi(poiIdI, position, dao);

					// A missing POI or a subjectId of zero or less aborts the load with false.
					if (poi == null || poi.subjectId <= 0 || isActivityGone()
							|| asyncTask.isCancelled()) {
						return false;
					}

					// These payload arrays come from the base-class helpers and pass through the
					// same switch; codes with no case are ignored.
					publishProgress(getAnalyticsParams());

					if (isActivityGone() || asyncTask.isCancelled()) {
						return false;
					}

					// hasLocation is read in onPostExecute to show the route and map buttons.
					hasLocation = poi.isValid();

					if (isActivityGone() || asyncTask.isCancelled()) {
						return false;
					}
					
					publishProgress(1110, poi);

					// Code 113 is published only for favourites.
					if (poi.isFavorite) {
						publishProgress(113);
					}

					publishProgress(getAddressParams());

					// The booking code is sent when the description is hidden or a booking URL
					// exists; with showDescription true and a non-empty bookingUrl it goes out
					// with true.
					if (!showDescription || !StringUtils.isEmpty(poi.bookingUrl)) {
						publishProgress(1114,
								Boolean.valueOf(poi.hasBookingInfo || !StringUtils.isEmpty(poi.bookingUrl)));
					}

					if (modePoiDialog != 141000) {

						publishProgress(114, Boolean.valueOf(poi.hasNearby));
					}

					publishProgress(getShareParams());
					if (isActivityGone() || asyncTask.isCancelled()) {
						return false;
					}

					// The tag text and the related-POI cursor are both queried by shareId.
					publishProgress(1122,
							TagQueries.queryVisitColumn(poi.shareId, SharePostDao.getInstance(getContext())));
					publishProgress(1212, ModelRelationWriter.queryRelations(poi.shareId,
							SharePostDao.getInstance(getContext())));
					if (isActivityGone() || asyncTask.isCancelled()) {
						return false;
					}

				} catch (Exception e) {
					// A logged exception still reaches the final return of true, so onPostExecute
					// updates the buttons.
					AppUtils.logError(e, false);
				}

				return true;
			}

			@Override
			public void onProgressUpdate(Object[] values) {

				if (asyncTask.isCancelled()) {
					return;
				}

				// Each message needs a code and a payload; shorter arrays are dropped.
				if (values == null || values.length < 2 || values[0] == null) {
					return;
				}

				// A cursor payload is closed here because no adapter will take ownership of it.
				if (isActivityGone()) {
					if (values[1] instanceof Cursor) {
						((Cursor) values[1]).close();
					}
					return;
				}

				try {
					// The code is parsed from its text, so an Integer or a numeric string works;
					// anything else throws and is logged below.
					final int mPriority = Integer.valueOf(values[0].toString());
					String tag = PoiDetailFragment3.this.getClass().getName();
					new StringBuilder("onProgressUpdate").append(poiId).append("|| current ").append(mPriority);
					new Diagnostics();
					switch (mPriority) {
					case 1114: {
						try {
							if (isActivityGone()) return;
							if (bookingInfoView != null) {
								// A missing or non-Boolean payload hides the booking section.
								if (values[1] != null && values[1] instanceof Boolean) {
									boolean show = ((Boolean) values[1]).booleanValue();
									bookingInfoView.setVisibility(show ? View.VISIBLE : View.GONE);
								} else {
									bookingInfoView.setVisibility(View.GONE);
								}
							}
						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}

					}
						break;
					case 1110: {
						try {
							tag = PoiDetailFragment3.this.getClass().getName();
							new Diagnostics((byte) 0);
							if (isActivityGone() || getActivity() == null) {
								return;
							}
							// Code 1110 must carry a Poi.
							if (values[1] == null || !(values[1] instanceof Poi)) {
								return;
							}
							Poi p = (Poi) values[1];
							
							updateBadgeVisibility();

							tag = PoiDetailFragment3.this.getClass().getName();
							new Diagnostics();
							titleView.setText(p.name);
							if (p.categoryName != null) {
								categoryView.setText(p.categoryName);
							} else {
								// A null category keeps its space (INVISIBLE) instead of
								// collapsing.
								categoryView.setVisibility(View.INVISIBLE);
							}

							boolean phone = !StringUtils.isEmpty(p.phone);
							headerHolder.phoneView.setVisibility(phone ? View.VISIBLE : View.GONE);
							boolean web = AppUtils.isValidUri(p.homepage);
							// The website icon shows only when the description is hidden and the
							// homepage is a valid URI.
							headerHolder.websiteView.setVisibility(!showDescription && web ? View.VISIBLE : View.GONE);

							// The email icon needs more than three characters, so "a@b" stays
							// hidden.
							headerHolder.emailView.setVisibility(p.email != null && p.email.length() > 3 ? View.VISIBLE : View.GONE);

							// Distance is refreshed from the last known location, then the compass
							// points at the POI coordinates.
							onLocationChanged(5000, 3992, LocationProvider.getInstance().getLastLocation());
							updateCompass(p.getLatitude(),
									p.getLongitude(),
									1f);
						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}
					}
						break;
					case 115: {
						try {
							if (poi != null) {
								// The visit titles come from the shared poi field, not from the
								// payload.
								visitCallTitleView.setText(poi.phone);
								visitEmailTitleView.setText(poi.email);
								visitWebsiteTitleView.setText(UrlUtils.getDisplayUrl(poi.homepage));
							}
							try {
								if (isActivityGone())
									return;
								if (contactInfoView != null
										&& contactInfoIncView != null) {
									Object tx = values[1];
									// Visibility follows any non-blank payload, but text is taken
									// only from a Spanned and is otherwise empty.
									boolean v = tx != null
											&& tx.toString().trim().length() > 0;
									contactInfoView
											.setText(tx instanceof Spanned ? (CharSequence) tx
													: "");
									contactInfoIncView.setVisibility(v ? View.VISIBLE
											: View.GONE);
									contactInfoView.setVisibility(v ? View.VISIBLE
											: View.GONE);
								}
							} catch (Exception ex) {
								AppUtils.logError(ex, false);
							}
						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}

					}
						break;
					case 113: {
						try {

							// An existing PoiSectionView is reused; a controller of another type
							// is finished and replaced.
							if (overlayController == null
									|| !(overlayController instanceof PoiSectionView)) {
								if (overlayController != null) {
									overlayController.onFinished();
								}
								overlayController = new PoiSectionView(getView(), PoiDetailFragment3.this);
							}
							overlayController.onResult(Boolean.FALSE);
						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}

					}
						break;
					case 114: {
						try {
							if (isActivityGone())
								return;
							if (nearByIncView != null && nearByIncSeparatorView != null) {
								// Nearby shows only for a Boolean true payload.
								boolean has = values[1] != null &&
									values[1] instanceof Boolean &&
									((Boolean) values[1]).booleanValue();
								nearByIncView.setVisibility(has ? View.VISIBLE : View.GONE);
								nearByIncSeparatorView.setVisibility(has ? View.VISIBLE : View.GONE);
								
							}

						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}
					}
						break;
					case 1122: {
						try {
							if (isActivityGone())
								return;
							// The payload is converted with StringUtils.asString before the tag
							// chips are built.
							PoiDetailUtils.fillTagLayout(tagFlexLayout, StringUtils.asString(values[1]), false);
						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}
					}
						break;
					case 1212: {
						try {
							if (isActivityGone()) {
								if (values[1] instanceof Cursor) {
									((Cursor) values[1]).close();
								}
								return;
							}
							TravelRowAdapter adapter = (TravelRowAdapter)
									linkedPoiList.getAdapter();
							// The list is hidden first and shown again only if the adapter reports
							// rows.
							linkedPoiList.setVisibility(View.GONE);
							if (values[1] != null
									&& values[1] instanceof Cursor) {
								Cursor c = (Cursor) values[1];
								// An existing adapter receives the new cursor through swapCursor;
								// otherwise a TravelRowAdapter is created around it.
								if (adapter != null) {
									adapter.swapCursor(c);
								} else {
									Context ctx = getContext();
									linkedPoiList.setAdapter(new TravelRowAdapter(c, ctx));
								}
								if (linkedPoiList.getAdapter().getCount() > 0) {
									linkedPoiList.setVisibility(View.VISIBLE);
								}
							} else if (adapter != null) {
								// A non-cursor payload clears the adapter's cursor.
								adapter.swapCursor(null);
							}
						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}

					}
						break;
					case 1213121212: {
						try {
							logPoiView();
						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}

					}
						break;
					case 1118: {
						try {
							tag = PoiDetailFragment3.this.getClass().getName();
							new Diagnostics((byte) 0);
							if (isActivityGone())
								return;
							// Code 1118 reads elements 1 to 3 as position, color and image URL; a
							// shorter array throws and is logged.
							Object position = values[1];
							Object color = values[2];
							Object imageUrl = values[3];
							// With neither position nor color the load listener reports an error
							// and the photo stays unloaded.
							if (position == null && color == null) {
								loadListener.onError();
								return;
							}
							position = position != null ? position.toString()
									: null;
							color = color != null ? color.toString() : null;
							// Both values empty after toString also count as an error.
							if (StringUtils.isEmpty((String) position)
									&& StringUtils.isEmpty((String) color)) {
								loadListener.onError();
								return;
							}
							PictureLoader.load((String) position, imageUrl != null ? imageUrl.toString()
									: null, photoView, (String) color);
						} catch (Exception ex) {
							AppUtils.logError(ex, false);
						}
					}
						break;
					case 112: {
						try {
							if (isActivityGone())
								return;
							if (descriptionIncView != null && descriptionView != null) {
								Object tx = values[1];
								// The description shows only for a non-blank Spanned payload.
								boolean v = tx instanceof Spanned && tx.toString().trim().length() > 0;
								
								descriptionIncView.setVisibility(v ? View.VISIBLE : View.GONE);
								descriptionView.setVisibility(v ? View.VISIBLE : View.GONE);
							
								if (v) {
									descriptionView.setText((Spanned) tx);
									// The view is invalidated and re-laid out so the new text is
									// measured.
									descriptionView.invalidate();
									descriptionView.forceLayout();
								}
							}
							
							
						} catch (Exception ex) {
							// On any failure the description section is hidden.
							try {
								if (descriptionIncView != null) {
                                    descriptionIncView.setVisibility(View.GONE);
                                }
							} catch (Exception ex2) {
								AppUtils.logError(ex2, false);
							}
						}
					}
						break;
					}
				} catch (Exception ex) {
					AppUtils.logError(ex, false);
				}
			}

			@Override
			public void onPreExecute() {
				// skipLoad stays true while the load runs and is cleared in onPostExecute.
				skipLoad = true;
			}

			@Override
			public void onPostExecute(Object result) {
				Boolean b = (Boolean) result;
				skipLoad = false;
				// The buttons change only after a successful load.
				if (isActivityGone() || asyncTask.isCancelled() || b == null || !b) {
					return;
				}
				if (routeButton != null) {
					// Route and map buttons are visible and enabled only when the POI has a valid
					// location.
					routeButton.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
					routeButton.setEnabled(hasLocation);
				}
				if (locateOnMapButton != null) {
					locateOnMapButton.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
					locateOnMapButton.setEnabled(hasLocation);
				}
			}
		};
		task.execute();
	}

	/**
	 * View holder for a linked POI row.
	 */
	public static final class PoiItemHolder {
		/**
		 * Row holder for linked POIs; the constructor binds the thumbnail and title only and
		 * leaves the counters at zero.
		 */
		public PositionImageView thumbnailView;
		public final TextView titleView;
		public int tagCount;
		public int visibleCount;
		public int sortOrder;

		public PoiItemHolder(View view) {
			thumbnailView = view
					.findViewById(R.id.pictureThumbPIV);
			// The thumbnail draws with the icon typeface, loaded from the application context.
			thumbnailView
					.setTypeface(FontUtils.getIconTypeface(view.getContext()
							.getApplicationContext()));
			titleView = view.findViewById(R.id.titlePoiTv);
		}
	}

}
