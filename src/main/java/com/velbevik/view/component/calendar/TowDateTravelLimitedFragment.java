/*
 * Limits the duration dialog to the main voyage. After the activity is created, a background task
 * reads the voyage's date pair and stores its first and second dates as minMillis and maxMillis.
 */
package com.velbevik.view.component.calendar;

import android.os.AsyncTask;
import android.os.Bundle;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.VoyageQueries;

import java.util.Date;

public class TowDateTravelLimitedFragment extends TowDateFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		new AsyncTask<Void, Void, Date[]>(){

			@Override
			protected final Date[] doInBackground(Void... params) {
				return loadTravelLimits();
			}

			@Override
			protected final void onPostExecute(Date[] result) {
				super.onPostExecute(result);
				
				if (isActivityGone())
					return;
				// The limits are reset first, so a failed or null load leaves both at -1; a
				// non-null array needs at least two entries.
				minMillis =-1;
				maxMillis =-1;
				if (result!=null)
				{
					if (result[0]!=null)
						minMillis =result[0].getTime();
					if (result[1]!=null)
						maxMillis =result[1].getTime();
				}
			}

			private Date[] loadTravelLimits() {
				Date[] ret=null;
				try
				{
					ret=VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(getContext())).dates;
				}
				catch (Exception ex){}
				return ret;
			}}.execute();
	}
	
	
}
