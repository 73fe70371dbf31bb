package com.velbevik.view.fragment.dialog;

import androidx.fragment.app.FragmentManager;

public class DateRangeFragment extends BaseDialogFragment {
    public interface DateRangeListener {
    }
    public static void show(FragmentManager fm, boolean a, long b, boolean c, long d, long e, boolean f) {}
}
