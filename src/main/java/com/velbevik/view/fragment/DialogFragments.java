package com.velbevik.view.fragment;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.guides.R;

/**
 * Opens the dialogs that several screens share.
 */
public final class DialogFragments {

    /** Subject of the places the user adds himself. */
    private static final int ADD_A_PLACE_SUBJECT = 900006;

    private DialogFragments() {
    }

    /**
     * The dialog to add a place of one's own.
     */
    public static void showAddPlaceDialog(FragmentManager fragmentManager) {
        AppNavigator.showPoiFragment(-1, 102, ADD_A_PLACE_SUBJECT, R.string.Add_a_place, fragmentManager, true);
    }
}
