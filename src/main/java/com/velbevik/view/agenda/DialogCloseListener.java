/*
 * Closes the AgendaListDialog it was given when the view it is attached to is clicked.
 */
package com.velbevik.view.agenda;

import android.view.View;

final class DialogCloseListener implements View.OnClickListener {

    private final AgendaListDialog dialog;

    public DialogCloseListener(AgendaListDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }

}
