package com.velbevik.view.fragment;

/**
 * A dialog or screen that hosts a form fragment and owns its close and validate buttons.
 */
public interface FragmentHost {

    /**
     * The form is done: the host goes away.
     */
    void closeDialog();

    /**
     * The form's content changed: the host enables or disables its validate button.
     */
    void refreshValidateButton();

    /**
     * A toggle of the form changed (e.g. an item added or removed).
     */
    void onToggled(boolean isAdded);
}
