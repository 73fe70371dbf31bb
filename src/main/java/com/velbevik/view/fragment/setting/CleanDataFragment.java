/*
 * Shows a full-screen dialog that lists the guides GuideCatalog returns for the selected SKU and
 * lets the user delete each guide's stored data. A GuideLoader fetches the list off the main
 * thread, and onLoadFinished hands it to GuideListAdapter. Each GuideViewHolder's WaitingButton
 * either deletes at once or opens a confirmation dialog, and a confirmed dialog is handled by
 * onDialogConfirmed, which deletes in an AsyncTask. Both deletion paths end by restarting the
 * loader under GUIDE_APP_CODE so the list is rebuilt. Dismissing the dialog sends a refresh
 * broadcast.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppNavigator;
import com.velbevik.api.GuideCatalog;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.guides.R;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.PackageEntry;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;

public class CleanDataFragment
		extends BaseDialogFragment
		implements LoaderManager.LoaderCallbacks<ArrayList<PackageEntry>>, BaseDialogFragment.DialogCallback {

	/**
	 * Message code posted to the hosting activity before and after a confirmed deletion.
	 */
	private static final int ANALYTIC_TAGS_CLEAR = 145;
	/**
	 * Identifies the confirmation dialog; onDialogConfirmed ignores callbacks carrying any other
	 * id.
	 */
	private static final int DIALOG_CLEAR_CONFIRM_ID = 955;
	/**
	 * Loader id shared by initLoader and both restartLoader calls, so each restart replaces the
	 * same loader instead of adding another.
	 */
	private static final int GUIDE_APP_CODE = 0;
	/**
	 * Assigned in onViewCreated and null before that, which is why both loader callbacks check it
	 * first.
	 */
	private StickyListHeadersRecyclerGridView recyclerView;
	
	/**
	 * Dismisses any dialog already shown under the class-name tag before showing the new one, so
	 * repeated calls leave a single instance on screen.
	 */
	public static void show(final FragmentManager fm) {
		final String className = CleanDataFragment.class.toString();
		dismissDialog(fm, className);
		final CleanDataFragment newFragment = new CleanDataFragment();
		newFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle data = new Bundle();
		newFragment.setArguments(data);
		newFragment.show(fm, className);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_voyage_edit_activity, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new CleanDataBackListener(this));
		recyclerView = view.findViewById(R.id.recyclerViewList);
		final View emptyView = view.findViewById(R.id.emptyView);
		recyclerView.setEmptyView(emptyView);
		UtilsRecyclerView.setup(recyclerView, getContext(), false, 3);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.trackScreen("Clean-data");
		final LoaderManager lm = getLoaderManager();
		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, instead of starting a second load.
		lm.initLoader(GUIDE_APP_CODE, null, this);
	}

	@Override
	public final Loader<ArrayList<PackageEntry>> onCreateLoader(final int id, final Bundle args) {
		return new GuideLoader(getContext());
	}

	@Override
	public final void onLoadFinished(final Loader<ArrayList<PackageEntry>> loader,
      final ArrayList<PackageEntry> packages) {
		// Results can arrive after the view is gone or the activity is finishing; they are dropped
		// in that case.
		if (recyclerView != null && !isActivityUnavailable()) {
			// A null list, which the loader returns after catching an exception, is treated like
			// an empty one: the adapter is cleared and the empty view is shown.
			if (packages == null || packages.isEmpty()) {
				recyclerView.setAdapter(null);
				if (recyclerView.emptyView != null) {
					recyclerView.emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				recyclerView.hideEmptyView();
				recyclerView.setAdapter(new GuideListAdapter(packages));
			}
		}
	}

	@Override
	public final void onLoaderReset(final Loader<ArrayList<PackageEntry>> loader) {
		if (recyclerView != null && !isActivityUnavailable()) {
			recyclerView.setAdapter(null);
		}
	}

	/**
	 * Removes the guide's database rows, its guide file and its guide directory, then resets its
	 * wiki-check preference. Runs on a background thread from both deletion paths. Any exception
	 * is logged and swallowed, so the result only tells whether poiGroup was non-empty. Both
	 * callers ignore it.
	 */
	private static boolean deleteGuideData(final String poiGroup, final Context context) {
		if (StringUtils.isEmpty(poiGroup)) {
			return false;
		}
		try {
			GuideQueries.deleteGuide(SharePostDao.getInstance(context), poiGroup);
			final AppPreferences mPref = AppPreferences.getInstance(context);

			final StoragePaths storagePaths = StoragePaths.getInstance(context);

			final String guideCheckFilePath = storagePaths.guidesDir + "/";
			// Makes sure the guides directory exists before files inside it are deleted.
			new File(guideCheckFilePath).mkdirs();
			new File(storagePaths.getGuideFilePath(poiGroup)).delete();
			StringUtils.deleteRecursively(new File(storagePaths.getGuideDirPath(poiGroup)));

			// The key is built by appending the guide id, so guide "abc" resets
			// "KY_DO_NOT_CHECK_WIKI_nabc".
			mPref.writeBoolean("KY_DO_NOT_CHECK_WIKI_n" + poiGroup, false);
		} catch (final Exception e) {
			AppUtils.logError(e, false);
		}
		return true;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, whether or not anything was deleted.
		SyncBroadcasts.sendRefreshBroadcast(getContext());
	}

	@Override
	public final void onDialogConfirmed(final int id, final String requestTag,final Object userData) {

		// requestTag carries the guide id that canStart passed to showProgressDialog.
		if (id == DIALOG_CLEAR_CONFIRM_ID) {
			//confirm in dialog
			final  String guideId;
			// A null or empty tag means there is no guide to delete, so the confirmation does
			// nothing.
			if (requestTag != null && requestTag.length()>0) {
				guideId = requestTag;
				new AsyncTask< Void, Void, Boolean >() {

					@Override
					protected final Boolean doInBackground(final Void... params) {
						deleteGuideData(guideId, getContext());
						return Boolean.TRUE;
					}

					@Override
					protected final void onPreExecute() {
						super.onPreExecute();
						((BaseMtripActivity) getActivity()).postEmptyMessage(ANALYTIC_TAGS_CLEAR);
					}

					@Override
					protected final void onPostExecute(final Boolean res) {
						super.onPostExecute(res);
						// The task can finish after the fragment has left its activity; the toast
						// and the loader restart are skipped then.
						if (!isActivityUnavailable()) {
							((BaseMtripActivity) getActivity()).postArg(ANALYTIC_TAGS_CLEAR);

							GuideUtils.showShortToastRes((BaseMtripActivity) getActivity(), R.string.Done);
							//reload data
							getLoaderManager().restartLoader(GUIDE_APP_CODE, null, CleanDataFragment.this);
						}
					}
				}.execute();}
		}
	}

	/**
	 * Cancelling the confirmation leaves the guide untouched.
	 */
	@Override
	public final void onDialogCancelled(final int id, final String requestTag, final Object userData) {
	}

	@Override
	public final void onDialogDismissed(final int id) {
	}

	//------------//
	//   LOADER   //
	//------------//

	static final class GuideLoader extends AsyncTaskLoader<ArrayList<PackageEntry>> {

		@Override
		public final ArrayList<PackageEntry> loadInBackground() {
			return loadGuides();
		}

		GuideLoader(final Context ctx) {
			super(ctx);
		}

		/**
		 * Reads the selected SKU from the database, then loads the purchased guides for it. On any
		 * exception it logs the error and returns null, which onLoadFinished shows as the empty
		 * view.
		 */
		private ArrayList<PackageEntry> loadGuides() {
			try {
				final String selectedSku = GuideQueries.getSelectedSku(SharePostDao.getInstance(getContext()));
				return GuideCatalog.loadPurchasedGuides(getContext(), selectedSku);
			} catch (final Exception e) {
				AppUtils.logError(e, false);
			}
			return null;
		}

		@Override
		public final void onStartLoading() {
			super.onStartLoading();
			// Forces a fresh load on every start rather than waiting for a content change.
			forceLoad();
		}
	}

	//---------//
	// Adapter //
	//---------//

	final class GuideViewHolder extends RecyclerView.ViewHolder {
		
		public final TextView titleView;
		public final View      clearButton;
		/**
		 * Set in onBindViewHolder each time the holder is bound. The button callbacks read it when
		 * clicked, so they act on the guide bound at that moment.
		 */
		public       String    guideId;
		
		public GuideViewHolder(final View rootView) {
			super(rootView);
			titleView = (TextView)rootView.findViewById(R.id.poiTitleTV);
			clearButton = rootView.findViewById(R.id.clearDataBtn);
			clearButton.setVisibility(View.VISIBLE);
			final WaitingButton clearDataBtn = (WaitingButton) rootView.findViewById(R.id.waitingClearDataBtn);
			clearDataBtn.setWaitingTask(new WaitingButton.WaitingTask(){
				@Override
				public final boolean canStart() {
					final Context ctx = getContext();
					AppConfig.load(ctx);
					final String guideZipFileName = AppConfig.getGuideFileName(ctx, guideId);
					final boolean canDelete = AppPreferences.getInstance(ctx).getBooleanPersistent(guideZipFileName);
					if (canDelete) {
						// ask for confirmation; the deletion runs once the dialog is confirmed
						AppNavigator.showProgressDialog(getChildFragmentManager(), getString(R.string.Delete), getString(R.string.Cancel),
								getString(R.string.This_guide_may_not_be_downloaded_again_using_the_same_code___Are_you_sure_you_want_to_delete_it__),
								DIALOG_CLEAR_CONFIRM_ID, guideId);
						return false;
					}
					return true;
				}
				
				@Override
				public final void onTaskStarted() {
					// Stays disabled until onBindViewHolder re-enables it when the holder is bound
					// again after the reload.
					clearButton.setEnabled(false);
				}

				@Override
				public final boolean onTaskFinished(final Object data) {
					// Restarting the loader rebuilds the adapter with the guides that remain.
					getLoaderManager().restartLoader(GUIDE_APP_CODE, null, CleanDataFragment.this);
					Analytics.logEvent("delete guide");
					return false;
				}

				@Override
				public final Object doInBackground() {
					deleteGuideData(guideId, getContext());
					return Boolean.TRUE;
				}
			});
		}
	}

	/**
	 * Keeps the list it is given as its rows.
	 */
	final class GuideListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final ArrayList<PackageEntry> guides;

		private GuideListAdapter(final ArrayList<PackageEntry> guideList) {
			guides = guideList;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View v      = LayoutInflater.from(getContext()).inflate(R.layout.guide_in_app_items_edit, parent, false);
			return new GuideViewHolder(v);
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			// An out-of-range position or a null list gives null, and the row is hidden instead of
			// throwing.
			final PackageEntry pkg = position<0 || guides==null || position>=guides.size() ? null : guides.get(position);
			final GuideViewHolder guideHolder = (GuideViewHolder)holder;
			if (pkg == null) {
				holder.itemView.setVisibility(View.GONE);
			} else {
				holder.itemView.setVisibility(View.VISIBLE);
				guideHolder.guideId = pkg.shortName;
				guideHolder.titleView.setText(pkg.title);
				guideHolder.clearButton.setEnabled(true);
			}
		}

		@Override
		public final int getItemCount() {
			// A null list counts as zero rows.
			return guides != null ? guides.size() : 0;
		}
	}
}
