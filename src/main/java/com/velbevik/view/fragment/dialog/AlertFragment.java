package com.velbevik.view.fragment.dialog;

import androidx.fragment.app.FragmentManager;

public class AlertFragment extends BaseDialogFragment {
    public interface AlertListener {
    }
    public static void show(FragmentManager fm, int id) {}
}
