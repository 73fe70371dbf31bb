/*
 * Reads, off the main thread, the selected guide's name in upper case and whether the device
 * passes AppUtils' hardware and compass checks. It then writes the name into the fragment's
 * localTV and enables or disables the augmented reality button. The fragment is held weakly, and
 * both threads return early when it or its activity is gone.
 */
package com.velbevik.view.guide.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class LoadLocalInfoTask extends AsyncTask<Void, Void, Object[]> {

    WeakReference<GuideActivityFragment> fragmentRef;

    public LoadLocalInfoTask(GuideActivityFragment guideActivityFragment) {
        fragmentRef = new WeakReference<>(guideActivityFragment);
    }

    @Override
    protected final Object[] doInBackground(Void... params) {
        return loadLocalInfo();
    }

    @Override
    protected final void onPostExecute(Object[] params) {
        super.onPostExecute(params);

        // Null params means the fragment was gone or loading threw, and the view is left
        // unchanged.
        if (fragmentRef == null || params == null) {
            return;
        }

        GuideActivityFragment fragment = fragmentRef.get();

        if (fragment == null || fragment.isActivityGone()) {
            return;
        }

        // getView is null when the fragment has no view, so there is nothing to update.
        View v = fragment.getView();
        if (v == null) {
            return;
        }

        TextView localTV = v.findViewById(R.id.localTV);
        if (localTV != null) {
            if (params[0] != null)
              localTV.setText(params[0].toString());
        }

        // The button is enabled only when both hardware checks passed.
        if (fragment.augmentedRealityButton != null) {
            if (params[1] != null)
               fragment.augmentedRealityButton.setEnabled(Boolean.valueOf(params[1].toString()));
        }
    }

    private Object[] loadLocalInfo() {

        Object[] objects = null;

        try {
            GuideActivityFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isActivityGone()) {
                return objects;
            }
            Context context = fragment.getContext();

            // toUpperCase uses the default locale; under a Turkish locale, for example, "i"
            // becomes a dotted capital I. The && short-circuits, so the compass is checked only
            // when the required hardware is present. Any exception leaves objects null.
            objects = new Object[]{GuideQueries.getSelectedGuideName(SharePostDao.getInstance(context)).toUpperCase(Locale.getDefault()),
                    AppUtils.hasRequiredHardware(context) && AppUtils.hasCompass(context)
            };

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return objects;
    }

}
