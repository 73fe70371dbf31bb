package com.velbevik.view.fragment.dialog;

public class WaitDialog extends BaseDialogFragment {
}
