/*
 * Full-screen dialog that shows one document by choosing a viewer fragment from the document's
 * type and placing it in a child container. The static entry points put the URL, title, path, file
 * name, flags and segment into arguments. onViewCreated turns them into a DocumentData and either
 * shows the viewer at once or, for encrypted documents, leaves that to onActivityCreated. That
 * later step loads data through VccService in the background, stores it as blobData and only then
 * builds the viewer. Back and share taps are handled by separate listener classes, and the share
 * listener reads this dialog's document field.
 */
package com.velbevik.view.fragment.document;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.api.VccService;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.download.DocumentData;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.document.model.DocumentItem;
import com.velbevik.view.fragment.pdf.PdfViewerFragment;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;

public class DocumentDialog extends BaseDialogFragment {

    /**
     * Package-private so ShareClickListener can read it. It is built in onViewCreated and set to
     * null in onDestroy.
     */
    DocumentData document;

    /**
     * Set in onViewCreated and read in onActivityCreated, which the fragment lifecycle calls after
     * onViewCreated.
     */
    private boolean encrypted = false;

    /**
     * Plain documents use segment -1, no segment type, and both the encrypted and front flags
     * false, so the background load is never started for them.
     */
    public static void showDocument(FragmentManager fragmentManager, String name, String url, String disk, String fileName) {
        showSegmentDocument(fragmentManager, -1, null, name, url, disk, fileName, false, false);
    }

    /**
     * The "disk" argument becomes the document path and fileName becomes the image file name,
     * under the keys that onViewCreated reads back.
     */
    public static void showSegmentDocument(FragmentManager fragmentManager, int segmentId, String segmentType,
                                           String name, String url, String disk, String fileName,
                                           boolean encrypted, boolean isFront) {
        dismissDialog(fragmentManager, DocumentDialog.class.getName());
        DocumentDialog dialog = new DocumentDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle documentBundle = new Bundle();
        documentBundle.putString("url_doc", url);
        documentBundle.putString("title_doc", name);
        documentBundle.putString("path_doc", disk);
        documentBundle.putString("file_name_doc", fileName);
        documentBundle.putBoolean("isEncrypted", encrypted);
        documentBundle.putBoolean("isFront", isFront);
        documentBundle.putInt("segmentId", segmentId);
        documentBundle.putString("segmentType", segmentType);
        dialog.setArguments(documentBundle);
        dialog.show(fragmentManager, DocumentDialog.class.getName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.trackScreen("Document");

        // Only encrypted documents get a viewer here; the others already got one in onViewCreated.
        if (encrypted) {
            new AsyncTask<Void, Object, String>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
                }

                @Override
                protected String doInBackground(Void[] voids) {
                    return loadSegmentData();
                }

                @Override
                protected void onPostExecute(String data) {
                    super.onPostExecute(data);
                    // If the activity is gone the task returns before postArg and before any
                    // dialog or fragment change.
                    if (isActivityUnavailable()) return;

                    ((BaseMtripActivity) getActivity()).postArg(145);
                    // A null result, meaning a failed or unsuccessful request, shows the no-card
                    // message, and no viewer is added.
                    if (StringUtils.isEmpty(data)) {
                        AppNavigator.showMessageDialog(getActivity().getSupportFragmentManager(), getString(R.string.OK), getString(R.string.No_virtual_credit_card_available__), R.string.No_virtual_credit_card_available__);
                    } else {
                        // The document is null once onDestroy has run, in which case the loaded
                        // data is dropped.
                        if (document != null) {
                            try {
                                document.blobData = data;
                                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                                // Type 11 viewers take blobData from their arguments, so the blob
                                // must be stored before createViewer is called.
                                transaction.replace(R.id.fragment_container_document, DocumentDialog.createViewer(document));
                                transaction.commit();
                            } catch (Exception e) {
                                AppUtils.logError(e, false);
                            }
                        }
                    }
                }

                // Reads segmentId and segmentType from the arguments and returns the response body
                // only when the request succeeds; otherwise, or on an exception, it returns null.
                private String loadSegmentData() {
                    try {
                        Context context = getContext();
                        Bundle seg = getArguments();
                        SharePostDao.getInstance(getContext());
                        AppSettings.getInstance();
                        ApiResponse<String> vccResp = VccService.getVccList(seg.getInt("segmentId"), seg.getString("segmentType"), context);
                        if (vccResp != null && vccResp.isSuccessful()) return vccResp.body;
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    return null;
                }
            }.execute();

        }
    }

    /**
     * Maps the document type to a viewer with its arguments: 1 to a photo view, 3 to the PDF
     * viewer, 2 and 4 to a text view, 11 to a double-photo view that receives blobData and no
     * path, and any other type to the unsupported view. A null document gives null.
     */
    public static Fragment createViewer(DocumentData document) {
        if (document == null) {
            return null;
        }

        Fragment fragment = null;
        Bundle argument = null;
        switch (document.type) {
            case 1:
                fragment = new GuideVoyageDocumentsActivity.PhotoFragment();
                argument = new Bundle();
                argument.putString("imageFileName", document.imageFileName);
                argument.putString("path", document.path);
                argument.putString("url", document.url);
                fragment.setArguments(argument);
                break;
            case 3:
                // Below Lollipop, type 3 falls back to the unsupported view with the same
                // arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fragment = new PdfViewerFragment();
                    argument = new Bundle();
                    argument.putString("imageFileName", document.imageFileName);
                    argument.putString("path", document.path);
                    argument.putString("url", document.url);
                    argument.putString("title", document.title);
                    fragment.setArguments(argument);
                } else {
                    fragment = new GuideVoyageDocumentsActivity.UnsupportedDocumentFragment();
                    argument = new Bundle();
                    argument.putString("imageFileName", document.imageFileName);
                    argument.putString("path", document.path);
                    argument.putString("url", document.url);
                    argument.putString("title", document.title);
                    fragment.setArguments(argument);
                }
                break;
            case 2:
            case 4:
                fragment = new GuideVoyageDocumentsActivity.TextDocumentFragment();
                argument = new Bundle();
                argument.putString("imageFileName", document.imageFileName);
                argument.putString("path", document.path);
                argument.putString("url", document.url);
                fragment.setArguments(argument);
                break;
            case 11:
                fragment = new GuideVoyageDocumentsActivity.DoublePhotosFragment();
                argument = new Bundle();
                argument.putString("imageFileName", document.imageFileName);
                argument.putString("url", document.url);
                argument.putString("blobData", document.blobData);
                fragment.setArguments(argument);
                break;
            default:
                fragment = new GuideVoyageDocumentsActivity.UnsupportedDocumentFragment();
                argument = new Bundle();
                argument.putString("imageFileName", document.imageFileName);
                argument.putString("path", document.path);
                argument.putString("url", document.url);
                argument.putString("title", document.title);
                fragment.setArguments(argument);
                break;
        }

        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.document_dialog, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

        Bundle documentBundle = getArguments();
        document = new DocumentData();

        // The type is derived from the URL, not passed in, so a URL whose type is not recognised
        // ends in the default viewer.
        String url = documentBundle.getString("url_doc");

        document.title = documentBundle.getString("title_doc");
        document.type = DocumentItem.typeOf(url);
        document.imageFileName = documentBundle.getString("file_name_doc");
        document.front = documentBundle.getBoolean("isFront");
        document.encrypted = documentBundle.getBoolean("isEncrypted");
        document.url = url;
        document.path = documentBundle.getString("path_doc");

        // Encrypted documents hide the share button and show only the title until the background
        // load finishes.
        if (document.encrypted) {
            // Encrypted documents are loaded in onActivityCreated
            encrypted = true;
            view.findViewById(R.id.shareBtn).setVisibility(View.GONE);
            TextView title = view.findViewById(R.id.titleNumberOfPage);
            title.setText(document.title);
        } else {
            // Building and committing the viewer is wrapped so that a failure is logged rather
            // than thrown from view creation.
            view.findViewById(R.id.shareBtn).setOnClickListener(new ShareClickListener(this));
            try {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container_document, createViewer(document));
                transaction.commit();
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        document = null;
        GuideUtils.runGc();
    }
}
