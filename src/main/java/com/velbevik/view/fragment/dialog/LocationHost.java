package com.velbevik.view.fragment.dialog;

import androidx.fragment.app.FragmentManager;

public class LocationHost extends BaseDialogFragment {
    public interface LocationListener {
    }
    public static void showDialog(FragmentManager fm) {}
}
