/*
 * Dialog that takes a document URI, suggests a name for it and uploads it when the user confirms.
 * launch stores the URI string in the arguments, onCreate reads it back, onViewCreated wires the
 * name field and buttons, and onActivityCreated fills in a suggested name in the background
 * through getDocumentName. The waiting button runs createDocument off the main thread, which finds
 * or copies the file, uploads it and appends it to the local document index. handleResponse then
 * notifies a listener or shows an error, and dismisses the dialog. Each local failure path in
 * createDocument returns its own negative status code.
 */
package com.velbevik.view.fragment.document;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.api.DocumentApi;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.LocationPermissionFragment;
import com.velbevik.view.fragment.dialog.document.model.DocumentItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CreateDocumentDialog extends LocationPermissionFragment {

    /**
     * URI of the chosen document as text, read from the "uriUrl" argument in onCreate and cleared
     * in onDestroy.
     */
    private String uriString;
    private EditTextMtrip fileNameView;

    /**
     * Dismisses an earlier dialog under the class-name tag before showing a new one, and passes
     * the URI as a string under "uriUrl", the key onCreate reads.
     */
    public static void launch(FragmentManager fragmentManager, Uri documentUri) {
        BaseDialogFragment.dismissDialog(fragmentManager, CreateDocumentDialog.class.getName());
        Bundle bundle = new Bundle();
        CreateDocumentDialog dialog = new CreateDocumentDialog();
        bundle.putString("uriUrl", documentUri.toString());
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, CreateDocumentDialog.class.getName());
    }

    /**
     * Location is not needed here, so the location callback below is left empty.
     */
    @Override
    public final boolean isLocationRequired() {
        return false;
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.document_create_dialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fileNameView = view.findViewById(R.id.fileNameTV);
        WaitingButton waitingButton = view.findViewById(R.id.createWaitingBtn);
        // The waiting button is enabled only while the name field is not blank, and it is disabled
        // explicitly below until the first edit or the suggested name arrives.
        fileNameView.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                waitingButton.setEnabled(!StringUtils.isBlank(editable));
            }
        });
        view.findViewById(R.id.cancelBtn).setOnClickListener(new CancelClickListener(this));
        // This view is separate from the waiting button: it is disabled when the task starts and
        // re-enabled at the start of handleResponse.
        View createButton = view.findViewById(R.id.createDocumentTV);
        waitingButton.setEnabled(false);

        waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public boolean allowCancel() {
                return true;
            }

            @Override
            public void onTaskStarted() {
                createButton.setEnabled(false);
            }

            // Uses the name text as it is at the moment the task starts, so edits made later are
            // not uploaded.
            @Override
            public Object doInBackground() {
                return createDocument(
                        uriString,
                        StringUtils.asString(fileNameView.getText()),
                        getActivity());
            }

            @Override
            public boolean onTaskFinished(Object result) {
                return handleResponse((ApiResponse) result);
            }

            // Returns false on both of its return paths. If the activity is gone it stops before
            // any message or dismiss, otherwise the dialog is dismissed whether the upload
            // succeeded or failed.
            private boolean handleResponse(final ApiResponse<String> response) {
                createButton.setEnabled(true);
                if (isActivityUnavailable()) return false;
                try {
                    if (response != null && response.isSuccessful()) {
                        // A parent fragment that implements the listener takes precedence, so at
                        // most one listener is told about the new document.
                        if (getParentFragment() instanceof DocumentCreatedListener) {
                            ((DocumentCreatedListener) getParentFragment()).onDocumentCreated();
                        } else if (getActivity() instanceof DocumentCreatedListener) {
                            ((DocumentCreatedListener) getActivity()).onDocumentCreated();
                        }
                        // A forced sync is started after the listener has been notified, and only
                        // on success.
                        SyncScheduler.startForcedSync(getContext(), false, false, false);
                        GuideUtils.showShortToastRes(getActivity(), R.string.Done);
                    } else {
                        // For status -490 the message shows the extension taken from the response
                        // body plus the code. Any other failure, including a null response, gets
                        // the generic message with the code in braces, or empty braces when there
                        // is no response.
                        if (response != null && response.statusCode == -490) {
                            AppNavigator.showCancelMessageDialog((BaseMtripActivity) getActivity(),
                                    getString(R.string.no_extension_found, StringUtils.getExtension(response.body), response.statusCode));
                        } else {
                            AppNavigator.showCancelMessageDialog((BaseMtripActivity) getActivity(),
                                    getString(R.string.We_can_t_create_the_document___Please_try_again__) + "\n {" + (response != null ? response.statusCode : "") + "} ");
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reporting the result falls back to the
                    // connection-failure message and is logged.
                    AppNavigator.showCancelMessageDialog((BaseMtripActivity) getActivity(),
                            getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"));
                    AppUtils.logError(e, GuideUtils.isPastMay2020());
                }
                // Reached after success, after either error dialog, and after the catch block.
                dismiss();
                return false;
            }
        });
    }

    /**
     * Runs on a background thread; filePath arrives as a URI string and is reused to hold the
     * resolved file path. It returns -485 when the URI has no file path and is not a document URI,
     * -484 when the copy fails, the server's own response when the upload is unsuccessful, -487
     * when the upload returns null, and -486 on any exception. On success it returns the upload's
     * status code.
     */
    private static ApiResponse<String> createDocument(String filePath, String customName, Activity activity) {
        final ApiResponse<String> ret = new ApiResponse<>();
        try {
            String fileName = null;
            Uri uri = Uri.parse(filePath);
            Context context = activity.getApplicationContext();
            filePath = AppUtils.getFilePathFromUri(uri, context);
            if (filePath == null) {
                // No direct file path: copy the document content into local storage first
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    fileName = com.velbevik.tools.StringUtils.defaultDocumentName();
                    if (uri.toString().startsWith("content://")) {
                        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                // The display name is reduced to its last path segment by
                                // localFileName before it is used as a file name in the download
                                // directory.
                                fileName = localFileName(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)), fileName);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }
                    // The document content is copied into the download directory under that name,
                    // and the copy is then uploaded like any other local file.
                    filePath = StoragePaths.from(context).getDownloadDir() + "/" + fileName;
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    boolean isCopied = com.velbevik.tools.StringUtils.copyToFile(in, filePath);
                    if (!isCopied) {
                        ret.statusCode = -484;
                        return ret;
                    }
                } else {
                    ret.statusCode = -485;
                    return ret;
                }
            }
            File file = new File(filePath);
            SharePostDao.getInstance(context);
            AppSettings.getInstance();
            // Takes the base name before the last dot, e.g. "trip.plan.pdf" gives "trip.plan" and
            // "notes" stays "notes". A name such as ".hidden" gives an empty base name.
            int start = file.getName().lastIndexOf(".");
            String baseName = (start != -1 ? file.getName().substring(0, start) : file.getName());
            // The uploaded name combines the user's text and the base name, while doc.fileName
            // below keeps the on-disk name with its extension.
            fileName = com.velbevik.tools.StringUtils.buildDocumentName(customName, baseName);
            ApiResponse<String> response = DocumentApi.uploadDocument(fileName, file, context);
            if (response != null && response.isSuccessful()) {
                ret.statusCode = response.statusCode;

                String path = file.getAbsolutePath();
                // Locally created documents get a negative id
                DocumentItem doc = new DocumentItem(-AppSettings.nextId());
                doc.name = fileName;
                doc.fileName = file.getName();
                doc.type = DocumentItem.typeOf(path);
                doc.absolutePath = path;
                doc.segmentId = -1;
                doc.userId = AppPreferences.getUserId(context);

                // Keeps a copy under tmp/doc_ plus the new negative id; the copy's result is not
                // checked.
                StringUtils.copyToFile(new FileInputStream(file), StoragePaths.from(context).getDownloadDir() + "/tmp/doc_" + doc.id);

                // The index for id -1 matches the segmentId of -1 set above. It is read, extended
                // by one entry and written back whole.
                File documentIndex = new File(StoragePaths.from(context).getIndexPath(-1));
                JSONArray session = StringUtils.readSession(documentIndex);
                // Position is one past the entry count read before the append, e.g. 3 existing
                // entries give position 4.
                doc.position = session.length() + 1;
                JSONObject array = new JSONObject();
                array.put("id", doc.id);
                array.put("name", doc.name);
                // The URL refers to the file by name only, under the "mtrip:local/" prefix, not by
                // its absolute path.
                array.put("url", "mtrip:local/" + doc.fileName);
                session.put(array);
                StringUtils.writeFile(documentIndex.getAbsolutePath(), session.toString());
            } else {
                // An unsuccessful server response is returned unchanged, so its status code
                // reaches handleResponse, for example the -490 case.
                if (response != null) return response;
                ret.statusCode = -487;
            }
        } catch (Exception e) {
            ret.statusCode = -486;
            AppUtils.logError(e, true);
        }
        return ret;
    }

    /**
     * Keeps only the last path segment of the provider's display name, e.g. "a/b/c.pdf" becomes
     * "c.pdf". Null, empty, "." and ".." fall back to defaultName.
     */
    private static String localFileName(String displayName, String defaultName) {
        String name = displayName == null ? "" : new File(displayName).getName();
        if (StringUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return defaultName;
        }
        return name;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without arguments uriString stays null, and the background tasks then parse a null
        // string.
        if (getArguments() != null) {
            uriString = getArguments().getString("uriUrl");
        }
    }

    /**
     * Runs after onViewCreated, so fileNameView is already set. An empty result leaves the field
     * as it is, and the guards skip the update when the activity is gone or the dialog has been
     * destroyed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void[] voids) {
                return getDocumentName(uriString, getActivity());
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (isActivityUnavailable()) return;
                if (fileNameView != null && !StringUtils.isEmpty(result)) {
                    fileNameView.setValue(result);
                }
            }
        }.execute();
    }

    /**
     * Returns the file name without its extension for a URI that maps to a file path, and "" when
     * the activity is null, the URI is not a document URI, or an exception is caught.
     */
    private static String getDocumentName(String filePath, Activity activity) {
        if (activity == null) return "";
        try {
            Uri uri = Uri.parse(filePath);
            Context context = activity.getApplicationContext();
            filePath = AppUtils.getFilePathFromUri(uri, context);
            String fileName = null;
            if (filePath == null) {
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    if (uri.toString().startsWith("content://")) {
                        // The content provider's display name is returned as is
                        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }
                } else {
                    return "";
                }
            } else {
                fileName = filePath;
            }
            File file = new File(fileName);
            int start = file.getName().lastIndexOf(".");
            fileName = (start != -1 ? file.getName().substring(0, start) : file.getName());
            return fileName;
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return "";
    }

    /**
     * Clearing fileNameView makes a late name lookup skip its update through the null check in
     * onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        fileNameView = null;
        uriString = null;
    }

    /**
     * Implemented by a parent fragment or activity to learn that an upload succeeded;
     * handleResponse checks the parent fragment first.
     */
    public interface DocumentCreatedListener {
        void onDocumentCreated();
    }
}
