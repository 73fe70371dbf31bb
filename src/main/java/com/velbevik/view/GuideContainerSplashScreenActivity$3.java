package com.velbevik.view;

import android.os.AsyncTask;
import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;

final class GuideContainerSplashScreenActivity$3 extends AsyncTask<Void, Void, Integer> {
   final GuideContainerSplashScreenActivity activity;

   GuideContainerSplashScreenActivity$3(GuideContainerSplashScreenActivity activity) {
      this.activity = activity;
   }

   private Integer fetchStatus() {
      activity.getApplicationContext();
      try {
         // 200 whenever nothing throws; -1 selects the error dialog.
         return Integer.valueOf(200);
      } catch (Exception e) {
         AppUtils.logError(e, false);
         return Integer.valueOf(-1);
      }
   }

   @Override
   protected Integer doInBackground(Void[] params) {
      return this.fetchStatus();
   }

   @Override
   protected void onPostExecute(Integer result) {
      if(!activity.isFinishing()) {
         if(activity.progressView != null) {
            activity.progressView.setVisibility(View.INVISIBLE);
         }

         // Cancelling this dialog reruns runStartupTasks in the activity.
         if(result == -1) {
            AppNavigator.showTitledDialog(activity, activity.getString(R.string.Contact_us), activity.getString(R.string.try_again), activity.getString(R.string.An_error_has_occured__please_try_later), R.string.An_error_has_occured__please_try_later);
         } else {
            AppNavigator.openTripJournal(activity, activity.mapDataReady);
         }
      }

   }
}
