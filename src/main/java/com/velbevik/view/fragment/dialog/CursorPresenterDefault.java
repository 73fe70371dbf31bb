package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * Click listener of the period-type choice list of {@link AddToTripDialog}: the checked row is
 * read when "Add to the trip" is pressed, so a click changes nothing else.
 */
final class CursorPresenterDefault implements DialogInterface.OnClickListener {

    static final CursorPresenterDefault INSTANCE = new CursorPresenterDefault();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AddToTripDialog.doNothing();
    }
}
