/*
 * Passes each billing result to the static BaseInAppActivity.onBillingSetupFinished, along with
 * the activity and the application context captured at construction. The listener does nothing
 * else with the result.
 */
package com.velbevik.view;

import android.content.Context;

import com.velbevik.purchase.billing.BillingHelper;
import com.velbevik.purchase.billing.BillingResult;

final class InAppResultListener implements BillingHelper.BillingListener
{
    private final BaseInAppActivity activity;
    private final Context context;

    public InAppResultListener(final BaseInAppActivity activity,
                               final Context applicationContext)
    {
        this.activity = activity;
        this.context = applicationContext;
    }

    @Override
    public final void onPaymentResult(final BillingResult result)
    {
        BaseInAppActivity.onBillingSetupFinished(activity, context, result);
    }
}
