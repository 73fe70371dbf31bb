/*
 * Shows documents in a full-screen dialog, listed from a locally stored JSON index, and lets the
 * user add, open or delete them. loadData reads the index into DocumentItem objects, createAdapter
 * wraps them in a DocumentsAdapter, and onLoadFinished updates the edit button, empty placeholder
 * and spinner. Adding runs addDocument, PermissionDialog, onDialogAction, onActivityResult and
 * CreateDocumentDialog, whose callback reloads the list. Each row's WaitingButton task deletes on
 * the server, edits the index file and restarts the loader. The editMode flag is shared by the
 * adapter, back-press handler and listener classes; view fields live from onViewCreated to
 * onDestroy.
 */
package com.velbevik.view.fragment.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbevik.AppNavigator;
import com.velbevik.api.DocumentApi;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.PermissionDialog;
import com.velbevik.view.fragment.dialog.RecyclerBaseFragment;
import com.velbevik.view.fragment.dialog.document.model.DocumentItem;
import com.velbevik.view.travel.TravelActions;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Receives CreateDocumentDialog's creation callback and PermissionDialog's chosen action, both
 * shown as child dialogs of this fragment.
 */
public class GuideDocumentsFragment extends RecyclerBaseFragment implements CreateDocumentDialog.DocumentCreatedListener, PermissionDialog.DialogActionListener{

    /**
     * True while rows may show delete buttons; changed only through setEditMode, which keeps the
     * header buttons and add menu in step with it.
     */
    boolean editMode;
    /**
     * Set from the isLockedTravel argument in onCreate; when true, editing and adding show the
     * travelers-only message instead.
     */
    boolean lockedTravel;
    private BoomMenuButton menuButton;

    private View backButton;
    private TextView editButton;
    private View noDocumentView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // In edit mode the back key only leaves edit mode, so a first press restores browsing and
        // a second press closes the dialog.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if(editMode) {
                    setEditMode(false);
                } else {
                    super.onBackPressed();
                }
            }
        };

        dialog.setCancelable(true);
        // Window features must be requested before content is added, so this runs while the dialog
        // is built; the zero ColorDrawable gives a transparent window background.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    protected final class DocumentsAdapter extends RecyclerView.Adapter {
        private final ArrayList<DocumentItem> documents;

        private DocumentsAdapter(@NonNull ArrayList<DocumentItem> documents) {
            this.documents = documents;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            return new DocumentViewHolder((inflater.inflate(R.layout.guide_voyage_documents_description, parent, false)));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DocumentViewHolder h = (DocumentViewHolder) holder;
            // The position comes from the RecyclerView and lies below getItemCount, so getDocument
            // returns a real item here.
            DocumentItem item = getDocument(position);

            h.document = item;

            String description = item.description;
            String name = item.name;

            // Empty values are hidden and their text cleared, so a recycled holder never shows the
            // previous row's name or description.
            if (!StringUtils.isEmpty(description)) {
                h.descriptionView.setVisibility(View.VISIBLE);
                h.descriptionView.setText(description);
            } else {
                h.descriptionView.setVisibility(View.GONE);
                h.descriptionView.setText("");
            }

            if (!StringUtils.isEmpty(name)) {
                h.nameView.setVisibility(View.VISIBLE);
                h.nameView.setText(name);
            } else {
                h.nameView.setVisibility(View.GONE);
                h.nameView.setText("");
            }

            // The delete button appears only for a logged-in user's own, positively numbered
            // document in edit mode: with userId 7, creatorId 7, id 12 and editMode true it shows;
            // with id 0 or creatorId 8 it stays hidden.
            if (h.userId > 0 && item.creatorId == h.userId && item.id > 0 && editMode) {
                h.deleteButton.setVisibility(View.VISIBLE);
            } else {
                h.deleteButton.setVisibility(View.GONE);
            }
        }

        @Override
        public long getItemId(int position) {
            DocumentItem item = getDocument(position);
            if (item != null) {
                return item.id;
            }
            return super.getItemId(position);
        }

        @Override
        public int getItemCount() {
            if (documents != null) {
                return documents.size();
            }
            return 0;
        }

        /**
         * Returns null for positions at or past the end; only the upper bound is checked, so the
         * position must not be negative.
         */
        private DocumentItem getDocument(int position) {
            if (documents != null && position < documents.size()) {
                return documents.get(position);
            }
            return null;
        }
    }

    @Override
    public RecyclerView.Adapter createAdapter(Object data) {
        return new DocumentsAdapter((ArrayList<DocumentItem>) data);
    }

    @Override
    public int getLayoutId() {
        return R.layout.document_list_layout;
    }

    @Override
    public int getColumnCount() {
        return 33;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object result) {
        final ArrayList<DocumentItem> resultList = (ArrayList<DocumentItem>) result;
        super.onLoadFinished(loader, resultList);
        // The base class receives the list first; if the activity is gone, the views below are not
        // touched.
        if(isActivityUnavailable()) return;

        // noData is true for a null or empty result: an empty list hides the edit button and shows
        // the placeholder, a list of one document does the opposite.
        boolean noData = !(resultList != null && resultList.size() > 0);
        editButton.setVisibility(noData ? View.GONE : View.VISIBLE);
        noDocumentView.setVisibility(noData ? View.VISIBLE : View.GONE);

        // Leaves edit mode when the list becomes empty, for example after deleting the last
        // document; otherwise the back button would stay hidden while the edit button is gone.
        if(editMode && noData) {
            setEditMode(false);
        }

        refreshLayout.setRefreshing(false);
    }

    @Override
    public Object loadData() {
        return readDocumentList();
    }

    public static void launch(androidx.fragment.app.FragmentManager fragmentManager, boolean lockedTravel){
        // Dismisses any instance already shown under the same tag, so only one documents dialog is
        // open at a time.
        BaseDialogFragment.dismissDialog(fragmentManager, GuideDocumentsFragment.class.getName());

        GuideDocumentsFragment fragment = new GuideDocumentsFragment();
        Bundle args = new Bundle();
        // The flag travels in the arguments bundle so onCreate can read it back, including after
        // the fragment is recreated.
        args.putBoolean("isLockedTravel", lockedTravel);
        fragment.setArguments(args);
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        fragment.show(fragmentManager, GuideDocumentsFragment.class.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments mean an unlocked travel.
        lockedTravel = getArguments() != null && getArguments().getBoolean("isLockedTravel");
    }

    @Override
    public void onDialogAction(int flag) {
        // Flags 0, 1 and 2 start image picking, photo capture and document picking; each result
        // returns through onActivityResult, and other flags are ignored.
        switch (flag) {
            case 0:
                AppNavigator.pickImageContent(GuideDocumentsFragment.this);
                break;
            case 1:
                AppNavigator.takePhotoWithPermission(GuideDocumentsFragment.this);
                break;
            case 2:
                AppNavigator.pickDocument(GuideDocumentsFragment.this);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Codes 81 and 812 take the picked content Uri from the returned intent, which may
                // be null.
                case 81:
                case 812:
                    if (data != null) {
                        uploadFile(data.getData());
                    }
                    break;
                // Code 84 ignores the intent; the image path is read from the activity's session
                // data and turned into a file Uri.
                case 84:
                    File img = new File(((BaseMtripActivity) getActivity()).getSessionData().getString("C_IMAGE_FILE_NAME_", ""));
                    Uri uri = AppUtils.getFileUri(getContext(), img);

                    uploadFile(uri);
                    break;
            }
        }
    }

    private void uploadFile(Uri uri){
        // Opens CreateDocumentDialog as a child dialog; once it reports a new document,
        // onDocumentCreated reloads the list.
        CreateDocumentDialog.launch(getChildFragmentManager(), uri);
    }

    @Override
    public void onDocumentCreated() {
        reloadDocuments();
    }

    /**
     * Shows the spinner, then restarts the loader so loadData runs again and onLoadFinished later
     * stops the spinner and rebinds the rows.
     */
    void reloadDocuments(){
        refreshLayout.setRefreshing(true);
        getLoaderManager().restartLoader(getLoaderId(), null, GuideDocumentsFragment.this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanedState) {
        super.onViewCreated(view, savedInstanedState);
        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new DismissClickListener(GuideDocumentsFragment.this));
        editButton = view.findViewById(R.id.editBtnTV);
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new EditClickListener(GuideDocumentsFragment.this));
        noDocumentView = view.findViewById(R.id.noDocumentLL);
        noDocumentView.setOnClickListener(new NoDocumentClickListener(GuideDocumentsFragment.this));
        menuButton = view.findViewById(R.id.bmb);
        // The layout may lack the add menu, so it is configured only when present.
        if(menuButton != null){
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setPiecePlaceEnum(com.nightonke.boommenu.Piece.PiecePlaceEnum.DOT_1);
            menuButton.setButtonPlaceEnum(com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum.SC_1);

            final Context c = getContext();
            Typeface headline = FontUtils.getTypeface(R.style.Headline, c);
            int mainColor = ContextCompat.getColor(c, R.color.mainColor);
            int mainPressedColor = ContextCompat.getColor(c, R.color.mainColor_pressed);

            // A tap on the menu button itself calls addDocument; the builder below adds one
            // labelled button to it.
            menuButton.setOnClickListener(new AddButtonClickListener(GuideDocumentsFragment.this));
            TextOutsideCircleButton.Builder builder = new TextOutsideCircleButton.Builder();
            builder.iconText = ":";
            builder.iconTypeface = headline;
            builder = (TextOutsideCircleButton.Builder) builder.normalColor(mainColor).highlightedColor(mainPressedColor).normalTextRes(R.string.Add);
            builder.buttonId = R.string.Add;
            builder.iconSize = AppUtils.DEFAULT_ICON_SIZE;
            menuButton.addBuilder(builder);
        }

        refreshLayout = view.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // The pull distance needed to trigger a refresh comes from a pixel value cached in the
        // session data.
        refreshLayout.setDistanceToTriggerSync(((BaseMtripActivity) getActivity()).getSessionData().dp150Px);
        refreshLayout.setOnRefreshListener(new RefreshListener(GuideDocumentsFragment.this));
    }

    /**
     * Builds DocumentItem objects from the JSON array in the index for trip key -1, skipping
     * entries without a url. Any exception is logged and the items built so far are returned, so a
     * damaged entry midway yields a shorter list instead of an error.
     */
    private ArrayList<DocumentItem> readDocumentList() {
        ArrayList<DocumentItem> list = new ArrayList<>();

        try {
            Context context = getContext();
            int tripKey = -1;
            SharePostDao.getInstance(context);

            AppSettings.getInstance();

            File folder = new File(StoragePaths.getInstance(context).getIndexPath(tripKey));

            if (!folder.exists()) {
                return list;
            }

            org.json.JSONArray documents = StringUtils.readSession(folder);

            for (int i = 0; i < documents.length(); i++) {
                org.json.JSONObject doc = documents.getJSONObject(i);

                if(doc.has("url")) {
                    int id = doc.optInt("id");
                    // The local file name derives from the id: id 42 gives doc_42 in the download
                    // directory.
                    String filename = "doc_" + id;
                    String url = doc.optString("url");
                    String directory = StoragePaths.getInstance(SharePostDao.getInstance(context).context).getDownloadDir();
                    DocumentItem item = new DocumentItem(id);

                    item.type = DocumentItem.typeOf(url);
                    item.name = doc.optString("name");
                    item.description= doc.optString("description");
                    item.directory = directory;
                    item.fileName = filename;
                    item.url = url;
                    item.tripId = tripKey;
                    // index is the position in the raw JSON array, not in this list: with entries
                    // [no url, url] the second item gets index 1 but list position 0.
                    item.index = i;
                    item.creatorId = doc.optInt("creator_id");

                    list.add(item);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }

        return list;
    }

    @Override
    public void onDestroy() {
        // View references are dropped here, so setEditMode and reloadDocuments must not run after
        // destroy.
        super.onDestroy();
        editButton = null;
        backButton = null;
        menuButton = null;
        noDocumentView = null;
        refreshLayout = null;
    }

    /**
     * Switches between edit and browse state: the back button is hidden while editing, the adapter
     * is rebound so onBindViewHolder shows or hides delete buttons, and the add menu is hidden
     * during editing.
     */
    void setEditMode(boolean edit){
        if (edit) {
            editButton.setText("T");
            backButton.setVisibility(View.INVISIBLE);
        }else{
            backButton.setVisibility(View.VISIBLE);
            editButton.setText(getString(R.string.edit_icon));
        }

        editMode = edit;

        if(recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        menuButton.setVisibility(edit ? View.GONE : View.VISIBLE);
    }

    final void addDocument(){
        // Without a connection the activity shows the error and nothing else happens.
        if(!((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) return;

        if (lockedTravel) {
            TravelActions.showTravelersOnlyMessage(getActivity());
        } else {
            // PermissionDialog reports the user's choice back through onDialogAction.
            PermissionDialog.show(getChildFragmentManager(), false, true);
        }
    }

    /**
     * Row view holder: keeps the bound document, opens it on tap and runs deletion through the
     * row's WaitingButton.
     */
    final class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public DocumentItem document;

        public final TextView descriptionView;
        public final TextView nameView;
        final View deleteButton;
        int userId;

        public DocumentViewHolder(View itemView) {
            super(itemView);
            Context ctx = itemView.getContext();

            // The user id is read once when the holder is created, not on each bind, and is
            // compared with creatorId in onBindViewHolder.
            userId = AppPreferences.getInstance(ctx).loadUserInfo(ctx).userId;
            descriptionView = itemView.findViewById(R.id.descriptionTV);
            nameView = itemView.findViewById(R.id.nameTV);
            itemView.setOnClickListener(this);
            deleteButton = itemView.findViewById(R.id.deleteBtn);

            ((WaitingButton) itemView.findViewById(R.id.waitingDeleteBtn)).setWaitingTask(new WaitingButton.WaitingTask() {
                @Override
                public void onTaskStarted() {
                    deleteButton.setEnabled(false);
                }

                @Override
                public Object doInBackground() {
                    return deleteInBackground();
                }

                @Override
                @SuppressWarnings("unchecked")
                public boolean onTaskFinished(Object response) {
                    return handleResult((ApiResponse<String>) response);
                }

                private ApiResponse<String> deleteInBackground(){
                    try {
                        // Reads the document bound when the task runs; its trip id and document id
                        // select both the server call and the index file.
                        DocumentItem mDocument = document;
                        Context context = getContext();
                        ApiResponse<String> response = DocumentApi.deleteDocument(context, mDocument.tripId, mDocument.id);

                        if(response != null) {
                            // A document already gone on the server counts as deleted
                            if(response.isSuccessful() || response.statusCode == HttpURLConnection.HTTP_NOT_FOUND ) {
                                // Code that later reads statusCode sees 200 for a document the
                                // server no longer had.
                                if(response.statusCode == HttpURLConnection.HTTP_NOT_FOUND) response.statusCode = HttpURLConnection.HTTP_OK;

                                File f = new File(StoragePaths.getInstance(context).getIndexPath(mDocument.tripId));
                                org.json.JSONArray documents = StringUtils.readSession(f);
                                int index = -1;
                                // Finds the first entry with the deleted id: for ids 5, 9 and 12,
                                // deleting 9 gives index 1.
                                for (int i = 0; i < documents.length(); i++) {
                                    org.json.JSONObject entry = documents.optJSONObject(i);
                                    if (entry != null && entry.optInt("id") == mDocument.id) {
                                        index = i;
                                        break;
                                    }
                                }

                                // Removes the raw file entry whose id matches the document.
                                // Removal is skipped if no such entry is found. The
                                // file is rewritten in either case.
                                if(index >= 0 && index < documents.length()) {
                                    documents.remove(index);
                                }
                                StringUtils.writeFile(f.getAbsolutePath(), documents.toString());
                            }
                        }

                        return response;
                    }catch (Exception ex){
                        AppUtils.logError(ex, false);
                        return null;
                    }
                }

                private boolean handleResult(ApiResponse<String> response){
                    deleteButton.setEnabled(true);
                    // The list reloads whatever the outcome. The error dialog appears for a null
                    // or unsuccessful response.
                    getLoaderManager().restartLoader(getLoaderId(), null, GuideDocumentsFragment.this);

                    Analytics.logEvent("delete document");

                    if (response == null || !response.isSuccessful()) {
                        AppNavigator.showCancelDialog(getActivity(), getString(R.string.Cannot_delete_your_document___Please_try_again));
                    }

                    SyncScheduler.startForcedSync(getContext(), false, false, false);
                    return false;
                }

                @Override
                public boolean allowCancel() {
                    return true;
                }
            });
        }

        /**
         * Does nothing if the activity is gone or the list is not set up; otherwise the dialog is
         * dismissed after acting.
         */
        @Override
        public void onClick(View v) {
            if(isActivityUnavailable() || recyclerView == null) return;

            // Types 2, 1, 11 and 4, and type 3 on Lollipop or later, open in the in-app document
            // activity under the extra key facebook-session; every other type is opened as a file
            // or URL.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && document.type == 3)
                || document.type == 2
                || document.type == 1 || document.type == 11 || document.type == 4) {
                final FragmentActivity activity = getActivity();
                final int index = getAdapterPosition();
                final Intent intent = new Intent(activity, GuideVoyageDocumentsActivity.class);
                intent.putExtra("facebook-session", index);

                AppNavigator.launchSingleTopActivity(activity, true, intent);
            }else{
                String directory = document.directory;
                String filename = document.fileName;
                String url = document.url;
                // Documents with a non-negative id are looked up directly in their directory,
                // negative ids under its tmp subfolder: id 42 with file doc_42 gives
                // directory/doc_42.
                File file = document.id >= 0 ?
                        new File(directory + "/" + filename) :
                        new File(directory + "/tmp/" + filename);

                if (file.exists()) {
                    try {
                        Intent dataintent = new Intent(Intent.ACTION_VIEW);
                        dataintent.setDataAndType(AppUtils.getFileUri(getContext(), file), AppUtils.getMimeType(url));
                        // The viewer gets read permission on the file Uri and, with no-history,
                        // leaves no entry in the back stack.
                        dataintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        dataintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(dataintent);
                    } catch (ActivityNotFoundException ex) {
                        // With no app able to show the file, or no local copy, the document's URL
                        // opens in the browser instead.
                        AppNavigator.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
                    }
                } else {
                    AppNavigator.openUrlInBrowser(url, (BaseMtripActivity) getActivity());
                }
            }
            dismiss();
        }
    }
}
