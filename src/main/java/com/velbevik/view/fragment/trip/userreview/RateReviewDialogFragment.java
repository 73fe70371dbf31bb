/*
 * Shows a full-screen dialog where the user rates and describes one point of interest, then saves
 * the review locally and asks for a sync. showReviewDialog puts the POI id in the arguments. The
 * loader started in onActivityCreated reads the stored review for that id in the background, and
 * onLoadFinished copies it into the rating bar, text box and title. Tapping validate runs the
 * WaitingButton task: canStart checks the inputs, saveReview fills in the loaded review and saves
 * it off the main thread, and handleResult either reports failure or syncs and dismisses.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.UserReview;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.poi.ReviewQueries;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class RateReviewDialogFragment extends BaseDialogFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<UserReview>, BaseDialogFragment.DialogCallback {

    /**
     * The review object read by the loader. saveReview updates and saves this same object, so it
     * must be set before a save can succeed. onStartLoading also uses it to tell whether the first
     * read has happened.
     */
    private UserReview review;
    private EditText descriptionEdit;
    private RatingBarWithView ratingBar;
    private TextView poiNameView;
    private View validateButton;

    private WaitingButton waitingButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rate_review_activity_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new DismissClickListener(this));
        poiNameView = (TextView) view.findViewById(R.id.poiNameTextView);
        descriptionEdit = (EditText) view.findViewById(R.id.reviewET);
        ratingBar = (RatingBarWithView)view.findViewById(R.id.ratingBarWV);

        validateButton = view.findViewById(R.id.validateBtn);
        validateButton.setEnabled(true);
        waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
        // With auto end switched off, handleResult calls endLoading itself, and only on failure;
        // on success the dialog is dismissed instead.
        waitingButton.setAutoEndLoading(false);
        waitingButton.setWaitingTask(new WaitingButton.WaitingTask() {

            @Override
            public void onCancelled() {
            }

            @Override
            public boolean onTaskFinished(Object result) {
                return handleResult((ApiResponse<String>) result);
            }

            @Override
            public Object doInBackground() {
                return saveReview();
            }

            @Override
            public boolean canStart() {
                // A negative position means no star is selected; a loaded rating of 0 also maps to
                // -1 in onLoadFinished.
                if (ratingBar.getRatingPosition() < 0) {
                    ((BaseMtripActivity) getActivity()).showInfo(R.string.Please_rate_this_place_by_taping_on_the_stars);
                    return false;
                } else if (!hasDescription(descriptionEdit.getText().toString(), 1)) {
                    AppNavigator.showOkMessageDialog((BaseMtripActivity) getActivity(), getString(R.string.The_description_must_have_at_least_decimalValue__characters, 1));
                    return false;
                }
                return true;
            }

            private ApiResponse<String> saveReview() {
                ApiResponse<String> response = new ApiResponse<String>();
                getClass().getName();
                new Diagnostics();
                try {
                    // One timestamp is shared by createdAt and updatedAt, so a first save gets
                    // equal values.
                    long nowTs = TimeUtils.currentMillis();

                    // A createdAt below 1 counts as never saved. A review saved before keeps its
                    // first creation time, and only updatedAt moves.
                    if (review.createdAt < 1) {
                        review.createdAt = nowTs;
                    }

                    review.updatedAt = nowTs;
                    review.text = descriptionEdit.getText().toString();
                    // The bar position is zero-based while the stored rating starts at 1: the
                    // fourth star, position 3, saves rating 4. canStart has already refused
                    // negative positions.
                    review.rating = Math.max(0, ratingBar.getRatingPosition()) + 1;
                    // The author comes from the stored user info at save time, replacing the user
                    // id read from the row.
                    review.user_id = AppPreferences.getInstance(getContext()).loadUserInfo(getContext()).userId;

                    UserReview savedReview = review;
                    SharePostDao.getInstance(getContext());
                    AppSettings.reset();
                    savedReview.voyage_id = -1;
                    IndexImporter.getInstance(getContext()).save(review, true);
                    // 201 is set only after save returns; an exception skips it and is only
                    // logged.
                    response.statusCode = 201;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return response;
            }

            private boolean handleResult(ApiResponse<String> result) {
                // The task finishes after the background save, when the dialog may already be
                // detached; nothing is touched then.
                if (isActivityUnavailable()) {
                    return false;
                }

                try {
                    // A failed save (e.g. validate before the stored review was read) keeps the
                    // dialog open, so validate can be tapped again, and says so.
                    if (result == null || !result.isSuccessful()) {
                        waitingButton.endLoading();
                        ((BaseMtripActivity) getActivity()).showInfo(R.string.An_error_has_occured__please_try_later);
                        return false;
                    }
                    // Offline, no sync is requested and no toast is shown; the dialog still closes
                    // below.
                    if (AppUtils.isNetworkConnected(getContext())) {
                        SyncScheduler.sendSyncAction(getContext(), 455);
                        GuideUtils.showShortToast(getActivity(), getString(R.string.Done));
                    }
                    dismiss();
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return false;
            }
        });

    }

    private boolean hasDescription(String desc, int min) {
        return desc != null && desc.length() > 0;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen("Rate review activity");

        // Loader id 0 is the only loader here, and onDestroy destroys the same id. No args are
        // passed because the POI id is read from the fragment arguments.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the loader first means no later onLoadFinished reaches the views cleared
        // below.
        getLoaderManager().destroyLoader(0);
        review = null;
        descriptionEdit = null;
        ratingBar = null;
        poiNameView = null;
        validateButton = null;
        waitingButton = null;
    }

    public static void showReviewDialog(FragmentManager fragmentManager, int poiIdShare) {
        // Any dialog already shown under this class tag is dismissed first, so only one rating
        // dialog is open. The same tag is used for show.
        dismissDialog(fragmentManager, RateReviewDialogFragment.class.toString());

        RateReviewDialogFragment dialogFragment = new RateReviewDialogFragment();
        dialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // The loader reads this key both to select the row and as the loaded review's id.
        args.putInt("ID_POI_KEY", poiIdShare);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, RateReviewDialogFragment.class.toString());
    }


    @Override
    public androidx.loader.content.Loader<UserReview> onCreateLoader(int id, Bundle args) {
        return new androidx.loader.content.AsyncTaskLoader(getContext()) {
            @Override
            public UserReview loadInBackground() {
                UserReview review = new UserReview();
                Cursor cursor = null;
                try {
                    // The POI id from the arguments selects the row. With an empty cursor, an
                    // unfilled UserReview is returned rather than null.
                    cursor = ReviewQueries.getPoiReviewCursor(SharePostDao.getInstance(RateReviewDialogFragment.this.getContext()), RateReviewDialogFragment.this.getArguments().getInt("ID_POI_KEY"));
                    if (cursor != null && cursor.moveToFirst()) {
                        review.id = RateReviewDialogFragment.this.getArguments().getInt("ID_POI_KEY");
                        review.name = cursor.getString(cursor.getColumnIndex("ZA_ZNAME_TRADUCTION"));
                        review.text = cursor.getString(cursor.getColumnIndex("ZA_USER_REVIEW"));
                        review.poiIdShare = cursor.getInt(cursor.getColumnIndex("ZA_ZIDSHARE"));
                        review.rating = cursor.getInt(cursor.getColumnIndex("ZA_ZRATING"));
                        // Columns are looked up by name on each read. saveReview later replaces
                        // the user_id read here with the current user.
                        review.user_id = cursor.getInt(cursor.getColumnIndex("ZR_ZIDSHARE"));
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    // Closing in finally releases the cursor even when a getter throws.
                    AppUtils.closeCursor(cursor);
                }
                return review;
            }

            @Override
            public void onStartLoading() {
                super.onStartLoading();
                // Reads the stored review once: a later start (back from another app) keeps
                // what was typed since.
                if (takeContentChanged() || RateReviewDialogFragment.this.review == null) {
                    forceLoad();
                }
            }

        };
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<UserReview> loader, UserReview data) {
        if (isActivityUnavailable()) {
            return;
        }
        this.review = data;
        if (this.review == null) {
            ratingBar.setRating(-1);
            poiNameView.setText("");
        } else {
            // Stored ratings start at 1 while the bar is zero-based: rating 4 shows position 3.
            // Rating 0 gives max(0, 0) - 1 = -1, an empty bar that canStart refuses.
            ratingBar.setRating(Math.max(0, review.rating) - 1);
            descriptionEdit.setText(StringUtils.nullToEmpty(review.text));
            poiNameView.setText(StringUtils.nullToEmpty(review.name));
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<UserReview> loader) {
        if (isActivityUnavailable()) {
            return;
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onDialogConfirmed(int dialogId, String tag, Object data) {

    }

    @Override
    public void onDialogCancelled(int dialogId, String tag, Object data) {

    }
}
