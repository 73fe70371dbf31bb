package com.velbevik.view.fragment.flight;

/**
 * Host of a transport or travel item form: enables its save button, sets up the save once the
 * form is ready and closes when the item has been saved.
 */
public interface TransportParentListener {

    void setValidateEnabled(boolean enabled);

    void refreshSaveState();

    void closeDialog();
}
