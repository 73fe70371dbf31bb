/*
 * Geofence variant of the POI browser. It queries by the POI id saved under its own getPoiKey, and
 * when opened with fbMode 399 it stores the intent's POI id and subject and resets the saved page
 * to 0.
 */
package com.velbevik.view.poi;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.TypeIdCursor;
import com.velbevik.tools.AppConfig;
import com.velbevik.view.GuideContainerSplashScreenActivity;

@Deprecated
public class BrowseResultPoiGeofenceActivity extends BaseBrowsePoiActivity {
    /**
     * Relaunches the splash screen as a launcher main intent in a new task, clearing activities
     * above it.
     */
    @Override
    public final void onBackNavigate() {
        super.onBackNavigate();
        Intent intent = new Intent(this, GuideContainerSplashScreenActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppNavigator.launchSingleTopActivity(this, false, intent);
    }

    @Override
    protected final Class<?> getActivityClass() {
        return BrowseResultPoiGeofenceActivity.class;
    }

    /**
     * Defaults to POI id 0 when nothing is saved; the page listener updates this key on each
     * swipe.
     */
    @Override
    public final CursorQuery getAccessToken() {
        return new TypeIdCursor(this.session.readInt(this.getPoiKey(), 0));
    }

    @Override
    public final void initBilling(Bundle savedInstanceState) {
        super.initBilling(savedInstanceState);
        if (this.getIntent().getIntExtra("fbMode", -1) == 399) {
            // Missing extras are stored as -1.
            this.session.writeInt(this.getPoiKey(), this.getIntent().getIntExtra("_id", -1));
            this.session.writeInt(this.getSubjectKey(), this.getIntent().getIntExtra("ZSUBJECT_ZIDMTRIP", -1));
            this.session.writeInt(this.getDescription(), 0);
        }

    }

    @Override
    public final String getPoiKey() {
        String className = BrowseResultPoiGeofenceActivity.class.getName();
        AppConfig.load(this.getApplicationContext());
        return "id_poi_key_of_br_" + className + "_" + AppConfig.guideId;
    }
}
