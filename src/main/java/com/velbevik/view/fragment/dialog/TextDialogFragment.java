package com.velbevik.view.fragment.dialog;

import androidx.fragment.app.FragmentManager;

public class TextDialogFragment extends BaseDialogFragment {
    public interface MessageActionListener {
    }
    public static void show(FragmentManager fm, String title, String text, int id) {}
}
