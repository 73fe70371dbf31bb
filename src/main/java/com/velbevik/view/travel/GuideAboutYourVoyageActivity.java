/*
 * Inflates the voyage description screen after the base billing setup, records a screen view and
 * puts the intent's "KY_TEXT" string extra into the description text view.
 */
package com.velbevik.view.travel;

import android.os.Bundle;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;

/**
 * Shows the voyage description passed in the intent
 */
public class GuideAboutYourVoyageActivity extends BaseMtripActivity {
	
	@Override
	public final void onBackNavigate() {
		finish();
	}

	@Override
	public final void initBilling(Bundle savedInstanceState) {
		super.initBilling(savedInstanceState);
    	setContentView(R.layout.guide_about_your_voyage);
    	Analytics.trackScreen("About travel");
    	// A missing extra gives null, and a TextView shows null text as empty, so the screen opens
    	// blank rather than failing.
    	String desc = getIntent().getStringExtra("KY_TEXT");
    	TextView descriptionTV = (TextView) findViewById(R.id.descriptionTV);
    	descriptionTV.setText(desc);
	}

}
