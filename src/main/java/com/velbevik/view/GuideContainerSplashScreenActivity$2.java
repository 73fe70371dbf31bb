package com.velbevik.view;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.poi.ColumnQuery;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/**
 * Ensures the bundled database exists, applies the saved language and syncs the selected guide's
 * assets. Exceptions are swallowed, so finishLoading always follows.
 */
final class GuideContainerSplashScreenActivity$2 extends AsyncTask<Void, Void, Integer> {
   final GuideContainerSplashScreenActivity activity;

   GuideContainerSplashScreenActivity$2(GuideContainerSplashScreenActivity activity) {
      this.activity = activity;
   }

   private Integer loadAppData() {
      try {
         Context context = this.activity.getApplicationContext();
         this.getClass().getName();
         new Diagnostics();
         // Read before markLaunched below, so it reflects this launch. An exception before that
         // leaves the launched flag unset.
         this.activity.mapDataReady = AppPreferences.isFirstLaunch(context);
         String basePath = StoragePaths.forContext(context).basePath;
         String dbFile = basePath + "/" + StoragePaths.getDataFileName(context);
         File dbFileObj = new File(dbFile);
         boolean dbExists = dbFileObj.exists();
         // A database file without the done flag counts as incomplete and is replaced. The flag is
         // set only after the unzip succeeds.
         if(dbExists && !AppPreferences.isDbDone(context)) {
            dbFileObj.delete();
            dbExists = false;
         }

         if(!dbExists) {
            InputStream dataFileStream = activity.getAssets().open("data/" + StoragePaths.getDataFileName(context));
            // The asset is copied to "<dbFile>.zip", then unpacked into basePath.
            StringUtils.copyAssetToFile(dataFileStream, dbFile + ".zip");
            StringUtils.unzip(dbFile + ".zip", basePath, true, null, null);
            AppPreferences.markDbDone(context);
         }

         SharePostDao dao = SharePostDao.getInstance(this.activity.getApplicationContext());
         String savedLanguage = ColumnQuery.getSavedLanguage(dao);
         if(ColumnQuery.needsLanguageUpdate(dao, savedLanguage)) {
            this.activity.session.setLanguage(savedLanguage);
            this.activity.setLocale(new Locale(savedLanguage));
         }
         String[] config = GuideQueries.getSelectedGuideInfo(SharePostDao.getInstance(this.activity.getApplicationContext()));
         // Null means no guide is selected and the sync is skipped. [0] is the name, [1] the id.
         if(config != null) {
            String guideName = config[0];
            String guideId = config[1];
            GuideCatalog.syncGuideAssets(guideName, guideId, context);
         }
         AppPreferences.markLaunched(context);

      } catch (Exception e) {
         AppUtils.logError(e, false);
      }
      return null;
   }

   @Override
   protected Integer doInBackground(Void[] params) {
      return this.loadAppData();
   }

   @Override
   protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      GuideContainerSplashScreenActivity.finishLoading(activity);
   }
}
