package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.guides.R;

/**
 * The display options of a map: show or hide the route, or reset it. The host (parent fragment,
 * else activity) is a {@link LocationListener}.
 */
public class LocationHost extends MessageDialog {

    /**
     * A map screen taking orders from its option and location pickers.
     */
    public interface LocationListener {
        default void onRoutingReset() {
        }

        default void setRoutingEnabled(boolean routingEnabled) {
        }

        /**
         * An event for the map's presenter.
         */
        default void onPresenterEvent(int eventType) {
        }

        /**
         * A place picked to be shown on the map.
         */
        default void onLocationSelected(int category, int requestCode, int size, String label) {
        }
    }

    public static void showDialog(FragmentManager fragmentManager) {
        dismissDialog(fragmentManager, LocationHost.class.toString());
        LocationHost dialog = new LocationHost();
        dialog.setArguments(new android.os.Bundle());
        dialog.show(fragmentManager, LocationHost.class.toString());
    }

    private LocationListener listener() {
        if (getParentFragment() instanceof LocationListener) {
            return (LocationListener) getParentFragment();
        }
        return getActivity() instanceof LocationListener ? (LocationListener) getActivity() : null;
    }

    @Override
    public AlertDialog buildDialog() {
        CharSequence[] items = {
                getString(R.string.component_route_show),
                getString(R.string.component_route_hide),
                getString(R.string.component_route_reset)};
        return new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationListener listener = listener();
                        if (listener == null) {
                            return;
                        }
                        if (which == 2) {
                            listener.onRoutingReset();
                        } else {
                            listener.setRoutingEnabled(which == 0);
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
