package com.velbevik.view.fragment.poi.detail;

import android.os.Bundle;

import com.velbevik.cursor.CursorQuery;

/**
 * Pager of coupon POIs inside the POI dialog (PoiDialogFragment modes 1520040, 15200405 and
 * 15200430). Subclasses give the query, the owner screen and the stored-state keys under the
 * coupon names; these are joined here to the pager's own hooks, which load the coupons from the
 * database.
 */
public abstract class BaseCouponFragment extends PoiPagerFragment {

	/**
	 * The coupon subject the dialog was opened for; -1 when none was passed, and then the
	 * subject-scoped keys are empty.
	 */
	protected int optionId = -1;

	/**
	 * The query built by createSearchFilter, kept for the fragment's life.
	 */
	protected CursorQuery cachedQuery;

	public abstract CursorQuery createSearchFilter();

	public abstract Class<?> getActivityClass();

	public abstract String getSearchOpenKey();

	public abstract String getMessageKey();

	public abstract String getNewStartDateKey();

	public abstract String getNewEndDateKey();

	public abstract String getOptCompKey();

	public abstract String getCurrentCategoryKey();

	public abstract String getCurrentSelectionKey();

	public abstract String getPoiBrowserKey();

	public abstract String getCurrentPositionPoiKey();

	public abstract String getCurrentMunicipalityKey();

	public abstract boolean onFilterClicked();

	public abstract boolean isSwipeEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		optionId = subjectId;
	}

	@Override
	public final CursorQuery getQueryProvider() {
		if (cachedQuery == null) {
			cachedQuery = createSearchFilter();
		}
		return cachedQuery;
	}

	@Override
	protected final Class<?> getOwnerClass() {
		return getActivityClass();
	}

	@Override
	public final String getStartDateKey() {
		return getNewStartDateKey();
	}

	@Override
	public final String getEndDateKey() {
		return getNewEndDateKey();
	}

	@Override
	public final String getSubtitle() {
		return getCurrentCategoryKey();
	}

	@Override
	public final String getDescription() {
		return getCurrentPositionPoiKey();
	}
}
