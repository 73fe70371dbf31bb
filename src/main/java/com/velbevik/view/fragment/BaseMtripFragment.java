package com.velbevik.view.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.KeyboardUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.TextProvider;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.search.SearchFragment;

/**
 *
 *
 * This class is the super class for all fragments presented in the application.
 * It contains public methods used by internal fragments that need to communicate with their parent activity or their parent fragment
 *
 */


public class BaseMtripFragment extends Fragment implements BaseDialogFragment.DialogCallback {

    /**
     * Set in onCreate from the host's session data and null after onDestroy.
     */
    public AppPreferences appData;


    /**
     * This interface provides call backs for search query
     */
    public interface SearchCallbacks {

        boolean isSearchEnabled();

        boolean isResultEmpty();

    }


    /**
     * Like most helpers here, this requires the host activity to be a BaseMtripActivity.
     */
    public final void showErrorMessage(int err) {
        ((BaseMtripActivity)getActivity()).postArg(err);
    }

    public final void showInfoMessage(String infoTag) {
        ((BaseMtripActivity)getActivity()).launchPurchase(infoTag, true);
    }

    /**
     * The parent fragment wins over the activity. Returns null when neither provides text.
     */
    public TextProvider getNavigationParent() {

        if (getParentFragment() instanceof TextProvider) {
            return ((TextProvider) getParentFragment());
        } else if (getActivity() instanceof TextProvider) {
            return ((TextProvider) getActivity());
        }
        return null;
    }

    public boolean handleLocation(Location l, Database db) {
        return  ((BaseMtripActivity)getActivity()).checkArrival(l, db, false);
    }

    public final void showGpsDialog() { ((BaseMtripActivity)getActivity()).postArg(145); }

    public final void showWarning(int warning) { ((BaseMtripActivity)getActivity()).postEmptyMessage(warning); }

    /** Shows the host's waiting indicator for the given code (the message posted empty). */
    public final void showProgress(int code) { ((BaseMtripActivity)getActivity()).postEmptyMessage(code); }

    /** Ends the waiting indicator shown by showProgress with the same code. */
    public final void hideProgress(int code) { ((BaseMtripActivity)getActivity()).postArg(code); }

    /**
     * Check whether this fragment is still bind to its parent activity
     * @return  <b><i>true</i></b>if the parent activity is gone, <b><i>false</i></b> otherwise
     */
    public boolean isActivityGone() {
        // Also true while the activity is finishing, not only after detach.
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing();
    }

    /**
     * @return the fragment manager of the parent activity, or null when the fragment is detached
     */
    public final FragmentManager getFragmentManagerSafe() {
        FragmentActivity activity = getActivity();
        return activity != null ? activity.getSupportFragmentManager() : null;
    }

    public final boolean hasActiveTrip() {
        return ((BaseMtripActivity)getActivity()).showUpgradeDialog();
    }


    /**
     * Check version and permission status to prevent possible crash or unexpected behaviour if permission denied
     * @return 1140 when the permission is requested, 1147 when it is already granted
     */
    public final int requestStoragePermission(int requestCode) {

        // Below Android M the permission is granted at install time, so 1147 is returned without
        // checking.
        int status = 1147;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                status = 1140;
                // The answer arrives in onRequestPermissionsResult with the caller's requestCode.
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                
            }else
                status = 1147;

        }
        return status;

    }

    @Override
    public void onDialogConfirmed(int dialogType, String tag, Object data) {

        // 14778 is the dialog type checkConnection uses. Confirming opens wireless settings under
        // code 116, and onActivityResult maps that back to onReturnFromSettings.
        if (dialogType == 14778)
            startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 116);
    }

    @Override
    public void onDialogDismissed(int dialogType) {

    }

    @Override
    public void onDialogCancelled(int dialogType, String tag, Object data) {

        // Cancelling the no-connection dialog takes the same path as returning from settings.
        if (dialogType == 14778)
            onReturnFromSettings();
    }

    /**
     * Hook for subclasses. The default does nothing.
     */
    public void onReturnFromSettings() { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // when going to wireless settings
        if (requestCode == 116)
            onReturnFromSettings();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the host activity at onCreate and fails unless it is a BaseMtripActivity.
        appData = ((BaseMtripActivity)getActivity()).getSessionData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appData = null;
    }

    /**
     * Looks in the activity first, then the parent fragment and the grandparent, never deeper.
     */
    public final SearchFragment.SearchListener getSearchListener() {

        if (getActivity() instanceof SearchFragment.SearchListener)
            return (SearchFragment.SearchListener)getActivity();

        Fragment f = getParentFragment();
        if (f != null)
        {
            if (f instanceof SearchFragment.SearchListener)
                return (SearchFragment.SearchListener)f;
            else if (f.getParentFragment() instanceof SearchFragment.SearchListener)
                return (SearchFragment.SearchListener)f.getParentFragment();
            else
                return null;
        }

        return null;
    }

    public void dismissOrFinish() {

        if (getParentFragment() instanceof DialogFragment)
            ((DialogFragment) getParentFragment()).dismiss();
        else
            ((BaseMtripActivity)getActivity()).onBackNavigate();
        }

    public final boolean showNoInternet() {
      return ((BaseMtripActivity)getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);

    }

    public final boolean checkConnection() {
        Context c = getContext();
        if (AppUtils.isNetworkConnected(c))
            return true;

        // Shown with type 14778, so the dialog callbacks above can retry or reopen settings.
        MessageDialog.showWithFlag(getChildFragmentManager(), KeyboardUtils.getDialogTitle(c), getString(R.string.try_again), getString(R.string.You_are_not_connected_to_the_Internet), 14778, false, null);
        return false;
    }

    /**
     * Check version and permission status to prevent possible crash or unexpected behaviour if permission denied
     * @return 1147 when the permission is granted, 1140 when it is requested, 1148 when it is missing and not requested
     */
    public final int requestLocationPermission(boolean needAsk) {

        // Request code 51 is fixed. With needAsk false the user is never prompted and 1148 is
        // returned.
        int status = 1147;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            FragmentActivity activity = getActivity();
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                if (needAsk) {
                    status = 1140;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 51);
                } else
                    status = 1148;
            } else
                status = 1147;

        }
        return status;

    }


}
