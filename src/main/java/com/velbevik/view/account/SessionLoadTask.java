/*
 * Prepares a guide session off the main thread after the login screen receives fbMode 122, then
 * hands over to StartStateTask. loadSession selects the first key of the mtrip_guides list, resets
 * the first-run and pending-sync flags, rebuilds trips, prepares the content index and returns the
 * download state. onPostExecute starts StartStateTask when that state is successful or not
 * complete.
 */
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

final class SessionLoadTask
    extends AsyncTask {
  final BaseLoginActivity activity;
  final boolean           showErrorDialog;

  SessionLoadTask(BaseLoginActivity activity) {
    super();
    this.activity = activity;
    showErrorDialog = false;
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    return loadSession();
  }

  @Override
  protected final void onPostExecute(Object result) {
    ApiResult apiResult = (ApiResult) result;
    super.onPostExecute(apiResult);
    try {
      // Once the activity is finishing, nothing more runs. A null result, which comes from an
      // exception in loadSession, starts nothing either.
      if ( activity.isFinishing() ) {
        return;
      }
      if ( ( apiResult != null ) && ( ( apiResult.isSuccess() ) || ( !apiResult.isComplete() ) ) ) {
        new StartStateTask( activity ).execute( new Void[0] );
      }
      if ( ( apiResult != null ) && ( !apiResult.isSuccess() ) ) {
        if ( showErrorDialog ) {
          OfflineStorageUtils.openGuide( activity, apiResult.guideName, false, -1, false );
        }
      }
      return;
    } catch ( Exception e ) {
      AppUtils.logError( e, false );
    }
  }

  private ApiResult loadSession() {
    try {
      Context context = activity.getApplicationContext();
      SharePostDao dao = SharePostDao.getInstance( context );
      // Only the first guide key is used. Any exception in these steps is logged and null is
      // returned.
      String guideId = GuideCatalog.listGuideKeys( "mtrip_guides", context ).get( 0 );
      AppConfig.setSubject( guideId, context );
      AppConfig.setFirstRun( false, context );
      AppConfig.setSyncPending( false, context );
      TripQueries.clearAndRebuild( dao );
      // The language is updated only when an account is stored, and only after the trips have been
      // rebuilt.
      if ( AppPreferences.hasAccount( context ) ) {
        AppPreferences.updateLanguageAfterLogin( context, dao );
      }
      GuideQueries.selectGuide( guideId, SharePostDao.getInstance( activity.getApplicationContext() ) );
      IndexImporter indexImporter = IndexImporter.getInstance( context );
      ContentIndex.prepare( indexImporter );
      AccommodationInfo.initialize( indexImporter );
      return OfflineStorageUtils.buildDownloadState( context, guideId, false, -1, false, true, true );
    } catch ( Exception e ) {
      AppUtils.logError( e, false );
    }
    return null;
  }

  @Override
  protected final void onPreExecute() {
    super.onPreExecute();
  }
}
