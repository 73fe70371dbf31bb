/*
 * Chooses the query that fills a coupon list inside a point-of-interest dialog, based on the
 * dialog mode. It also builds the keys under which the base class keeps search, message, date,
 * category, selection, position and municipality state. Every key includes the dialog mode and the
 * guide id read after loading AppConfig, and most also include the option id, so lists opened in
 * different modes or for different options keep separate state. Refresh requests are passed up to
 * a listening parent fragment.
 */
package com.velbevik.view.fragment.dialog2;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.ActivityQuery;
import com.velbevik.cursor.CursorQuery;
import com.velbevik.cursor.TripFlagQuery;
import com.velbevik.cursor.TypeIdCursor;
import com.velbevik.tools.AppConfig;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.fragment.poi.detail.BaseCouponFragment;
import com.velbevik.view.fragment.poi.detail.PoiDetailListener;

public final class CouponListFragment extends BaseCouponFragment implements PoiDetailListener {

  @Override
  public CursorQuery createSearchFilter() {
    // Mode 15200405 queries by type id and 15200430 by activity, both keyed on poiId. Any other
    // mode falls back to a TripFlagQuery with no arguments, including 1520040, which
    // PoiDialogFragment also routes here.
    if (poiDialogMode == 15200405) {
      return new TypeIdCursor(poiId);
    } else if (poiDialogMode == 15200430) {
      return new ActivityQuery(poiId);
    } else {
      return new TripFlagQuery();
    }
  }

  @Override
  public Class<?> getActivityClass() {
    return GuideBrowserCouponListActivity.class;
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // The base class's cached query is cleared only after the base teardown has run.
    cachedQuery = null;
  }

  @Override
  public String getSearchOpenKey() {
    // AppConfig is loaded before AppConfig.guideId is read. For example, mode 15200430 with guide
    // id 7 gives "is_search_open15200430_7", with no separator between the prefix and the mode.
    AppConfig.load(getContext());
    return "is_search_open" + poiDialogMode + "_" + AppConfig.guideId;
  }

  @Override
  public String getMessageKey() {
    AppConfig.load(getContext());
    return "mess" + poiDialogMode + "_" + AppConfig.guideId;
  }

  @Override
  public String getNewStartDateKey() {
    // With no option selected (optionId of -1), an empty key is returned and AppConfig is not
    // loaded. The category, selection, composition, end date and municipality keys follow the same
    // rule. For example, mode 15200405, option 3 and guide 12 give
    // "optComp_new_startdate_15200405_3_12".
    if (optionId == -1) {
      return "";
    }
    AppConfig.load(getContext());
    return "optComp_new_startdate_" + poiDialogMode + "_" + optionId + "_" + AppConfig.guideId;
  }

  @Override
  public String getNewEndDateKey() {
    if (optionId == -1) {
      return "";
    }
    AppConfig.load(getContext());
    return "optComp_new_enddate_" + poiDialogMode + "_" + optionId + "_" + AppConfig.guideId;
  }

  @Override
  public String getOptCompKey() {
    if (optionId == -1) {
      return "";
    }
    AppConfig.load(getContext());
    return "optComp_new_" + poiDialogMode + "_" + optionId + "_" + AppConfig.guideId;
  }

  @Override public String getCurrentCategoryKey() {
    if (optionId == -1) {
      return "";
    }
    AppConfig.load(getContext());
    return "current_category_key_" + poiDialogMode + "_" + optionId + "_" + AppConfig.guideId;
  }

  @Override public String getCurrentSelectionKey() {
    if (optionId == -1) {
      return "";
    }

    AppConfig.load(getContext());
    return "current_selection_" + poiDialogMode + "_" + optionId + "_" + AppConfig.guideId;
  }

  @Override
  public String getPoiBrowserKey() {
    // The browser keys put the activity's class name where the option id would go, so they are
    // built even when optionId is -1.
    String activityName = GuideBrowserCouponListActivity.class.getName();
    AppConfig.load(getContext());
    return "id_poi_key_of_br_" + poiDialogMode + "_" + activityName + "_" + AppConfig.guideId;
  }

  @Override public String getCurrentPositionPoiKey() {
    String activityName = GuideBrowserCouponListActivity.class.getName();
    AppConfig.load(getContext());
    return "CURRENT_POSITION_POI_" + poiDialogMode + "_" + activityName + "_" + AppConfig.guideId;
  }

  @Override
  public String getCurrentMunicipalityKey() {
    if (optionId == -1) {
      return "";
    }
    AppConfig.load(getContext());
    return "current_municipality_key_" + poiDialogMode + "_" + optionId + "_" + AppConfig.guideId;
  }

  @Override public boolean onFilterClicked() {

    // Opens the full coupon list for the current option, passing null as the third argument.
    AppNavigator.openCouponList(getActivity(), optionId, null);
    return false;
  }

  @Override
  public void refresh() {
    // Refresh is forwarded only when the parent fragment implements PoiDetailListener; otherwise
    // it does nothing.
    if (getParentFragment() instanceof PoiDetailListener) {
      ((PoiDetailListener) getParentFragment()).refresh();
    }
  }

  @Override
  public boolean isSwipeEnabled() {
    return false;
  }
}
