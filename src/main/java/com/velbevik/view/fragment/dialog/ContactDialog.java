package com.velbevik.view.fragment.dialog;

public class ContactDialog extends BaseDialogFragment {
}
