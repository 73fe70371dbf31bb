package com.velbevik.tools;

import android.content.Context;

/**
 * Links to partner services.
 */
public final class ServiceKeys {

    private ServiceKeys() {
    }

    /**
     * Fills a partner link template: the device, user, currency and language placeholders as
     * GuideUtils.replaceTemplatePlaceholders does, then ---affiliate_id---.
     */
    public static String buildUrl(Context context, String urlTemplate, String currencyCode, String affiliateId) {
        final String url = GuideUtils.replaceTemplatePlaceholders(context, urlTemplate, currencyCode, null);
        return url == null ? null : url.replace("---affiliate_id---", StringUtils.nullToEmpty(affiliateId));
    }
}
