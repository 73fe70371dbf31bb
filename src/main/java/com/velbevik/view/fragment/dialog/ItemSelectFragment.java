package com.velbevik.view.fragment.dialog;

public class ItemSelectFragment extends BaseDialogFragment {
    public interface ItemSelectListener {
    }
}
