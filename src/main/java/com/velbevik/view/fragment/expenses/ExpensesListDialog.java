/*
 * Shows the current user's expenses as a full-screen list grouped into sections, with
 * swipe-to-delete and an emailed expense report. Loader 0 reads expenses from the local database
 * in the background, and onLoadFinished wraps them in a new ExpenseAdapter; refreshReceiver
 * restarts that loader when a broadcast carries mode 8. Sending runs through waitingSendButton:
 * canStart opens SendReportDialog, onDialogCancelled stores the email text and starts the task,
 * buildReport fetches and packages the data, and onTaskFinished either sends at once or uploads
 * the receipts archive first, with ExpenseReportSendTask making the final request.
 */
package com.velbevik.view.fragment.expenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.api.ExpenseApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.http.ApiResponse;
import com.velbevik.guides.R;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.voyage.expense.Expense;
import com.velbevik.voyage.expense.ExpenseColumn;
import com.velbevik.voyage.expense.ExpenseRepository;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.S3Uploader;
import com.velbevik.tools.StringUtils;
import com.velbevik.time.TimeUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.adapter.decorator.OffsetStickyHeaderDecoration;
import com.velbevik.view.adapter.decorator.SectionAdapter;
import com.velbevik.view.component.IconExpenseTextView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.SendReportDialog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

public class ExpensesListDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<Expense>>, BaseDialogFragment.DialogCallback, ErrorMessages.Callback, ExpenseFilterDialog.FilterListener {

    /**
     * Loaded lazily by computeTotal and kept for later totals; while no rate is available for the
     * locale it stays null and the total stays empty.
     */
    private CurrencyRate currencyConverter;
    /**
     * Shared by every row in onBindViewHolder, which sets its currency before each format. If
     * creating it in onCreate failed it is null, and the exception this raises in onBindViewHolder
     * falls back to printing the plain number.
     */
    private NumberFormat currencyFormat;
    View coordinatorView;
    /**
     * Only broadcasts with this action reach refreshReceiver, which is registered in onResume and
     * removed in onPause.
     */
    private final IntentFilter intentFilter = new IntentFilter("ba6.com.mtrip.guides");
    StickyListHeadersRecyclerGridView expenseList;
    private SwipeRefreshLayout swipeRefresh;
    WaitingButton waitingSendButton;
    private TextView totalAmountView;
    private View filterButton;
    private View emptyView;
    /**
     * Drives both the database ordering and the section headers built in queryExpenses; onCreate
     * replaces this default from preferences and onDestroy clears it.
     */
    ExpenseColumn sortOrder = ExpenseColumn.DATE;
    /**
     * -1 means no trip id has been resolved yet; getTripId checks for it.
     */
    private int tripId = -1;
    private OffsetStickyHeaderDecoration headerDecoration;
    /**
     * Handed to ExpenseRepository.importExpenses while a report is built; when a transfer
     * completes it redraws every row, provided the dialog is still attached.
     */
    private TransferListener uploadListener = new TransferListener() {
        @Override
        public void onStateChanged(int id, TransferState state) {
            if (state == TransferState.COMPLETED && !isActivityUnavailable()) {
                expenseList.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onError(int id, Exception ex) {
        }
    };

    /**
     * Dismisses a previous instance shown under the same tag, then shows a new full-screen one
     * with an empty argument bundle.
     */
    public static void show(FragmentManager fm) {
        BaseDialogFragment.dismissDialog(fm, ExpensesListDialog.class.toString());
        ExpensesListDialog dialog = new ExpensesListDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(fm, ExpensesListDialog.class.toString());
    }

    private void showEmailDialog(String expenseId) {
        EmailDialog.showDialog(getChildFragmentManager(), expenseId);
    }

    /**
     * Reacts to the fbMode int extra: 8 reloads the list from the database through loader 0, 88
     * shows the connection error snackbar, and a missing extra reads as -1 and is ignored. Nothing
     * is touched once the activity is unavailable.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActivityUnavailable()) return;
            if (intent.getIntExtra("fbMode", -1) == 8) {
                getLoaderManager().restartLoader(0, null, ExpensesListDialog.this);
            } else if (coordinatorView != null && intent.getIntExtra("fbMode", -1) == 88) {
                Snackbar mSnackbar = Snackbar
                        .make(coordinatorView, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "support@company.example"), Snackbar.LENGTH_SHORT);
                mSnackbar.show();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast reaches a paused dialog.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying loader 0 stops further onLoadFinished calls. The fields nulled below make the
        // null checks in onLoadFinished, getItemCount and the report callbacks return early
        // instead of touching dead views.
        getLoaderManager().destroyLoader(0);
        if (expenseList != null) {
            expenseList.release();
        }
        expenseList = null;
        swipeRefresh = null;
        headerDecoration = null;
        totalAmountView = null;
        currencyConverter = null;
        waitingSendButton = null;
        emptyView = null;
        currencyFormat = null;
        filterButton = null;
        sortOrder = null;
        uploadListener = null;
        coordinatorView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences preferences = AppPreferences.getInstance(getContext());
        // A missing preference reads as 0 and goes through ExpenseColumn.fromLabelRes; setSortOrder
        // writes the same key.
        sortOrder = ExpenseColumn.fromLabelRes(preferences.readInt("CURRENT_EXPENSE_ORDER", 0));
        try {
            currencyFormat = NumberFormat.getCurrencyInstance(preferences.locale);
            // Dropping the minimum digit counts lets amounts print without forced leading or
            // trailing zeros; this one format is reused for every row.
            currencyFormat.setMinimumIntegerDigits(0);
            currencyFormat.setMinimumFractionDigits(0);
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen("Expense");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expenses_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorView = view.findViewById(R.id.myCoordinatorLayout);
        View backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(new BackClickListener(this));
        filterButton = view.findViewById(R.id.filterBtn);
        filterButton.setOnClickListener(new FilterClickListener(this));
        emptyView = view.findViewById(R.id.emptyViewLL);
        emptyView.setOnClickListener(new EmptyViewClickListener(this));
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // A 128 dp pull, converted to pixels for this display, is needed before a refresh fires.
        swipeRefresh.setDistanceToTriggerSync(AppUtils.convertDpToPx(128, getResources().getDisplayMetrics()));
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        expenseList = view.findViewById(R.id.recyclerViewList);
        expenseList.setItemAnimator(new DefaultItemAnimator());
        expenseList.setHasFixedSize(true);
        expenseList.setLayoutManager(new LinearLayoutManager(getContext()));
        final int leftMargin = (int) getResources().getDimension(R.dimen.dip_margin_left_nav);
        // Adds spacing around expense rows. Headers return before any offset is set, and the -1
        // index appends this decoration after any existing ones.
        expenseList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int pos = parent.getChildAdapterPosition(view);
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter instanceof SectionAdapter) {
                    final SectionAdapter sectionAdapter = (SectionAdapter) adapter;
                    if (sectionAdapter.isHeader(pos)) return;
                }
                final ExpenseAdapter expenseAdapter = (ExpenseAdapter) parent.getAdapter();
                final Expense entry = expenseAdapter.getExpense(pos);
                // spacing below entries that are not the last one before a section header
                if (entry != null && !entry.synced) {
                    outRect.bottom = leftMargin;
                }
                outRect.left = 0;
                outRect.right = 0;
                // Because headers return above, the top margin applies only when position 0 is an
                // expense row; with a sectioned order the first row is a header and gets none.
                if (pos == 0) {
                    outRect.top = leftMargin;
                }
            }
        }, -1);
        // Swipes are handled by ExpenseSwipeCallback, which reaches this dialog's adapter through
        // expenseList.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ExpenseSwipeCallback(this));
        itemTouchHelper.attachToRecyclerView(expenseList);
        View addButton = view.findViewById(R.id.addBtn);
        addButton.setOnClickListener(new AddClickListener(this));
        totalAmountView = view.findViewById(R.id.totalAmountTV);
        waitingSendButton = view.findViewById(R.id.waitingSendBtn);
        // With automatic ending off, the button keeps loading until endLoading is called by
        // ExpenseReportSendTask, ExpenseUploadListener or the failure branch of onTaskFinished.
        waitingSendButton.setAutoEndLoading(false);
        waitingSendButton.setWaitingTask(new WaitingButton.WaitingTask<ApiResponse<ExpenseReportData>>() {
            // Never lets the button start the task itself: after the connection check it opens
            // SendReportDialog prefilled with the saved email text and returns false. The reply
            // comes back through onDialogCancelled, which stores the text and calls
            // startLoading(true).
            @Override
            public boolean canStart() {
                if (!((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet))
                    return false;
                DialogFragment dialog = SendReportDialog.newInstance(getString(R.string.Send_the_expense_report_to_tow_points_), AppPreferences.getInstance(getContext()).readStringPersistent("KY_EX_T_S_DATA", ""), 32, getString(R.string.email_address));
                dialog.show(getChildFragmentManager(), SendReportDialog.class.toString());
                return false;
            }

            @Override
            public ApiResponse<ExpenseReportData> doInBackground() {
                return buildReport();
            }

            // Refreshes this trip's expenses from the server, packs the receipts and returns the
            // report data with a status: 200 when an archive must be uploaded, 201 when there are
            // no receipts, and 401 when the fetch, the import or the copy failed.
            private ApiResponse<ExpenseReportData> buildReport() {
                ApiResponse<ExpenseReportData> apiResponse = new ApiResponse<>();
                getClass().getName();
                new Diagnostics();
                try {
                    Context context = getContext();
                    AppPreferences preferences = AppPreferences.getInstance(context);
                    // Resetting the fetch time to -1 first means a failed fetch leaves it below 2,
                    // so the next opening of the dialog forces a sync.
                    preferences.setLong("LAST_EXPENSE_FETCH", -1L);
                    int localVoyageId = getTripId();
                    ApiResponse<String> response = ExpenseApi.listExpenses(localVoyageId, context);
                    int ownerId = preferences.loadUserInfo(context).userId;
                    ExpenseReportData report = new ExpenseReportData();
                    int status = 401;
                    if (response != null && response.isSuccessful()) {
                        // The import result seeds success; a failed receipt copy below also turns
                        // it false through &=.
                        boolean success = ExpenseRepository.importExpenses(SharePostDao.getInstance(getContext()), new org.json.JSONObject(response.body), localVoyageId, ownerId, context, uploadListener);
                        preferences.setLong("LAST_EXPENSE_FETCH", System.currentTimeMillis());
                        // For owner 7 and trip 3 the remote key is
                        // user_pictures/7/voyages/3/receipts.zip and the local file is
                        // receipts_7_3.zip under the storage base directory.
                        report.title = String.format("user_pictures/%d/voyages/%d/receipts.zip", ownerId, localVoyageId);
                        report.localFilePath = StoragePaths.getInstance(context).baseDir + "/receipts_" + ownerId + "_" + localVoyageId + ".zip";
                        final String remoteFilePath = StoragePaths.getInstance(context).receiptFilePath(localVoyageId, ownerId);
                        final String localFilePath = report.localFilePath;
                        File f = new File(localFilePath);
                        // Any archive left by an earlier report is deleted before a new one is
                        // copied.
                        f.delete();
                        boolean hasReceipts = ExpenseRepository.hasReceipts(SharePostDao.getInstance(getContext()), localVoyageId, ownerId);
                        if (!hasReceipts) {
                            // Without receipts the remote archive under the same key is deleted
                            // and nothing is copied; with receipts the archive at receiptFilePath
                            // is copied to the local path for upload.
                            S3Uploader.getClient(context).deleteObject("cdn.company.example", report.title);
                        } else {
                            success &= StringUtils.copyFile(remoteFilePath, localFilePath);
                        }
                        // The email text, trip id and locale language go into the report for
                        // ExpenseReportSendTask.
                        report.emailText = preferences.readStringPersistent("KY_EX_T_S_DATA", "");
                        report.tripId = localVoyageId;
                        report.language = preferences.locale.getLanguage();
                        apiResponse.body = report;
                        // 200: the receipts archive has to be uploaded first, 201: no receipts to upload
                        if (success) {
                            status = hasReceipts ? 200 : 201;
                        } else {
                            status = 401;
                        }
                    }
                    // If an exception is thrown, this assignment is skipped and the response goes
                    // back with only what the steps before the exception set.
                    apiResponse.statusCode = status;
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                return apiResponse;
            }

            // Status 201 sends the report at once; otherwise the local archive is uploaded under
            // the report's title key with authenticated-read access, and ExpenseUploadListener
            // sends the report when the upload completes. A failure, or a missing body, ends the
            // loading state and shows the send error.
            @Override
            public boolean onTaskFinished(ApiResponse<ExpenseReportData> apiResponse) {
                final Context context = getContext();
                // Checked before any view or string is used, since the report may finish after the
                // dialog is gone.
                if (isActivityUnavailable()) return false;
                try {
                    if (apiResponse != null && apiResponse.isSuccessful() && apiResponse.body != null) {
                        if (apiResponse.statusCode == 201) {
                            new ExpenseReportSendTask(ExpensesListDialog.this, apiResponse.body).execute();
                        } else {
                            ObjectMetadata metadata = new ObjectMetadata();
                            metadata.setContentType("application/zip");
                            TransferUtility transferUtility = TransferUtility.builder().s3Client(S3Uploader.getClient(context)).context(context).build();
                            final TransferObserver observer = transferUtility.upload("cdn.company.example", apiResponse.body.title, new File(apiResponse.body.localFilePath), metadata, CannedAccessControlList.AuthenticatedRead);
                            observer.setTransferListener(new ExpenseUploadListener(ExpensesListDialog.this, apiResponse.body));
                        }
                    } else {
                        if (waitingSendButton != null) waitingSendButton.endLoading();
                        Snackbar mSnackbar = Snackbar
                                .make(coordinatorView, getString(R.string.There_was_an_error_while_sending_your_expense_report), Snackbar.LENGTH_SHORT);
                        mSnackbar.show();
                    }
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                return false;
            }

            @Override
            public void onCancelled() {
            }
        });
        try {
            Context context = getContext();
            AppPreferences preferences = AppPreferences.getInstance(context);
            long lastFetch = preferences.getLong("LAST_EXPENSE_FETCH", -1L);
            boolean forceRefresh = AppUtils.isNetworkConnected(context);
            if (forceRefresh) {
                // A sync is forced only when online and the last fetch is unset or failed (below
                // 2) or at least 600 seconds old: a fetch 300 s ago gives no sync, and the loader
                // still shows the local data.
                forceRefresh = lastFetch < 2 || TimeUtils.secondsBetween(lastFetch, System.currentTimeMillis()) >= 600;
            }
            getLoaderManager().initLoader(0, null, this);
            // The spinner stays until onLoadFinished clears it.
            swipeRefresh.setRefreshing(true);
            if (forceRefresh) SyncScheduler.sendSyncAction(getContext(), 8);
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
    }

    public final int getTripId() {
        if (tripId == -1) {
            SharePostDao.getInstance(getContext());
            AppSettings.getInstance();
            tripId = -1;
        }
        return tripId;
    }

    @Override
    public void onDialogCancelled(int requestCode, String input, Object data) {
        // Request code 570139 is handled here: the entered text is saved under the key that
        // canStart and buildReport read, then the report task starts. Other codes go to the
        // hosting activity.
        if (requestCode == 570139) {
            AppPreferences.getInstance(getContext()).writeStringPersistent("KY_EX_T_S_DATA", input);
            waitingSendButton.startLoading(true);
        } else {
            ((BaseMtripActivity) getActivity()).onDialogCancelled(requestCode, input, data);
        }
    }

    @Override
    public void onDialogConfirmed(int requestCode, String input, Object data) {

    }

    @Override
    public void onDialogDismissed(int requestCode) {

    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @NonNull
    @Override
    public Loader<ArrayList<Expense>> onCreateLoader(int id, Bundle args) {
        // Each start of the loader runs queryExpenses again, because onStartLoading forces a load
        // without checking for a cached result.
        return new AsyncTaskLoader<ArrayList<Expense>>(getContext()) {

            @Override
            public ArrayList<Expense> loadInBackground() {
                return queryExpenses();
            }

            @Override
            public void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            // Builds a flat list in which synthetic header entries come before each new section
            // label. A header has pending set, a negative status that serves as its header id, and
            // the label as its text. Before a header is added, the previous entry gets synced set,
            // so the spacing decoration leaves it without bottom space. For DATE rows formatted A,
            // A, B the result is header(-101), e1, e2, header(-102), e3, with e2 marked synced.
            private ArrayList<Expense> queryExpenses() {
                ArrayList<Expense> finalList = new ArrayList<>();
                Cursor cursor = null;
                try {
                    Context context = ExpensesListDialog.this.getContext();
                    cursor = ExpenseRepository.queryExpenses(SharePostDao.getInstance(ExpensesListDialog.this.getContext()), sortOrder, AppPreferences.getInstance(context).loadUserInfo(context).userId);
                    // section headers get negative ids counting down from -101
                    int pos = -100;
                    // Labels already used; a label seen earlier never gets a second header, so
                    // rows stay grouped only as far as the database order from queryExpenses keeps
                    // equal labels together.
                    ArrayList<String> labelContainer = new ArrayList<>();
                    while (cursor != null && cursor.moveToNext()) {
                        Expense expense = ExpenseRepository.fromCursor(cursor);
                        if (sortOrder != null) {
                            switch (sortOrder) {
                                case DATE:
                                    // Rows without a date get no header and fall under the
                                    // previous section.
                                    if (expense.date != null) {
                                        String monthLabel = AppUtils.getDateFormat(context).format(expense.date);
                                        if (!labelContainer.contains(monthLabel)) {
                                            Expense e = new Expense();
                                            e.status = --pos;
                                            e.pending = true;
                                            e.label = monthLabel;
                                            if (finalList.size() > 0) {
                                                finalList.get(finalList.size() - 1).synced = true;
                                            }
                                            finalList.add(e);
                                            labelContainer.add(monthLabel);
                                        }
                                    }
                                    break;
                                case PAYMENT_METHOD:
                                    String payment = expense.paymentMode.name;
                                    if (StringUtils.isEmpty(payment))
                                        payment = getString(R.string.Other);
                                    if (!labelContainer.contains(payment)) {
                                        Expense e = new Expense();
                                        e.status = --pos;
                                        e.pending = true;
                                        e.label = payment;
                                        if (finalList.size() > 0) {
                                            finalList.get(finalList.size() - 1).synced = true;
                                        }
                                        finalList.add(e);
                                        labelContainer.add(payment);
                                    }
                                    break;
                                case CURRENCY:
                                    String label = expense.currency.name;
                                    if (!labelContainer.contains(label)) {
                                        Expense e = new Expense();
                                        e.status = --pos;
                                        e.pending = true;
                                        e.label = label;
                                        if (finalList.size() > 0) {
                                            finalList.get(finalList.size() - 1).synced = true;
                                        }
                                        finalList.add(e);
                                        labelContainer.add(label);
                                    }
                                    break;
                                // Other orders, TYPE among them, produce no header entries.
                                default:
                                    break;
                            }
                        }
                        finalList.add(expense);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    AppUtils.closeCursor(cursor);
                }
                return finalList;
            }
        };
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<Expense>> loader, ArrayList<Expense> data) {
        // Every load replaces the adapter, so undo state from the previous adapter is not carried
        // over. The sticky-header decoration is built for each new adapter, and the previous one
        // is first removed from expenseList.
        if (isActivityUnavailable()) return;
        // These fields are nulled in onDestroy, so a late result is dropped.
        if (expenseList == null) return;
        if (swipeRefresh == null) return;
        swipeRefresh.setRefreshing(false);
        ExpenseAdapter adapter = new ExpenseAdapter(data);
        expenseList.setAdapter(adapter);
        if (headerDecoration != null) {
            expenseList.removeItemDecoration(headerDecoration);
            headerDecoration = null;
        }
        // Placed at index 0, ahead of the spacing decoration added in onViewCreated.
        headerDecoration = new OffsetStickyHeaderDecoration(adapter, 0, 456);
        expenseList.addItemDecoration(headerDecoration, 0);
        // The total is recomputed after every load, since the set of expenses may have changed.
        loadTotal();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<Expense>> loader) {
        // Drops the adapter so the list no longer holds the loader's data.
        if (isActivityUnavailable()) return;
        else if (expenseList != null) expenseList.setAdapter(null);
    }

    /**
     * Computes the grand total off the UI thread and shows it. The send button is enabled only
     * when a positive total was formatted, because computeTotal returns an empty string for a zero
     * or negative amount, a missing converter or an error.
     */
    void loadTotal() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return computeTotal();
            }

            @Override
            protected void onPostExecute(Object result) {
                String total = (String) result;
                super.onPostExecute(total);
                if (isActivityUnavailable()) return;
                if (total != null && totalAmountView != null) {
                    totalAmountView.setText(total);
                    waitingSendButton.setEnabled(!StringUtils.isEmpty(total));
                }
            }

            private String computeTotal() {
                try {
                    if (currencyConverter == null)
                        currencyConverter = CurrencyRate.loadForLocale(SharePostDao.getInstance(getContext()));
                    if (currencyConverter == null) return "";
                    Context context = getContext();
                    // Sums the current user's expenses for this trip, converted through
                    // currencyConverter; a sum of 42.5 shows as the Total string, then ": ~", then
                    // 42.5 formatted in the converter's currency.
                    double amount = ExpenseRepository.sumTotal(SharePostDao.getInstance(getContext()), getTripId(), AppPreferences.getInstance(context).loadUserInfo(context).userId, currencyConverter);
                    if (amount > 0) {
                        return getString(R.string.Total) + ": ~" + GuideUtils.getCachedCurrencyFormat(context, currencyConverter.name).format(amount);
                    }
                } catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                return "";
            }
        }.execute();
    }

    /**
     * Null orders are ignored. The label resource id is written under the key onCreate reads, so the
     * order survives reopening the dialog.
     */
    @Override
    public void setSortOrder(ExpenseColumn order) {
        if (isActivityUnavailable()) return;
        if (order == null) return;
        ((BaseMtripActivity) getActivity()).getSessionData().writeInt("CURRENT_EXPENSE_ORDER", order.labelRes);
        sortOrder = order;
        // Restarting loader 0 runs queryExpenses again with the new order and its section headers.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void refreshExpenses() {
        // The spinner is cleared by onLoadFinished once the list reloads.
        if (swipeRefresh == null || isActivityUnavailable()) return;
        swipeRefresh.setRefreshing(true);
        SyncScheduler.sendSyncAction(getContext(), 8);
    }

    void deleteExpense(Expense expense) {
        // ExpenseSaveTask reads only the first element of this one-element array.
        new ExpenseSaveTask(this).execute(new Expense[]{expense});
    }

    void showFilterDialog() {
        ExpenseFilterDialog.show(getChildFragmentManager(), sortOrder);
    }

    void onEmptyViewClicked() {
        showEmailDialog(null);
    }

    void requestSync() {
        SyncScheduler.sendSyncAction(getContext(), 8);
    }

    void onAddClicked() {
        showEmailDialog(null);
    }

    /**
     * Report fields filled in by buildReport and carried to the upload listener and the send task;
     * title is the remote object key of the receipts archive.
     */
    static final class ExpenseReportData {
        String localFilePath;
        String emailText;
        String language;
        int tripId;
        String title;

        private ExpenseReportData() {
        }
    }

    /**
     * Adapter over the flat list from queryExpenses, where header entries and expense rows share
     * one list and one position space. It also keeps the swipe state that ExpenseSwipeCallback
     * reads and changes.
     */
    final class ExpenseAdapter extends RecyclerView.Adapter implements SectionAdapter {

        /**
         * Created in onLoadFinished on the main thread, so the delayed removals posted here run on
         * the main looper.
         */
        final Handler handler = new Handler();
        final ArrayList<Expense> items;
        /**
         * Expenses swiped but not yet removed; their rows show the undo button instead of their
         * content.
         */
        List<Expense> undoItems;
        boolean swipeToDelete = true;
        /**
         * Delayed removal runnables, keyed by the swiped expense.
         */
        HashMap<Expense, Runnable> pendingRemovals = new HashMap<>();

        private ExpenseAdapter(ArrayList<Expense> items) {
            this.items = items;
            undoItems = new ArrayList<>();
        }

        ExpensesListDialog getOwner() {
            return ExpensesListDialog.this;
        }

        /**
         * Headers and rows share positions in this flat list, so the position is returned
         * unchanged.
         */
        @Override
        public int getHeaderIndex(int position) {
            return position;
        }

        @Override
        public boolean isHeader(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public int getPositionInSection(int adapterPosition) {
            return adapterPosition;
        }

        @Override
        public boolean isStickyEnabled() {
            // Sticky headers are turned off for the TYPE order, which has no header entries.
            return sortOrder != ExpenseColumn.TYPE;
        }

        /**
         * A header entry returns its negative status, so each section gets its own id; positions
         * outside the list return -200.
         */
        @Override
        public long getItemHeaderId(int position) {
            Expense m = getExpense(position);
            if (m == null) return -200L;
            return m.status;
        }

        /**
         * A single column, matching the LinearLayoutManager.
         */
        @Override
        public int getSpanCount() {
            return 1;
        }

        /**
         * Clears the undo mark along with the row and notifies the removal, so the list animates
         * the row out.
         */
        public void removeItem(int position) {
            Expense expense = items.get(position);
            undoItems.remove(expense);
            if (items.contains(expense)) {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }

        /**
         * -1 marks a position outside the list, 0 a header entry and 1001 an expense row;
         * onCreateViewHolder builds an expense holder for anything but 0.
         */
        @Override
        public int getItemViewType(int position) {
            Expense f = getExpense(position);
            if (f == null)
                return -1;
            if (f.pending)
                return 0;
            return 1001;
        }

        /**
         * Besides counting, each call shows the empty view only when there are no rows and no
         * refresh is running, and shows the filter button only when rows exist.
         */
        @Override
        public int getItemCount() {
            if (items != null) {
                int ct = items.size();
                if (emptyView != null && swipeRefresh != null) {
                    emptyView.setVisibility(ct <= 0 && !swipeRefresh.isRefreshing() ? View.VISIBLE : View.GONE);
                    filterButton.setVisibility(ct > 0 ? View.VISIBLE : View.GONE);
                }
                return ct;
            }
            if (emptyView != null && swipeRefresh != null) {
                emptyView.setVisibility(swipeRefresh.isRefreshing() ? View.GONE : View.VISIBLE);
                filterButton.setVisibility(View.GONE);
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header entries get their label upper-cased; -1 positions are left unbound.
            int type = getItemViewType(position);
            final Expense e = getExpense(position);
            if (type == 0) {
                GuideIAMtripActivity.HeaderHolder vh = (GuideIAMtripActivity.HeaderHolder) holder;
                String label = e.label;
                if (!StringUtils.isEmpty(label)) {
                    vh.titleView.setText(label.toUpperCase());
                } else {
                    vh.titleView.setText("");
                }
            } else if (type != -1) {
                ExpenseViewHolder vh = (ExpenseViewHolder) holder;
                // Rows awaiting removal hide their content and show the undo button; INVISIBLE
                // keeps the content laid out, so the row keeps its height.
                if (undoItems.contains(e)) {
                    vh.itemMainLayout.setVisibility(View.INVISIBLE);
                    vh.undoButton.setVisibility(View.VISIBLE);
                } else {
                    vh.itemMainLayout.setVisibility(View.VISIBLE);
                    vh.undoButton.setVisibility(View.INVISIBLE);
                }
                vh.getClass().getName();
                new Diagnostics();
                // This is the expense that onClick opens.
                vh.expense = e;
                if (e.category != null) {
                    vh.titleView.setText(e.category.name);
                }
                if (e.amount > 0) {
                    // Currency.getInstance throws for an unknown code, and the catch then prints
                    // the plain number, so an amount of 12.5 shows as 12.5.
                    try {
                        if (e.currency != null && e.currency.isValid()) {
                            // currencyFormat is shared, so its currency has to be set before each
                            // format.
                            currencyFormat.setCurrency(Currency.getInstance(e.currency.name));
                            vh.amountView.setText(currencyFormat.format(e.amount));
                        } else {
                            vh.amountView.setText(String.format("%s", e.amount));
                        }
                    } catch (Exception ex) {
                        vh.amountView.setText(String.format("%s", e.amount));
                    }
                }
                vh.vendorView.setText(e.vendor);
                if (e.paymentMode != null) {
                    vh.paymentIconView.setText(e.paymentMode.symbol);
                }
                if (e.currency != null) {
                    vh.currencyView.setText(e.currency.name);
                }
                // Without a receipt the image is cleared, so a recycled holder does not keep an
                // earlier row's photo.
                if (!StringUtils.isEmpty(e.receiptPath)) {
                    Context context = getContext();
                    PictureLoader.load(e.receiptName, e.receiptPath, vh.photoView, StoragePaths.getInstance(context).receiptFilePath(e.voyageId, e.expenseIndex));
                } else {
                    vh.photoView.setImageBitmap(null);
                }
            }
        }

        /**
         * Type 0 gets a header holder; every other type, -1 included, gets an expense holder with
         * its undo click wired to this adapter.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.list_hearder, parent, false);
                return new GuideIAMtripActivity.HeaderHolder(v);
            } else {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.expense_item_layout, parent, false);
                ExpenseViewHolder vh = new ExpenseViewHolder(v);
                vh.undoButton.setOnClickListener(new UndoClickListener(this, vh));
                return vh;
            }
        }

        /**
         * Returns null for negative or out-of-range positions and when there is no list; callers
         * map that to view type -1 or header id -200.
         */
        final Expense getExpense(int position) {
            if (position < 0 || items == null || position >= items.size()) return null;
            return items.get(position);
        }

        @Override
        public long getHeaderId(int position) {
            Expense m = getExpense(position);
            if (m == null) return -200L;
            return m.status;
        }

        /**
         * Header holders built and bound here are used by the sticky header decoration; an
         * out-of-range position binds an empty title.
         */
        @Override
        public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.list_hearder, parent, false);
            return new GuideIAMtripActivity.HeaderHolder(v);
        }

        @Override
        public void bindHeaderViewHolder(RecyclerView.ViewHolder vh, int position) {
            Expense m = getExpense(position);
            GuideIAMtripActivity.HeaderHolder holder = (GuideIAMtripActivity.HeaderHolder) vh;
            if (m != null) {
                String label = m.label;
                if (!StringUtils.isEmpty(label)) {
                    holder.titleView.setText(label.toUpperCase());
                } else {
                    holder.titleView.setText("");
                }
            } else {
                holder.titleView.setText("");
            }
        }
    }

    /**
     * Holds one expense row's views; a tap anywhere on the row opens the email dialog with the
     * bound expense's localId.
     */
    final class ExpenseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final PositionImageView photoView;
        final IconExpenseTextView paymentIconView;
        private final TextView vendorView;
        private final TextView currencyView;
        private final TextView amountView;
        private final TextView titleView;
        public Expense expense;
        private final View undoButton;
        private final View itemMainLayout;

        public ExpenseViewHolder(View view) {
            super(view);
            // The holder is stored as the view's tag, so code that holds only the view can reach
            // it.
            view.setTag(this);
            view.setOnClickListener(this);
            photoView = view.findViewById(R.id.photoIV);
            photoView.setTextSize(AppUtils.convertDpToPx(30, getResources().getDisplayMetrics()));
            photoView.symbol = "g";
            photoView.setTypeface(FontUtils.getIconTypeface(ExpensesListDialog.this.getContext().getApplicationContext()));
            photoView.setImageCallBack(new ImageCallback() {

                @Override
                public void onLoaded() {
                }

                // A failed image load clears the bitmap and keeps the view visible.
                @Override
                public boolean onError() {
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(null);
                    return false;
                }
            });
            titleView = view.findViewById(R.id.poiTitleTV);
            amountView = view.findViewById(R.id.amountTV);
            vendorView = view.findViewById(R.id.vendorTV);
            currencyView = view.findViewById(R.id.currencyTV);
            paymentIconView = view.findViewById(R.id.paymentIconTV);
            undoButton = view.findViewById(R.id.undo_button);
            itemMainLayout = view.findViewById(R.id.item_main_ll);
        }

        @Override
        public void onClick(View v) {
            showEmailDialog(expense.localId);
        }
    }
}
