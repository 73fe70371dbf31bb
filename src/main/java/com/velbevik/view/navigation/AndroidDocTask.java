/*
 * Shows a document referenced by a deep link. The background step computes a type code from the
 * document URL and downloads the file into the app's base directory if it is not already there.
 * The UI step then picks a viewer from that code. Codes 1, 2, 4, 11, and 3 on Lollipop or later,
 * go to the in-app DocumentDialog. Any other code opens the local file in an external app, or
 * opens the URL in a browser when the file is absent, lies outside the base directory, or no app
 * accepts it. Both steps build the path as baseDir + '/' + documentKey and check it with
 * isInsideBaseDir.
 */
package com.velbevik.view.navigation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.velbevik.AppNavigator;
import com.velbevik.api.FileDownloader;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.document.DocumentDialog;
import com.velbevik.view.fragment.dialog.document.model.DocumentItem;

import java.io.File;
import java.io.IOException;

public final class AndroidDocTask extends AsyncTask {

    final DeepLink deepLink;
    final BaseMtripActivity host;


    public AndroidDocTask(DeepLink deepLink, BaseMtripActivity activity) {
        this.deepLink = deepLink;
        host = activity;

    }


    @Override
    protected final Object doInBackground(Object[] params) {
        return prepareDocument();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // prepareDocument returns -10 after an exception, and -10 matches none of the in-app
        // codes, so it takes the external branch.
        Integer value = (Integer) result;
        super.onPostExecute(value);
        if(host != null) {
            if (!host.isFinishing()) {

                // With a null deep link the background step has already thrown inside its try and
                // returned -10; here the method just stops.
                if(deepLink == null){ return;}

                // Statuts affichés dans la visionneuse interne, les autres ouvrent une application externe
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && value == 3) ||
                        value == 2 ||
                        value == 1 ||
                        value == 11 ||
                        value == 4
                ) {

                    String lang = host.getSessionData().locale.getLanguage();


                    DocumentDialog.showDocument(host.getSupportFragmentManager(), deepLink.getTranslation(lang),
                            deepLink.documentUrl, StoragePaths.getInstance(host.getApplicationContext()).getBaseDir(), deepLink.documentKey);

                }else {
                    // The path is rebuilt here the same way as in prepareDocument, because only
                    // the type code crosses between the two threads.
                    String baseDir = StoragePaths.getInstance(host.getApplicationContext()).getBaseDir();
                    String filePath = baseDir + '/' + deepLink.documentKey;


                    // The containment check comes first, so a documentKey with ".." segments can
                    // never reach startActivity with a file outside the base directory.
                    if (isInsideBaseDir(baseDir, filePath) && new File(filePath).exists()) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // The MIME type is taken from the document URL, not from the local
                            // file name, which is the documentKey.
                            intent.setDataAndType(AppUtils.getFileUri(host.getApplicationContext(), new File(filePath)), AppUtils.getMimeType(deepLink.documentUrl));
                            // NO_HISTORY keeps the external viewer out of the back stack, and the
                            // read grant lets that app open the file URI.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            host.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppNavigator.openUrlInBrowser(deepLink.documentUrl, host);
                        }

                    } else {
                        AppNavigator.openUrlInBrowser(deepLink.documentUrl, host);
                    }
                }
            }
        }
    }

    private Integer prepareDocument() {


        try {
            // The type code is computed before any file work, so it is returned whether or not a
            // download happens.
            int status = DocumentItem.typeOf(deepLink.documentUrl);
            String baseDir = StoragePaths.getInstance(host.getApplicationContext()).getBaseDir();
            String filePath =
                    baseDir + '/' + deepLink.documentKey;

            // A download happens only when the file is missing, both the key and the URL are
            // non-empty, and the path stays inside the base directory. An existing file is reused
            // as is.
            if (!(new File(filePath)).exists() && !StringUtils.isEmpty(deepLink.documentKey) && !StringUtils.isEmpty(deepLink.documentUrl)
                    && isInsideBaseDir(baseDir, filePath)) {
                FileDownloader.download(deepLink.documentUrl, filePath, host.getApplicationContext());
            }


            return status;

        } catch (Exception e) {

            AppUtils.logError(e, false);

        }

        return -10;
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. The prefix always ends with a
     * separator, so base /files does not match /files2/x, and the length test rejects the base
     * directory itself. Example: key "../x" under /files resolves to /x and fails.
     */
    private static boolean isInsideBaseDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir + '/').getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

}
