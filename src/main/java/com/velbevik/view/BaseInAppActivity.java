/*
 * Base activity that handles notification launches, in-app billing and background sync for the
 * screens that extend it. onCreate first reads the launch intent and may forward it to
 * NotificationIntentService. It then calls initBilling, which builds the BillingHelper and starts
 * setup. onBillingSetupFinished may query the inventory, and queryInventoryListener clears the
 * restore flag once that query succeeds. launchPurchase starts the purchase flow; onActivityResult
 * passes results to the helper, and the outcome arrives in purchaseFinishedListener. Both
 * listeners and the setup callback do nothing once the helper is null or disposed or the activity
 * is finishing, and onDestroy clears the helper and listeners.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.velbevik.AppNavigator;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.purchase.billing.BillingHelper;
import com.velbevik.purchase.billing.BillingHelper.PurchaseFinishedListener;
import com.velbevik.purchase.billing.BillingHelper.QueryInventoryListener;
import com.velbevik.purchase.billing.BillingResult;
import com.velbevik.purchase.billing.Inventory;
import com.velbevik.purchase.billing.Purchase;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.browse.BaseGuideBrowserListActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.map.BaseMapViewActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.poi.BaseBrowsePoiActivity;

import java.util.Locale;

/**
 * Base activity which handle billing
 *
 */
public abstract class BaseInAppActivity extends FragmentActivity {


    /**
     * Subclasses return true to set up billing even when AppConfig reports billing as disabled;
     * initBilling checks it next to the config flag.
     */
    protected boolean shouldForceBilling() {
        return false;
    }

    /**
     * Works on this activity's own Resources, so the rules of applyLocale decide whether anything
     * changes.
     */
    public final void setLocale(Locale language) {
        applyLocale(language, getResources());
    }

    /**
     * Must run before setContentView, so the layout inflates with the theme.
     */
    public final void applyTheme(int themeId) {
        setTheme(themeId);
    }

    /**
     * Compares only language codes, ignoring case. Current "en" with a requested French locale
     * updates the configuration, while current en-US with a requested en-GB changes nothing
     * because both are "en". A null language leaves the configuration alone.
     */
    public static void applyLocale(Locale language, Resources resources) {
        Configuration config = resources.getConfiguration();
        if (null != language && !language.getLanguage().equalsIgnoreCase(config.locale.getLanguage())) {
            config.locale = language;
            // The layout direction follows the new locale, so a right-to-left language also flips
            // the layout direction.
            config.setLayoutDirection(language);

            // The edited Configuration is written back together with the current display metrics.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * The cast is unchecked: if the caller asks for the wrong T, a ClassCastException is thrown at
     * the caller's assignment, not here. A missing id returns null with nothing hidden.
     */
    @SuppressWarnings("unchecked")
    public final <T extends View> T findAndHideView(int resource_id) {
        View view = super.findViewById(resource_id);
        if (view != null) view.setVisibility(View.GONE);
        return (T) view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a helper, or when purchases are disabled, every result goes straight to the
        // framework. Otherwise super only receives results that the helper reports as unhandled.
        if (billingHelper == null || isPurchaseDisabled()) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Pass on the activity result to the helper for handling
        // not handled, so handle it ourselves
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Startup is wrapped so that any exception is logged and the user is sent to the splash
        // screen instead of crashing.
        try {
            super.onCreate(savedInstanceState);
            Intent launchIntent = getIntent();
            boolean appStartAfterNot;
            boolean aft = false;
            boolean fv = false;
            boolean voyageOnly = false;
            // A launcher-category intent that carries a notification id while this activity is not
            // the task root means the app was already running. The intent is broadcast and this
            // instance finishes without setting up billing.
            if (null != launchIntent && !isTaskRoot() && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && launchIntent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1) != -1)
                appStartAfterNot = true;
            else appStartAfterNot = false;

            // The three deep-link kinds are checked in order and never overlap. voyageID plus
            // threadID sets aft; failing that, voyage_id plus transport_id sets fv; failing that,
            // voyage_id alone sets voyageOnly. For example, voyage_id=42 with no transport_id sets
            // only voyageOnly.
            if (!appStartAfterNot && null != launchIntent) {
                aft = !StringUtils.isBlank(launchIntent.getStringExtra("voyageID")) && !StringUtils.isBlank(launchIntent.getStringExtra("threadID"));
                if (!aft) {
                    fv = !StringUtils.isBlank(launchIntent.getStringExtra("voyage_id")) && !StringUtils.isBlank(launchIntent.getStringExtra("transport_id"));
                    if (!fv) {
                        voyageOnly = !StringUtils.isBlank(launchIntent.getStringExtra("voyage_id"));
                    }
                }
            }

            if (appStartAfterNot) {
                NotificationIntentService.sendBroadcastMessage(this, launchIntent);
                finish();
                return;
            }
            // An existing notification id is kept. When the extra is absent, the getIntExtra
            // default assigns a random id from 0 to 19.
            if (aft || fv || voyageOnly) {
                // Prepare to send the intents
                launchIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID",
                        launchIntent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", com.google.android.vending.expansion.downloader.Helpers.sRandom.nextInt(20))
                );
                int fb;

                // Each deep-link kind gets its own fbMode constant in the forwarded intent.
                if (aft)
                    fb = 123124356;
                else if (voyageOnly)
                    fb = 1231435694;
                else
                    fb = 1231243569;
                launchIntent.putExtra("fbMode", fb);
                // Moves the ids into shared extras. The first id comes from voyageID or voyage_id.
                // The second comes from threadID or transport_id, or is an empty string for the
                // voyage-only case.
                launchIntent.putExtra("BRODCAST_INFO_VI_INTENT", aft ? launchIntent.getStringExtra("voyageID") : launchIntent.getStringExtra("voyage_id"));
                launchIntent.putExtra("BRODCAST_INFO_TI_INTENT", aft ? launchIntent.getStringExtra("threadID") : voyageOnly ? "" : launchIntent.getStringExtra("transport_id"));
                // Send the intents
                NotificationIntentService.sendBroadcastMessage(this, launchIntent);
            } else if (null != launchIntent && isTaskRoot() && !isBillingAllowed()
                    && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && launchIntent.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1) != -1) {
                // Launcher intents at the root of the task are also forwarded, but only from
                // progress, ads and splash activities, where isBillingAllowed is false.
                NotificationIntentService.sendBroadcastMessage(this, launchIntent);
            }
            getClass().getName();
            new Diagnostics();
            // Try to init the billing
            initBilling(savedInstanceState);

        } catch (Exception e) {
            AppUtils.logError(e, false);
            AppNavigator.startActivity(this, GuideContainerSplashScreenActivity.class, false);
        }

    }


    /**
     * Check if activity is suitable to init In App Billing
     *
     * @return boolean
     */
    protected final boolean isBillingAllowed() {
        // False for progress, ads and splash activities, including their subclasses.
        return !(this instanceof BaseProgressActivity) && !(this instanceof GuideAdsActivity) && !(this instanceof GuideContainerSplashScreenActivity);
    }

    /**
     * Init In App Billing
     */
    protected void initBilling(Bundle savedInstanceState) {
        Context applicationContext = getApplicationContext();
        // Setup runs when the config enables billing or the subclass forces it, and is skipped
        // whenever isPurchaseDisabled returns true.
        if ((AppConfig.isBillingEnabled(applicationContext) || shouldForceBilling())) {
            if (!isPurchaseDisabled()) {
                try {
                    // The key is joined from three string resources in this order. Any exception
                    // while building or starting the helper is only logged, so the activity
                    // carries on without completed billing.
                    final String public_key = GuideUtils.joinStringResources(applicationContext, R.string.ma_pi_sk, R.string.ma_pi_em, R.string.ma_pi_ss);
                    billingHelper = new BillingHelper(this, public_key);
                    // Subscribe to billing events
                    InAppResultListener resultListener = new InAppResultListener(this, applicationContext);
                    billingHelper.startSetup(resultListener);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        }
        // Sync scheduling runs whatever the billing outcome. POI-browsing activities start sync
        // according to two separate user preferences.
        if (this instanceof BaseBrowsePoiActivity) {
            boolean mi = AppPreferences.isUserAskSync(applicationContext);
            if (mi)
                SyncScheduler.startSync(this, 10);
            boolean mij = AppPreferences.isUserAskSyncJ(applicationContext);
            if (mij)
                SyncScheduler.startSyncIfEnabled(this);
        }
        // For all other fragments just call Journey Prepare
        if (!(this instanceof GuideContainerSplashScreenActivity) && !(this instanceof BaseBrowsePoiActivity)
                && !(this instanceof BaseGuideBrowserListActivity) && !(this instanceof BaseMapViewActivity)) {
            // Every activity outside these four families sends sync action 54.
            SyncScheduler.sendSyncAction(applicationContext, 54);
        }

    }

    /**
     * Check if we can do paid stuff
     *
     * @param context the app context
     * @return boolean
     */
    public static boolean hasConnection(final Context context) {
        // The result is only the billing-enabled config flag; no connectivity is checked.
        return AppConfig.isBillingEnabled(context);
    }

    /**
     * Called when the billing setup has finished; restores previous purchases if requested
     */
    static void onBillingSetupFinished(BaseInAppActivity activity, Context context, BillingResult result) {
        // Runs when the helper's setup completes. It returns early if the activity was destroyed
        // or is finishing by then.
        BillingHelper helper = activity.billingHelper;
        if (helper == null || helper.disposed || activity.isFinishing()) {
            return;
        }
        if (!result.isSuccess()) {
            // Show error message
            activity.showError("Problem setting up in-app billing: " + result);
            return;
        }
        // The restore flag defaults to true, so the first successful setup queries the inventory.
        // queryInventoryListener then writes false, so later setups skip the query.
        if (AppPreferences.getInstance(context).getBoolean("restore_previous_p", true)) {
            activity.billingHelper.queryInventoryAsync(activity.queryInventoryListener);
        }
    }

    /**
     * Purchase finished listener
     */
    PurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null || billingHelper.disposed || isFinishing()) {
                return;
            }
            // Check what happened
            boolean alreadyOwned = (result.getResponse() == 7);

            if (result.isFailure() && !alreadyOwned) {
                // Operator precedence means the sku alone is tracked when a purchase exists. With
                // a null purchase, the response code and message are tracked instead, for example
                // "-1005|message".
                Analytics.trackPurchase(purchase != null ? purchase.getSku() : "" + result.getResponse() + "|" + result.getMessage(), false);
                // -1005 returns silently: no error is shown and no navigation happens. -1011 shows
                // its message and then still reaches the generic error below.
                if (result.getResponse() == -1005) {
                    return;
                }
                if (result.getResponse() == -1011) {
                    // Show error message
                    showError("can't connect to Google Place service");
                }
            }
            try {
                // This return is inside try, so the finally block still opens the guide container
                // after a failed purchase.
                if (result.isFailure() && !alreadyOwned) {
                    // Show error message
                    showError("Error purchasing: " + result);
                    return;
                }
                if (alreadyOwned) {
                    Analytics.trackPurchase(purchase.getSku() + "|" + result.getMessage(), true);
                } else {
                    Analytics.trackPurchase(purchase.getSku(), true);
                }

                // Store the purchased product
                Context context = getApplicationContext();
                // Stores the purchased sku with the value "3". Turning the billing config off
                // makes later initBilling calls skip setup unless a subclass forces it.
                AppPreferences.setListPoiAroundMe(purchase.getSku(), "3", context);
                // Update billing config
                AppConfig.setBillingEnabled(false, context);

                // Refreshes POI data off the main thread; the task returns null and only the side
                // effect matters.
                new AsyncTask<Void, Void, Inventory>() {
                    @Override
                    protected Inventory doInBackground(Void... params) {
                        AppPreferences.refreshPoiData(getApplicationContext());
                        return null;
                    }
                }.execute();
                // Runs before the finally block, so a subclass's completion handling starts before
                // the guide container is opened.
                onPurchaseComplete(purchase.getSku());

            } catch (Exception e) {
                // Failures are logged with the response code and message attached; navigation in
                // the finally block still happens.
                AppUtils.logErrorWithMessage(e, true, result.getResponse() + "|" + result.getMessage());
            } finally {
                // Open guide container
                AppNavigator.startActivity(BaseInAppActivity.this, GuideContainerSplashScreenActivity.class, true);
            }

        }
    };

    /**
     * Default completion opens IAMtrip unless the current activity is already a
     * GuideIAMtripActivity; subclasses may override this.
     */
    public void onPurchaseComplete(String sku) {
        if (!(this instanceof GuideIAMtripActivity))
            AppNavigator.openIAMtrip(this, true);
    }

    protected String getScreenName() {
        // Tracks the screen under the class's simple name; onResume calls it each time the
        // activity comes to the foreground.
        return com.velbevik.tools.EventTracker.trackScreen(getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        getScreenName();
    }

    /**
     * Get Inventory when billing is available
     *
     * @return Inventory if succeed or null on failure
     */
    public final Inventory getInventory() {
        // Returns the helper's inventory query directly, so the caller waits for the result. It
        // returns null when purchases are disabled, the helper is missing or disposed, or the
        // query throws. flagEndAsync is called first to end any async operation the helper has
        // flagged.
        if (!isPurchaseDisabled()) {
            try {
                if (billingHelper != null && !billingHelper.disposed) {
                    // Stop flagging activity
                    if (billingHelper != null)
                        billingHelper.flagEndAsync();
                    return billingHelper.queryInventory(true, null);
                }
            } catch (Exception e) {
                AppUtils.logError(e, true);
            }
        }
        return null;
    }

    public boolean isPurchaseDisabled() {
        return false;
    }

    public final void restart() {
        {
            // Relaunches with the same intent, so its extras carry over to the new instance.
            Intent intent = this.getIntent();
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Purchase a product
     *
     * @param packageCode Product Code
     */
    protected void launchPurchase(String packageCode, boolean iamtrip) {
        if (isPurchaseDisabled()) {
            return;
        }
        try {
            if (billingHelper != null && !billingHelper.disposed) {
                // Stop flagging activity
                if (billingHelper != null)
                    billingHelper.flagEndAsync();
                // Launch the flow and add the results in onActivityResult to launch our tab
                billingHelper.launchPurchaseFlow(this,
                        packageCode,
                        "inapp",
                        10001,
                        purchaseFinishedListener,
                        "");
                // Logged as add-to-cart only after the flow launched without throwing.
                Answers.getInstance().logAddToCart(new AddToCartEvent().putItemId(packageCode));
            }
        } catch (Exception e) {
            AppUtils.logError(e, true);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Dispose the billing helper and release the listeners
     */
    @Override
    public void onDestroy() {
        getClass().getName();
        new Diagnostics();
        try {
            // super.onDestroy runs first. Once the helper is nulled, any late billing callback
            // hits the null check in its guard and returns.
            super.onDestroy();
            if (billingHelper != null) {
                billingHelper.destroy();
                billingHelper = null;
            }
            queryInventoryListener = null;
            purchaseFinishedListener = null;

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

    }

    protected void showError(String string) {
        // The message argument is never shown. Only the more panel and guide activities show a
        // generic localized toast; every other activity stays silent.
        if (this instanceof MorePanelListActivity
                || this instanceof GuideActivity)
            GuideUtils.showLongToast(this, getString(R.string.An_error_has_occured__please_try_later));

    }

    // The helper object
    BillingHelper billingHelper;


    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    QueryInventoryListener queryInventoryListener = new QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result) {
            if (billingHelper == null || billingHelper.disposed || isFinishing()) {
                return;
            }
            // Is it a failure?
            if (result.isFailure()) {
                // Show error message
                showError("Failed to query inventory: " + result);
                return;
            }
            // Only a successful query marks previous purchases as restored.
            AppPreferences.getInstance(getApplicationContext()).writeBoolean("restore_previous_p", false);
        }
    };
}
