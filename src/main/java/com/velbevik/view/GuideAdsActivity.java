/*
 * Shows a single advertisement taken from the guide database, then leaves either by finishing or
 * by opening GuideActivity. initBilling wires the close button and the image to their listeners
 * and runs an AsyncLoader. The loader queries the ad row, then on its post-execute step stores it,
 * tracks a "view" event, resets KEY_PUB_COUNT, loads the picture and posts GuideAdsRefreshRunnable
 * after 10 seconds. closeAd and openAdLink track "close" and "tap" events. The KY_AUTO_CLOSE extra
 * decides between finishing and starting GuideActivity, and callbacks still pending on
 * refreshHandler are dropped on destroy and before a link opens.
 */
package com.velbevik.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.image.ImageUrls;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.task.AsyncLoader;
import com.velbevik.view.guide.GuideActivity;

public class GuideAdsActivity extends BaseMtripActivity implements TextProvider
{
    private ImageView adImage;
    String[] adData;
    /**
     * Owned by this activity; its pending callbacks are removed in onDestroy and in openAdLink so
     * the delayed refresh does not fire afterwards.
     */
    private final Handler refreshHandler = new Handler();
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        this.refreshHandler.removeCallbacksAndMessages(null);
        this.adData = null;
        this.adTrackingName = null;
        this.adImage = null;
    }
    
    /**
     * Tracking name of current advertising object
     */
    String adTrackingName;
    
    @Override
    public final String getSubjectKey()
    {
        // The key combines the class name and the guide id, so each activity class has its own key
        // per guide. AppConfig.load runs first so guideId is current.
        final String activity = this.getClass().getName();
        AppConfig.load(getApplicationContext());
        final String appCode = AppConfig.guideId;
        return "KY_CURRENT_SUBJECT_" + activity + "_" + appCode;
    }
    
    @Override
    public final String getDescription()
    {
        final String activity = this.getClass().getName();
        AppConfig.load(getApplicationContext());
        final String appCode = AppConfig.guideId;
        return "CURRENT_POSITION_POI_" + activity + "_" + appCode;
    }
    
    @Override
    public final String getName2()
    {
        return null;
    }

    @Override
    public final String getSubtitle()
    {
        return null;
    }
    
    @Override
    protected final void initBilling(Bundle savedInstanceState)
    {
        super.initBilling(savedInstanceState);
        
        setContentView(R.layout.guide_ads_activity);

        final View closeButton = this.findViewById(R.id.closePub);
        closeButton.setOnClickListener(new GuideAdsFirstClickListener(this));
        
        this.adImage = (ImageView) this.findViewById(R.id.pictureAttractionDescription);
        this.adImage.setOnClickListener(new GuideAdsSecondClickListener(this));
        
        AsyncLoader<Void, Object, String[]> task = new AsyncLoader<Void, Object, String[]>()
        {
            @Override
            public final void onPostExecute(String[] loaderr)
            {
                final String[] data = loaderr;
                
                // Skips everything if the activity is finishing or onDestroy has already cleared
                // adImage.
                if(isFinishing() == false && adImage != null)
                {
                    // When no ad row exists, the screen is left at once.
                    if(data == null)
                    {
                        GuideAdsActivity.this.closeOrOpenGuide();
                    }
                    else
                    {
                        GuideAdsActivity.this.adData = data;
                        // Element 0 feeds picture loading and URL building, element 1 is the link,
                        // element 2 is the tracking name and element 3 is an integer string used
                        // for the image URL.
                        GuideAdsActivity.this.adTrackingName = data[2];
                        
                        AnalyticsTracker.trackEvent("ads", "view", adTrackingName, false, false, GuideAdsActivity.this.getApplicationContext());
                        
                        if(!StringUtils.isEmptyArray(adData))
                        {
                            GuideAdsActivity.this.getApplicationContext();
                        }
                        
                        session.writeInt("KEY_PUB_COUNT", 0);
                        final Context appContext = getApplicationContext();
                        // A value that cannot be parsed becomes -1, and only a positive index
                        // produces a URL; for example "0" or "abc" leads to an empty URL.
                        final int index = StringUtils.parseIntOrDefault(data[3], -1);
                        final String url = index > 0? ImageUrls.buildImageUrl(index, data[0]) : "" ;
                        PictureLoader.load(data[0], url, adImage, 
                        		StoragePaths.getInstance(appContext).getPicturesDir());
                        Handler handler = GuideAdsActivity.this.refreshHandler;
                        Runnable runnable = new GuideAdsRefreshRunnable(GuideAdsActivity.this);
                        // The refresh runnable is scheduled 10,000 ms after the ad is shown.
                        handler.postDelayed(runnable, 10000);
                    }
                }
            }
            
            @Override
            public final String[] doInBackground()
            {
                // Queries the ad row through the shared SharePostDao instance; a null result makes
                // onPostExecute leave the screen.
                return GuideQueries.getAdvertisingItem(SharePostDao.getInstance(getApplicationContext()));
            }
        };
        
        task.execute(new Void[0]);
    }
    
    final void closeOrOpenGuide()
    {
        if(this.isFinishing())
        {
            return;
        }
        
        // With KY_AUTO_CLOSE set the activity just finishes; otherwise GuideActivity is started.
        if(this.getIntent().getBooleanExtra("KY_AUTO_CLOSE", false))
        {
            finish();
        }
        else
        {
            AppNavigator.startActivity(this, GuideActivity.class, true);
        }
    }

    static void closeAd(GuideAdsActivity activity)
    {
        if(!StringUtils.isEmptyArray(activity.adData))
        {
            activity.getApplicationContext();
        }
        // The close event is tracked even if no ad has loaded yet, in which case the tracking name
        // is null.
        AnalyticsTracker.trackEvent("ads", "close", activity.adTrackingName, false, false, activity.getApplicationContext());
        if(activity.getIntent().getBooleanExtra("KY_AUTO_CLOSE", false))
        {
            activity.finish();
            return;
        }
        AppNavigator.startActivity(activity, GuideActivity.class, true);
    }

    static void openAdLink(GuideAdsActivity activity)
    {
        try
        {
            // Before an ad has loaded, a tap does nothing and tracks nothing.
            if(StringUtils.isEmptyArray(activity.adData))
            {
                return;
            }
            AnalyticsTracker.trackEvent("ads", "tap", activity.adTrackingName, false, false, activity.getApplicationContext());
            String link = activity.adData[1];
            // A blank link records only the tap event and opens nothing.
            if(!StringUtils.isBlank(link))
            {
                activity.getApplicationContext();
                activity.refreshHandler.removeCallbacksAndMessages(null);
                if(link.startsWith("mtrip://poi/"))
                {
                    PoiDialogFragment.loadPoiAndShow(link, 61000, activity);
                    return;
                }
                AppNavigator.openInternalWebView(activity, true, "", link);
            }
        }
        catch(Exception e)
        {
            AppUtils.logError(e, false);
        }
    }
    
    /**
     * The empty body means the back action is ignored on this screen.
     */
    @Override
    public final void onBackNavigate()
    {
        //Don't go back in advertising
    }
}
