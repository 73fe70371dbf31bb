/*
 * Hosts a pager with a POI search page and a second search page, plus a pair of toggle buttons
 * kept in step with the shown page. On tablets the toggle selector is hidden and the adapter
 * reports a single page, the POI search. The last chosen page is stored in appData under
 * KY_IS_POI_SEARCH and restored when the activity is created. Selecting a page calls refreshPages,
 * whose notifyDataSetChanged makes the adapter call refresh on each Refreshable page the pager
 * holds.
 */
package com.velbevik.view.fragment.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ToggleSwitchPair;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.tools.AppUtils;
import com.skobbler.ngx.search.SKSearchResult;

public class SearchFragment extends BaseMtripFragment
{
	ViewPager pager;

	private String searchQuery;

	private ToggleSwitchPair toggleGroup;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.search_fragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (AppUtils.isTabletScreen(getContext().getResources()))
		{
			view.findViewById(R.id.selector).setVisibility(View.GONE);
		}

		// The hosting listener's query becomes the initial query of both pages when the adapter
		// creates them.
		searchQuery = getSearchListener().getQuery();

		toggleGroup = new ToggleSwitchPair((ToggleButton) view.findViewById(R.id.firstTB),
				(ToggleButton) view.findViewById(R.id.secondTB));

		pager = (ViewPager) view.findViewById(R.id.poinOfInterestVP);

		toggleGroup.setOnFirstClickListener(new FirstToggleListener(this));
		toggleGroup.setOnSecondClickListener(new SecondToggleListener(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The adapter uses the child fragment manager, so its page fragments live inside this
		// fragment.
		final SearchPagerAdapter adapter = new SearchPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);

		// register the page listener only once
		pager.removeOnPageChangeListener(pageChangeListener);
		pager.addOnPageChangeListener(pageChangeListener);
		// With no stored choice, the POI page is shown and its toggle is checked.
		boolean isPoiSearch = appData.getBoolean("KY_IS_POI_SEARCH", true);
		toggleGroup.setFirstChecked(isPoiSearch);
		pager.setCurrentItem(isPoiSearch ? 0 : 1);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		searchQuery = null;
		toggleGroup = null;

		pager = null;
		pageChangeListener = null;
	}

	// shows the POI page and remembers the choice
	boolean selectPoiPage()
	{
		pager.setCurrentItem(0);
		appData.writeBoolean("KY_IS_POI_SEARCH", true);
		return true;
	}

	// shows the second page and remembers the choice
	boolean selectStreetPage()
	{
		pager.setCurrentItem(1);
		appData.writeBoolean("KY_IS_POI_SEARCH", false);
		return true;
	}

	final class SearchPagerAdapter extends FragmentPagerAdapter
	{
		public SearchPagerAdapter(androidx.fragment.app.FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public androidx.fragment.app.Fragment getItem(final int position)
		{
			// Position 1 gives the second search page; any other position gives the POI search.
			if (position == 1)
			{
				return SearchStreetFragment.newInstance(searchQuery);
			}
			else
			{
				return PoiSearchFragment.newInstance(searchQuery);
			}
		}

		@Override
		public int getCount()
		{
			// On tablets only position 0, the POI search, exists.
			return AppUtils.isTabletScreen(SearchFragment.this.getContext().getResources()) ? 1 : 2;
		}

		@Override
		public int getItemPosition(Object object)
		{
			final String query;

			if (object instanceof Refreshable)
			{
				Refreshable o = (Refreshable) object;
				query = searchQuery;
				o.refresh();
			}
			return super.getItemPosition(object);
		}

	}

	/**
	 * Set to null in onDestroy; until then it is the single page listener registered on the pager.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		// refresh the pages and keep the toggle in sync with the shown page
		@Override
		public void onPageSelected(int position)
		{
			refreshPages();
			toggleGroup.setFirstChecked(position == 0);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

	};

	public final void refreshPages()
	{
        // Does nothing when the activity is gone, after onDestroy has cleared the pager, or before
        // an adapter is set.
        if (isActivityGone() || pager == null)
        {
            return;
        }

		final androidx.viewpager.widget.PagerAdapter adapter = pager.getAdapter();

		if (adapter == null)
		{
			return;
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Implemented by PoiSearchFragment, whose refresh brings up the keyboard for its search field.
	 */
	public interface Refreshable
	{
		public void refresh();
	}


	/**
	 * In the shown code, ItemClickListener calls onLocationSelected and SearchFragment reads
	 * getQuery for the initial query.
	 */
	public interface SearchListener
	{
		void onLocationSelected(int objectId, int typeId, int subjectId, String query);

		void onResultSelected(SKSearchResult result, String query);

		String getQuery();
	}
}
