package com.velbevik.view.fragment.dialog;

public class GuideStatusDialog extends BaseDialogFragment {
}
