/*
 * Full-screen update and sync screen that hosts a DownloadProgressViewFragment and shows how many
 * suggestions are waiting to be shared, along with the last update text. It wires the update,
 * share, detail and list-shared buttons to their listeners. Counts are loaded on AsyncTask threads
 * and applied only if the activity and views are still present. As a SyncListener it reloads those
 * counts and passes the event up when a child SyncDialog finishes, and as a coupon listener it
 * restarts the app at the splash screen.
 */
package com.velbevik.view.fragment.dialog3;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.CouponCodeDialogFragment;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.fragment.DownloadProgressViewFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class UpdateSyncDialog extends BaseDialogFragment implements BaseDialogFragment.DialogCallback, SyncDialog.SyncListener, CouponCodeDialogFragment.OnCouponConfirmedListener {

    private TextView itemsToShareView;
    private TextView lastUpdateView;

    private View detailButton;
    private View shareButton;
    private View listSharedButton;

    public static void show(final FragmentManager fragmentManager) {
        // check fragment
        BaseDialogFragment.dismissDialog(fragmentManager, UpdateSyncDialog.class.toString());
        // setup dialog and show
        final UpdateSyncDialog f = new UpdateSyncDialog();
        f.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle arguments = new Bundle();
        f.setArguments(arguments);
        // show it
        f.show(fragmentManager, UpdateSyncDialog.class.toString());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Screen tracking runs on each onActivityCreated, before the background check starts.
        Analytics.trackScreen("Update sync");

        // check sync
        new AsyncTask() {

            @Override
            protected final Object doInBackground(final Object[] params) {
                return loadSyncStatus();
            }

            @Override
            protected final void onPostExecute(final Object result) {
                super.onPostExecute(result);
                // The result is the Boolean that loadSyncStatus returns, unboxed here.
                if (!isActivityUnavailable() && ((Boolean) result)) {
                    listSharedButton.setVisibility(View.VISIBLE);
                }
            }

            private Boolean loadSyncStatus() {
                try {
                    // Any exception counts as false, so the button stays hidden.
                    return SharePostDao.getInstance(getContext()).hasPostParams();
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                    return Boolean.FALSE;
                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_update_sync_activity, container);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // button back
        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(UpdateSyncDialog.this));
        // add download progress dynamically
        final FragmentManager frgManager = getChildFragmentManager();
        final FragmentTransaction transaction = frgManager.beginTransaction();
        // Looking the fragment up by tag first avoids adding a second copy when the child fragment
        // manager already holds one, for instance after it restores its fragments on recreation.
        Fragment downloadProgressInjectedFragment = frgManager.findFragmentByTag(DownloadProgressViewFragment.class.toString());
        if (downloadProgressInjectedFragment == null) {
            downloadProgressInjectedFragment = new DownloadProgressViewFragment();
        }
        // A new or not-yet-added fragment goes into dl_fragment_container; one that is already
        // added is only made visible.
        if (!downloadProgressInjectedFragment.isAdded()) {
            transaction.add(R.id.dl_fragment_container, downloadProgressInjectedFragment, DownloadProgressViewFragment.class.toString());
        } else {
            transaction.show(downloadProgressInjectedFragment);
        }
        transaction.commit();
        // btn update
        view.findViewById(R.id.updateTB).setOnClickListener(new UpdateClickListener(UpdateSyncDialog.this));
        lastUpdateView = (TextView) view.findViewById(R.id.lastUpdateTV);
        // share infos
        itemsToShareView = (TextView) view.findViewById(R.id.itemToBeShareTV);
        // btn share
        shareButton = view.findViewById(R.id.shareBtn);
        shareButton.setOnClickListener(new ShareClickListener(UpdateSyncDialog.this));
        // btn detail
        detailButton = view.findViewById(R.id.detailBtn);
        detailButton.setOnClickListener(new DetailClickListener(UpdateSyncDialog.this));
        // This runs before listSharedButton is assigned, which is harmless because
        // refreshSyncStatus uses only the count, detail, share and last update views.
        refreshSyncStatus();

        listSharedButton = view.findViewById(R.id.listSharedBtn);
        listSharedButton.setVisibility(View.GONE);
        listSharedButton.setOnClickListener(new ListSharedClickListener(UpdateSyncDialog.this));
        // hide promo
        view.findViewById(R.id.promoCodeTV).setVisibility(View.GONE);
    }

    private void refreshSyncStatus() {
        new AsyncTask<Void, Void, Object[]>() {

            @Override
            protected final Object[] doInBackground(final Void[] params) {
                return loadStatus();
            }

            @Override
            protected final void onPostExecute(final Object[] result) {
                super.onPostExecute(result);
                // The view fields are cleared in onDestroy, so a task that finishes after that
                // skips all UI work.
                if (isActivityUnavailable() || itemsToShareView == null || detailButton == null || shareButton == null) {
                    return;
                }
                // A null result means loadStatus failed; the badge, buttons and last update text
                // then keep their current state.
                if (result == null || lastUpdateView == null) {
                    return;
                }
                // The count is parsed from result[0]'s string form. A count of 3 shows "3" on the red
                // badge and enables both buttons.
                final int count = Integer.valueOf(result[0].toString());
                itemsToShareView.setText(String.format("%d", count));
                if (count > 0) {
                    itemsToShareView.setBackgroundResource(R.drawable._bkg_button_circle_red);
                    detailButton.setEnabled(true);
                    shareButton.setEnabled(true);
                } else {
                    itemsToShareView.setBackgroundResource(R.drawable._bkg_button_circle_green);
                    detailButton.setEnabled(false);
                    shareButton.setEnabled(false);
                }
                // The last update text is shown only when AppConfig.isEnabled is false, and a null
                // text shows as an empty string.
                if (!AppConfig.isEnabled(getContext())) {
                    lastUpdateView.setText(result[1] != null ? result[1].toString() : "");
                    lastUpdateView.setVisibility(View.VISIBLE);
                } else {
                    lastUpdateView.setVisibility(View.GONE);
                }
            }

            private Object[] loadStatus() {
                try {
                    // Slot 0 holds the pending count and slot 1 the last update text;
                    // onPostExecute reads them by these positions.
                    return new Object[]{
                            SharePostDao.getInstance(getContext()).getPendingSuggestionCount(),
                            GuideUtils.getLastUpdateText(SharePostDao.getInstance(getContext()))
                    };
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lastUpdateView = null;
        detailButton = null;
        itemsToShareView = null;
        lastUpdateView = null;
        shareButton = null;
        listSharedButton = null;
    }

    @Override
    public final void onDialogConfirmed(final int requestId, final String customData, final Object bundle) {
    }

    @Override
    public final void onDialogCancelled(final int requestId, final String customData, final Object bundle) {
        // Request 470139 hands the dialog's text to KeyboardUtils, with this dialog as the
        // callback target.
        if (requestId == 470139) {
            KeyboardUtils.handleDialogAction(((BaseMtripActivity) getActivity()), customData, this);
        }
    }

    /**
     * After a coupon is confirmed, the app restarts at the splash activity.
     */
    @Override
    public final void onCouponConfirmed() {
        AppNavigator.startActivity(getActivity(), GuideContainerSplashScreenActivity.class, true);
    }

    @Override
    public final void onDialogDismissed(final int requestId) {
    }

    /**
     * Reached from SyncDialog.onTaskDone when that dialog's parent fragment is this one. The
     * counts are reloaded and a toast shown, then the event goes to a parent fragment listener or,
     * failing that, to the activity.
     */
    @Override
    public final void onUpToDate() {
        refreshSyncStatus();
        GuideUtils.showShortToastRes(getActivity(), R.string.Your_guide_is_up_to_date__);
        if (getParentFragment() instanceof SyncDialog.SyncListener) {
            ((SyncDialog.SyncListener) getParentFragment()).onUpToDate();
        } else if (getActivity() instanceof SyncDialog.SyncListener) {
            ((SyncDialog.SyncListener) getActivity()).onUpToDate();
        }
    }
}
