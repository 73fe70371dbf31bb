package com.velbevik.view.component.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.view.navigation.DateSelector;

/**
 * Picks a day of the main trip with previous / next buttons. The host (parent fragment, else
 * activity) hears of the moves when it is a {@link DateSelector.DateSelectionListener}.
 */
public class TripDateFragment extends Fragment {

    DateSelector selector;

    protected int getContentLayout() {
        return R.layout.trip_date_fragment;
    }

    /**
     * Whether the fragment sits on a light background (dark text).
     */
    protected boolean isLightTheme() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getContentLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DateSelector.DateSelectionListener listener = null;
        if (getParentFragment() instanceof DateSelector.DateSelectionListener) {
            listener = (DateSelector.DateSelectionListener) getParentFragment();
        } else if (getActivity() instanceof DateSelector.DateSelectionListener) {
            listener = (DateSelector.DateSelectionListener) getActivity();
        }
        selector = new DateSelector(view, SharePostDao.getInstance(getContext()), listener, !isLightTheme(), true);
    }

    @Override
    public void onDestroyView() {
        selector = null;
        super.onDestroyView();
    }

    /**
     * Whether the days are loaded and shown.
     */
    public boolean isInflated() {
        return selector != null && selector.wheel != null;
    }

    /**
     * The chosen day, counted from 1; 0 while the days are not loaded.
     */
    public int getSelectedDay() {
        return selector == null ? 0 : selector.getSelectedPosition() + 1;
    }
}
