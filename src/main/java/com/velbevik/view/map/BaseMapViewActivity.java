/*
 * Base for map screens typed by their map fragment. initBilling sets the subclass layout and asks
 * the subclass for the fragment, then initializes it only when one is returned. Selection changes
 * are forwarded to that fragment. A returned route result starts a route to the end POI held in
 * preferences. The class also builds the session keys under which map screens save their state.
 * Static helpers build the coordinate and zoom keys, and instance getters join getActivityClass's
 * name with the guide id from AppConfig. Subclasses override these to share or separate state. A
 * getter that returns null means the screen keeps no such value.
 */
package com.velbevik.view.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velbevik.database.MapDao;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.TextProvider;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.map.MapViewFragment;

public abstract class BaseMapViewActivity<T extends MapViewFragment> extends BaseLocationActivity
		implements WaitingGPSFragment.WaitingGPSListener, TextProvider {

	protected T mapFragment;

	/**
	 * For id "12" and a class named a.B this gives "latitude_a.B_12". The longitude and zoom keys
	 * follow the same pattern with their own prefix.
	 */
	public static String latitudeKey(final String id, final Class clazz) {
		return "latitude_" + clazz.getName() + "_" + id;
	}

	public static String longitudeKey(final String id, final Class clazz) {
		return "longitude_" + clazz.getName() + "_" + id;
	}

	public static String zoomLevelKey(final String id, final Class clazz) {
		return "zoomLevel_" + clazz.getName() + "_" + id;
	}

	protected abstract T createMapFragment();

	protected abstract void initMapFragment();

	public String getStartDateKey() {
		return null;
	}

	public String getEndDateKey() {
		return null;
	}

	public String getOptCompKey() {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The fragment reference is dropped on destroy; onSelectionChanged2 checks for null, so a
		// late selection callback does nothing.
		mapFragment = null;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A route starts only for requests 645 or 923 that returned RESULT_OK. Other results go
		// straight to super.
		if (resultCode == Activity.RESULT_OK && (requestCode == 645 || requestCode == 923)) {
			MapDao.startRouteFromIntent(data, AppPreferences.getEndPoiId(getApplicationContext()), this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void initBilling(final Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
		getClass().getName();
		new Diagnostics();

		setContentView(getLayoutId());
		// createMapFragment may return null; initMapFragment is then skipped and mapFragment stays
		// null.
		mapFragment = createMapFragment();
		if (mapFragment != null) {
			initMapFragment();
		}
	}

	protected abstract int getLayoutId();

	@Override
	public final void onGuideFinished() {
		super.onGuideFinished();
		OfflineStorageUtils.openCurrentGuide(this);
	}

	@Override
	public final void onResumeFinished() {
		GuideUtils.showShortToastRes(this, R.string.Download_finish);
	}

	public String getCurrentSubjectKey() {
		// appId is read only after AppConfig.load, as in every key builder here.
		final String name = getActivityClass().getName();
		AppConfig.load(getApplicationContext());
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId;
	}

	public String getMessKey() {
		final String name = getActivityClass().getName();
		AppConfig.load(getApplicationContext());
		return "mess_" + name + "_" + AppConfig.guideId;
	}

	public String getCurrentMunicipalityKey() {
		return null;
	}

	public String getCategoryKey() {
		return null;
	}

	public String getCurrentSelectionKey() {
		final String name = getActivityClass().getName();
		AppConfig.load(getApplicationContext());
		return "current_selection_" + name + "_" + AppConfig.guideId;
	}

	public String getPoiIdKey() {
		final String name = getActivityClass().getName();
		AppConfig.load(getApplicationContext());
		return "id_poi_key_of_br_" + name + "_" + AppConfig.guideId;
	}

	public String getCurrentPositionPoiKey() {
		final String name = getActivityClass().getName();
		AppConfig.load(getApplicationContext());
		return "CURRENT_POSITION_POI_" + name + "_" + AppConfig.guideId;
	}

	@Override
	public final void onSelectionChanged2(final int id) {
		if (mapFragment != null) {
			mapFragment.onSelectionChanged(id);
		}
	}

	/**
	 * Defaults to the runtime class. Subclasses return their list activity's class so the map and
	 * list screens build the same keys.
	 */
	public Class getActivityClass() {
		return getClass();
	}

}
