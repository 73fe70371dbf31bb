package com.velbevik.view.fragment.dialog;

public class GuideOptionsDialog extends BaseDialogFragment {
    public interface DialogCallback {
    }
}
