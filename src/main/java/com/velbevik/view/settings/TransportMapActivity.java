/*
 * Transport map screen. It sets the layout and title, logs the page view, and starts
 * MapLoaderTask, which fills mapView once the image is decoded. Going back just finishes the
 * activity.
 */
package com.velbevik.view.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.view.BaseMtripActivity;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class TransportMapActivity extends BaseMtripActivity {

	private final int thumbnailSize = 80;

	/**
	 * Set by MapLoaderTask after decoding and set to null again in onDestroy.
	 */
	ImageViewTouch mapView;

	@Override
	public final void initBilling(Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);

		setContentView(R.layout.guide_more_subway_activity);
		Analytics.trackScreen("Subway map");
		AnalyticsTracker.trackPage("Others/Map", true, false, getApplicationContext());
		
		((TextView) findViewById(R.id.titleDescription))
				.setText(R.string.Metro_Map);

		new MapLoaderTask(this).execute();
	}

	@Override
	public final void onBackNavigate() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView = null;

	}
}
