/*
 * Runs a background database check for accommodation points of interest, then opens one of two
 * screens on the main thread. doInBackground asks Poi.hasAccommodationPois through the shared
 * SharePostDao instance. onPostExecute does nothing once the host activity is gone; otherwise it
 * either shows a POI fragment in the fragment's child manager or launches the accommodation browse
 * through GuideLauncher.
 */
package com.velbevik.view.fragment.trip;

import android.os.AsyncTask;

import com.velbevik.AppNavigator;
import com.velbevik.model.BrowseSubject;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.Poi;
import com.velbevik.view.fragment.BaseMtripFragment;

final class AccommodationLookupTask extends AsyncTask
{
    final BaseMtripFragment fragment;

    AccommodationLookupTask(BaseMtripFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    protected final Object doInBackground(Object params[])
    {
        return Poi.hasAccommodationPois(SharePostDao.getInstance(fragment.getContext()));
    }

    protected final void onPostExecute(Object result)
    {
        result = (Boolean)result;
        super.onPostExecute(result);
        // The query ran off the main thread, so the activity may have gone meanwhile, and both
        // branches need it.
        if (!fragment.isActivityGone())
        {
            if (!((Boolean) (result)).booleanValue())
            {
                // No accommodation rows: the POI fragment is shown for the same id 900000 that the
                // other branch opens.
                result = fragment;
                AppNavigator.showPoiFragment(-1, 102, 900000, com.velbevik.guides.R.string.Private_Place, ((BaseMtripFragment) (result)).getChildFragmentManager(), true);
                return;
            } else
            {
                GuideLauncher.openWithType(900000, fragment.getActivity(), true, BrowseSubject.ACCOMODATION);
                return;
            }
        } else
        {
            return;
        }
    }
}
