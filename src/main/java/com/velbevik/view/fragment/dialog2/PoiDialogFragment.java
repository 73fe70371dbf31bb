/*
 * Shows a point-of-interest dialog full screen and fills it with one child list fragment. Each
 * static show method passes its own mix of fixed defaults to buildArguments, which writes every
 * value into a Bundle under fixed keys. showDialog then dismisses any dialog shown under this
 * class's name as tag and shows a new one with that Bundle. When the activity is created, the
 * dialog reads the mode back and adds a CouponListFragment for three coupon modes or a
 * PoiListFragment otherwise, giving it the same Bundle.
 */
package com.velbevik.view.fragment.dialog2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.poi.detail.PoiDetailListener;

public class PoiDialogFragment extends BaseDialogFragment implements PoiDetailListener {

  public static void showPoiWithPager(FragmentManager fm, int startPosition, int subjectId, int idMPoi, int idShare) {
    // Mode 51000 with the pager on and the map off, and the share id in the idMPoiShare slot.
    // Every shower except showPoiAtLocation passes -500 for latitude and longitude.
    showDialog(fm, buildArguments(51000, startPosition, subjectId, true, idMPoi, idShare, null, false, -1, null, false,-500,-500, false, null));
  }

  public static void showPoi(FragmentManager fm, int dialogMode, int startPosition, int subjectId, boolean mapActive, int idMPoi) {
    // mapActive sets both the pager flag and the map mode flag.
    showDialog(fm, buildArguments(dialogMode, startPosition, subjectId, mapActive, idMPoi, -1, null, mapActive, -1 , null, false, -500.0, -500.0, false, null));
  }

  public static void showPoiSuggestion(FragmentManager fm, int startPosition, int subjectId, int idMPoi, boolean isFromSuggestion) {
    showDialog(fm, buildArguments(21000, startPosition, subjectId, true, idMPoi, -1, null, false, -1, null, isFromSuggestion,-500.0, -500.0,false, null));
  }

  public static void showPoiFromKey(FragmentManager fm, int startPosition, int idMPoi, int idShare, String key) {
    // The subject is -1, key is stored as the message query under "mess", and idShare goes into
    // the idShare slot, which is stored under ID_M_POI_KEY.
    showDialog(fm, buildArguments(161000, startPosition, -1, true, idMPoi, -1, key, false, idShare, null, false,-500.0, -500.0, false, null));
  }

  public static void showPoiTakeFirstDay(FragmentManager fm, int startPosition, int idMPoi, int idShare) {

    // This is the only shower that sets takeFirstCurrentDayNumber; it also uses subject 0 and
    // turns the pager off.
    showDialog(fm, buildArguments(31000, startPosition, 0, false, idMPoi, idShare, null, false, -1, null, false, -500.0, -500.0, true, null));
  }

  public static void showPoiWithShare(FragmentManager fm, int dialogMode, int startPosition, int subjectId, int idMPoi, int idMPoiShare, int sharedPoiId) {
    // The two share ids cross over: idMPoiShare fills the idShare slot (ID_M_POI_KEY) and
    // sharedPoiId fills idMPoiShare (ID_SHARE_POI).
    showDialog(fm, buildArguments(dialogMode, startPosition, subjectId, true, idMPoi, sharedPoiId, null, false, idMPoiShare, null, false,-500.0, -500.0, false, null));
  }

  public static void loadPoiAndShow(final String url, final int dialogMode, final BaseMainMtripActivity activity) {

    new AsyncTask<Void, Void, Integer[]>() {
      @Override
      protected Integer[] doInBackground(Void... voids) {
        try {
          // Everything after the first 12 characters of the url is parsed as the share id, with -1
          // as the default. A url shorter than 12 characters throws, which is logged and yields
          // null. For example, a 12-character prefix followed by "345" gives 345.
          String idPoiShare = url.substring(12);
          return Poi.getPoiIdAndSubject(SharePostDao.getInstance(activity.getApplicationContext()), StringUtils.parseIntOrDefault(idPoiShare,-1));

        } catch (Exception er) {
          AppUtils.logError(er, false);
          return  null;
        }
      }

      @Override protected void onPostExecute(Integer[] poiIds) {
        super.onPostExecute(poiIds);
        // Nothing is shown if the lookup returned null or the activity is finishing. Otherwise the
        // first element becomes the start position and the second the subject id, with the map off
        // and poi id 0.
        if (activity == null || activity.isFinishing() || poiIds == null) {
          return;
        }

        PoiDialogFragment.showPoi(activity.getSupportFragmentManager(), dialogMode, poiIds[0], poiIds[1], false, 0);
      }
    }.execute();

  }

  public static void showPoiWithFilters(FragmentManager fm, int dialogMode, int startPosition, int subjectId, int idMPoi,
                                        String messageSpQuery, String filter, String municipality) {
    // filter is stored under KEY_FILTER and municipality under current_municipality_key; the pager
    // is on and the map off.
    showDialog(fm, buildArguments(dialogMode, startPosition, subjectId, true, idMPoi, -1, messageSpQuery, false, -1, filter, false,-500.0,-500.0, false, municipality));
  }

  public static void showPoiWithMess(FragmentManager fm, int startPosition, int subjectId, int idMPoi, String messageSpQuery) {
    // Uses the fixed mode 9100 and carries the message query.
    showDialog(fm, buildArguments(9100, startPosition, subjectId, true, idMPoi, -1, messageSpQuery, false, -1, null, false,-500.0,-500.0,false, null));
  }

  public static void showPoiWithMapMode(FragmentManager fm, int dialogMode, int startPosition, int subjectId, int idMPoi, boolean isFromSuggestion, String key) {
    // isFromSuggestion is stored as KY_MAP_MODE and key as KEY_FILTER, while IS_FROM_SUGGES stays
    // false.
    showDialog(fm, buildArguments(dialogMode, startPosition, subjectId, true, idMPoi, -1, null, isFromSuggestion, -1, key, false,-500.0,-500.0,false, null));
  }

  public static void showPoiAtLocation(FragmentManager fm, int dialogMode, int poiId, int subjectId, int currentPosition, double latitude, double longitude) {
    // poiId fills the start-position slot (ID_POI_KEY) and currentPosition fills
    // CURRENT_POSITION_POI; the given coordinates replace -500.
    showDialog(fm, buildArguments(dialogMode, poiId, subjectId, true, currentPosition, -1, null, false, -1, null, false,
      latitude, longitude, false, null));
  }

  private static PoiDialogFragment showDialog(FragmentManager fm, Bundle args) {
    // Any dialog already shown under this tag is dismissed before the new one is shown under the
    // same tag.
    dismissDialog(fm, PoiDialogFragment.class.getName());
    PoiDialogFragment popup = new PoiDialogFragment();
    popup.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    popup.setArguments(args);
    popup.show(fm, PoiDialogFragment.class.getName());
    return popup;
  }

  private static Bundle buildArguments(int dialogMode, int startPosition, int subjectId, boolean pager, int poiId, int idMPoiShare, String messageSpQuery,
                                       boolean mapActive, int idShare, String filter, boolean isFromSuggestion,
                                       double latitude, double longitude, boolean takeFirstCurrentDayNumber, String municipality) {
    final Bundle args = new Bundle();
    args.putInt("mode_poi_dialog", dialogMode);
    // Keys and parameters do not match by name: idShare goes to ID_M_POI_KEY, startPosition to
    // ID_POI_KEY, poiId to CURRENT_POSITION_POI and idMPoiShare to ID_SHARE_POI. Readers of the
    // Bundle must use these key names.
    args.putInt("ID_M_POI_KEY", idShare);
    args.putInt("ID_POI_KEY", startPosition);
    args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
    args.putBoolean("KY_HAS_VIEW_PAGER", pager);
    args.putInt("CURRENT_POSITION_POI", poiId);
    args.putInt("ID_SHARE_POI", idMPoiShare);
    args.putBoolean("KY_MAP_MODE", mapActive);
    args.putString("mess", messageSpQuery);
    args.putString("KEY_FILTER", filter);
    args.putBoolean("IS_FROM_SUGGES", isFromSuggestion);
    args.putDouble("com.velbevik.osm.views.latitude", latitude);
    args.putDouble("com.velbevik.osm.views.longitude", longitude);
    args.putString("current_municipality_key", municipality);
    args.putBoolean("takeFirstCurrentDayNumber", takeFirstCurrentDayNumber);
    return args;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.poi_dialog, container,false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // On recreation the child fragment manager restores the existing list fragment, so adding one
    // here would create a second copy.
    if (savedInstanceState != null) {
      return;
    }

    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    Fragment fragment;

    Bundle arguments = getArguments();

    // Modes 1520040, 15200405 and 15200430 get the coupon list. Any other mode, or null arguments,
    // gets the poi list, and null arguments are passed on to it unchanged.
    if (arguments != null && (arguments.getInt("mode_poi_dialog") == 1520040 ||
      arguments.getInt("mode_poi_dialog") == 15200405 ||
      arguments.getInt("mode_poi_dialog") == 15200430) ) {
      fragment = new CouponListFragment();

    } else {
      fragment = new PoiListFragment();
    }

    fragment.setArguments(arguments);

    ft.add(R.id.fragment_container, fragment);
    ft.commit();
  }

  @Override
  public final void refresh() {
    // As in CouponListFragment, refresh goes only to a parent that implements PoiDetailListener.
    if (getParentFragment() instanceof PoiDetailListener) {
      ((PoiDetailListener) getParentFragment()).refresh();
    }
  }
}
