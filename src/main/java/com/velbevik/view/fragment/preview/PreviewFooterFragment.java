package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.view.View;

import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.view.BaseMtripActivity;

/**
 * The upgrade offers shown at the end of a preview guide's lists: a tap starts the purchase of
 * the current guide.
 */
public final class PreviewFooterFragment {

    private PreviewFooterFragment() {
    }

    /** The footer row below a list. */
    public static void setup(View footer, BaseMtripActivity activity) {
        bindPurchase(footer.findViewById(R.id.previewFooterLL), activity);
    }

    /** The "upgrade to premium" banner row. */
    public static void setupBanner(View row, BaseMtripActivity activity) {
        bindPurchase(row.findViewById(R.id.upgradeBtn), activity);
    }

    private static void bindPurchase(View button, final BaseMtripActivity activity) {
        if (button == null || activity == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = activity.getApplicationContext();
                AppConfig.load(context);
                activity.launchPurchase(AppConfig.getValue(context, AppConfig.guideId), true);
            }
        });
    }
}
