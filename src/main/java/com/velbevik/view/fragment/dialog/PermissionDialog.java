package com.velbevik.view.fragment.dialog;

public class PermissionDialog extends BaseDialogFragment {
    public interface DialogActionListener {
    }
}
