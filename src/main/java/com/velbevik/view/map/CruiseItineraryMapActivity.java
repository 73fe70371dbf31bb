/*
 * Shows a cruise map in a fragment container tagged "TC_MAP". When no such fragment exists yet,
 * the IS_ITINERARY_MAP extra chooses between the itinerary layer and the cruise map fragment. The
 * trip geopoint and cruise id extras are copied into the fragment's arguments. Both the on-screen
 * back button and back navigation open the voyage screen with true.
 */
package com.velbevik.view.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.CircleIconTextView;
import com.velbevik.view.fragment.map.cruise.CruiseMapFragment;
import com.velbevik.view.fragment.map.cruise.ItineraryMapLayer;

public class CruiseItineraryMapActivity extends BaseMtripActivity {
    @Override
    public final void onBackNavigate() {
        AppNavigator.openVoyage(this, true);
    }

    @Override
    public final void initBilling(final Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        setContentView(R.layout.cruise_itinerary_map_activity);

        final CircleIconTextView backBtn = (CircleIconTextView) findViewById(R.id.backBtn);
        backBtn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.shadow_light_light3));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AppNavigator.openVoyage(CruiseItineraryMapActivity.this, true);
            }
        });

        Fragment fragment;
        final String frName = "TC_MAP";

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the restored fragment is found by tag and reused, so the itinerary flag
        // is consulted only when a new one is built.
        fragment = fragmentManager.findFragmentByTag(frName);
        final Intent intent = getIntent();

        if (fragment == null) {
            AppSettings.getInstance();
            if (intent != null && intent.getBooleanExtra("IS_ITINERARY_MAP", false)) {
                fragment = new ItineraryMapLayer();
            } else {
                fragment = new CruiseMapFragment();
            }
        }

        // Arguments are replaced whenever an intent exists, for a reused fragment too. The
        // geopoint is left out when empty, and the cruise id defaults to -1.
        if (intent != null) {
            final String tripGeoPoint = intent.getStringExtra("ZDS_ZTRIPGEOPOINT");
            final Bundle args = new Bundle();

            if (!StringUtils.isEmpty(tripGeoPoint)) {
                args.putString("ZDS_ZTRIPGEOPOINT", tripGeoPoint);
            }

            args.putInt("ZDS_CRUISEID", intent.getIntExtra("ZDS_CRUISEID", -1));

            fragment.setArguments(args);
        }

        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A fragment already added is shown rather than added again, so the container never holds
        // two fragments under the same tag.
        if (!fragment.isAdded()) {
            fragmentTransaction.add(R.id.map_fragment_container, fragment, frName);
        } else {
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
        // Running pending transactions makes the commit take effect before initBilling returns.
        fragmentManager.executePendingTransactions();
    }
}
