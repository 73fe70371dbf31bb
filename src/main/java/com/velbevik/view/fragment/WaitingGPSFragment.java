package com.velbevik.view.fragment;

import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.dao.services.LocationService;
import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;

/**
 * Shows "locating…" while a position is asked for, and hands the position to its host (parent
 * fragment, else activity) when that is a {@link WaitingGPSListener}.
 */
public abstract class WaitingGPSFragment extends BaseLocationFragment {

    /**
     * Told of the position a {@link #requestLocation} asked for.
     */
    public interface WaitingGPSListener {
        /**
         * The position asked for with the request code (e.g. the id of the button that asked) has
         * come.
         */
        default void onSelectionChanged2(int requestCode) {
        }
    }

    /** Fragments currently waiting for a position. */
    private static int waitingCount;

    private boolean waiting;

    /**
     * Whether some screen is waiting for a position.
     */
    public static synchronized boolean isWaiting() {
        return waitingCount > 0;
    }

    private static synchronized void countWaiting(int delta) {
        waitingCount = Math.max(0, waitingCount + delta);
    }

    protected abstract int getLayoutResId();

    /**
     * The position asked for arrives through {@link #requestLocation}; the broadcasts only bring
     * the location errors this base resolves.
     */
    @Override
    public void onLocationReceived(int requestCode, int analysisCode, Location lastLocation) {
    }

    /**
     * Colour of the message; null keeps the layout's.
     */
    public ColorStateList getTextColor() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ColorStateList color = getTextColor();
        TextView message = view.findViewById(R.id.gpsWaitingTV);
        if (color != null && message != null) {
            message.setTextColor(color);
        }
    }

    /**
     * Asks for the device position, showing the message until it comes.
     *
     * @param requestCode passed back to the host with the position
     */
    public void requestLocation(boolean showMessage, final int requestCode) {
        if (!(getActivity() instanceof BaseMtripActivity)) {
            return;
        }
        setWaiting(true);
        if (showMessage && getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
        LocationService.requestLastLocation((BaseMtripActivity) getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                setWaiting(false);
                if (isActivityGone()) {
                    return;
                }
                if (getView() != null) {
                    getView().setVisibility(View.GONE);
                }
                if (getParentFragment() instanceof WaitingGPSListener) {
                    ((WaitingGPSListener) getParentFragment()).onSelectionChanged2(requestCode);
                } else if (getActivity() instanceof WaitingGPSListener) {
                    ((WaitingGPSListener) getActivity()).onSelectionChanged2(requestCode);
                }
            }
        }, requestCode);
    }

    private void setWaiting(boolean waiting) {
        if (this.waiting != waiting) {
            this.waiting = waiting;
            countWaiting(waiting ? 1 : -1);
        }
    }

    @Override
    public void onDestroy() {
        setWaiting(false);
        super.onDestroy();
    }
}
