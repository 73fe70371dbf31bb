package com.velbevik.view.fragment.dialog;

public class EditNameDialog extends BaseDialogFragment {
}
