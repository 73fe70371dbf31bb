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

    AccommodationLookupTask(BaseMtripFragment basemtripfragment)
    {
        super();
        fragment = basemtripfragment;
    }

    protected final Object doInBackground(Object aobj[])
    {
        return Poi.hasAccommodationPois(SharePostDao.getInstance(fragment.getContext()));
    }

    protected final void onPostExecute(Object obj)
    {
        obj = (Boolean)obj;
        super.onPostExecute(obj);
        if (!fragment.isActivityGone())
        {
            if (!((Boolean) (obj)).booleanValue())
            {
                obj = fragment;
                AppNavigator.showPoiFragment(-1, 102, 900000, com.velbevik.guides.R.string.Private_Place, ((BaseMtripFragment) (obj)).getChildFragmentManager(), true);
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
