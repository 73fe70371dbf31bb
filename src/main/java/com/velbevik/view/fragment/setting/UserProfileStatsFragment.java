/*
 * Shows four user statistics, held in the fields labelled visited cities, visited places, reviews
 * left and suggested pictures, and a share button. The share listener opens a share dialog when an
 * account exists and a login dialog otherwise. onViewCreated stores the four text views;
 * onActivityCreated starts StatsLoadTask, which reads the counts through SharePostDao in the
 * background and writes them to the views in array order. onDestroy nulls the views, so the task
 * checks isActivityGone first.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseShareFragment;

/** Component showing the user profile statistics. */
public final class UserProfileStatsFragment extends BaseShareFragment {
	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.user_profile_stats_fragment, container, false);
	}

	/** {@inheritDoc} */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View infoAction = view.findViewById(R.id.tripInfoLL);
		// The trip-info block is made visible here rather than in the layout.
		infoAction.setVisibility(View.VISIBLE);

		View shareAction = view.findViewById(R.id.shareBtn);
		// The listener needs this fragment for its context and fragment managers.
		shareAction.setOnClickListener(new ShareClickListener(this));

		visitedCityView = (TextView) view.findViewById(R.id.visitedCityBtn);
		visitedPlacesView = (TextView) view.findViewById(R.id.visitedPlacesBtn);
		reviewsLeftView = (TextView) view.findViewById(R.id.reviewsLeftBtn);
		picturesSuggestedView = (TextView) view.findViewById(R.id.picturesSuggestedBtn);
	}

	/** {@inheritDoc} */
	@Override public void onDestroy() {
		super.onDestroy();
		visitedCityView = null;
		visitedPlacesView = null;
		reviewsLeftView = null;
		picturesSuggestedView = null;
	}

	/** Visited cities count. */
	private TextView visitedCityView;

	/** Visited places count. */
	private TextView visitedPlacesView;

	/** Reviews left count. */
	private TextView reviewsLeftView;

	/** Suggested pictures count. */
	private TextView picturesSuggestedView;

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loading starts once the activity exists, because loadStats needs getContext.
		StatsLoadTask task = new StatsLoadTask();
		task.execute();
	}

	/**
	 * Stats loading task, putting values at their right position.
	 */
	final class StatsLoadTask extends AsyncTask<Void, Void, Integer[]> {
		@Override protected Integer[] doInBackground(Void... params) {
			return loadStats();
		}

		@Override protected void onPostExecute(Integer[] statsValues) {
			// Skips the update if the fragment has left its activity while loading.
			if(isActivityGone()) return;
			// Anything other than exactly four values, including null after an error, leaves the
			// views unchanged.
			if(statsValues != null && statsValues.length == 4) {
				// Index 0 goes to cities, 1 to places, 2 to reviews and 3 to pictures, following
				// the order SharePostDao returns.
				visitedCityView.setText(statsValues[0].toString());
				visitedPlacesView.setText(statsValues[1].toString());
				reviewsLeftView.setText(statsValues[2].toString());
				picturesSuggestedView.setText(statsValues[3].toString());
			}
		}

		/** @return user profile statistics values, or <code>null</code> on error. */
		private Integer[] loadStats() {
			try {
				Context context = getContext();
				SharePostDao dao = SharePostDao.getInstance(context);
				// Returns the counts in the order used by onPostExecute.
				return SharePostDao.getSuggestionCounts(dao);
			} catch(Exception ignored) {
				// Errors are logged without being reported as fatal, and null is returned so no
				// view is updated.
				AppUtils.logError(ignored, false);
				return null;
			}
		}
	}
}
