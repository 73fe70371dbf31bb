package com.velbevik.view.fragment.dialog;

public class RetryDialog extends BaseDialogFragment {
}
