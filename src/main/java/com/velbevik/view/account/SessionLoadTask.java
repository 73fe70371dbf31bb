package com.velbevik.view.account;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.model.content.ContentIndex;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

/**
 * Runs in the background: switches to the first catalogue guide, rebuilds trip data, restores a
 * saved session, and prepares the content index. Then it hands over to StartStateTask.
 */
final class SessionLoadTask
    extends AsyncTask {
  final BaseLoginActivity activity;
  final boolean           showErrorDialog;

  SessionLoadTask(BaseLoginActivity paramBaseLoginActivity) {
    super();
    this.activity = paramBaseLoginActivity;
    // Always false here, so onPostExecute never calls openGuide.
    showErrorDialog = false;
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    return loadSession();
  }

  @Override
  protected final void onPostExecute(Object result) {
    ApiResult localApiResult = (ApiResult) result;
    super.onPostExecute(localApiResult);
    try {
      if ( activity.isFinishing() ) {
        return;
      }
      // Continues when the result is a success or is not complete. A null result, which is what
      // any exception in loadSession produces, stops here.
      if ( ( localApiResult != null ) && ( ( localApiResult.isSuccess() ) || ( !localApiResult.isComplete() ) ) ) {
        new StartStateTask( activity ).execute( new Void[0] );
      }
      if ( ( localApiResult != null ) && ( !localApiResult.isSuccess() ) ) {
        if ( showErrorDialog ) {
          OfflineStorageUtils.openGuide( activity, localApiResult.guideName, false, -1, false );
        }
      }
      return;
    } catch ( Exception localException ) {
      AppUtils.logError( localException, false );
    }
  }

  private ApiResult loadSession() {
    try {
      Context localContext = activity.getApplicationContext();
      SharePostDao mDao = SharePostDao.getInstance( localContext );
      // Uses the first key of "mtrip_guides". An empty list throws, is logged, and the task
      // returns null.
      String mGuideId = GuideCatalog.listGuideKeys( "mtrip_guides", localContext ).get( 0 );
      AppConfig.setSubject( mGuideId, localContext );
      AppConfig.setFirstRun( false, localContext );
      AppConfig.setSyncPending( false, localContext );
      TripQueries.clearAndRebuild( mDao );
      // The session is restored only when an account is saved.
      if ( AppPreferences.hasAccount( localContext ) ) {
        AppPreferences.updateLanguageAfterLogin( localContext, mDao );
      }
      GuideQueries.selectGuide( mGuideId, SharePostDao.getInstance( activity.getApplicationContext() ) );
      IndexImporter mDb = IndexImporter.getInstance( localContext );
      ContentIndex.prepare( mDb );
      AccommodationInfo.initialize( mDb );
      return OfflineStorageUtils.buildDownloadState( localContext, mGuideId, false, -1, false, true, true );
    } catch ( Exception localException ) {
      AppUtils.logError( localException, false );
    }
    return null;
  }

  @Override
  protected final void onPreExecute() {
    super.onPreExecute();
  }
}
