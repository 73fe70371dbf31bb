package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Base of the travel detail dialogs (flight, cruise, transport, activity): binds the edit and
 * delete buttons shown to the item's creator and asks for the device location used by the route
 * and ride buttons, which comes back in onLocationResult.
 */
public abstract class BaseTravelFragment extends BaseDialogFragment {

    /**
     * Edit and delete buttons of the header, hidden or shown by each subclass.
     */
    protected View editButton;
    protected View secondaryButton;

    /**
     * Text colors of a detail field with and without a value.
     */
    protected int availableColor;
    protected int unavailableColor;

    /**
     * State the dialog was recreated from, null on a first show.
     */
    protected Bundle retainedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        retainedState = savedInstanceState;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    protected void setupViews(View view) {
        editButton = view.findViewById(R.id.editBtn);
        secondaryButton = view.findViewById(R.id.deleteBtn);
        availableColor = ContextCompat.getColor(view.getContext(), R.color.darkGreyColor);
        unavailableColor = ContextCompat.getColor(view.getContext(), R.color.lightGreyColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isFullScreen() && getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * True when the dialog fills the screen.
     */
    public boolean isFullScreen() {
        return false;
    }

    /**
     * The route and ride buttons need the device location.
     */
    @Override
    public boolean isLocationRequired() {
        return true;
    }

    /**
     * True once the dialog's view or its activity is gone, so late task results are dropped.
     */
    public final boolean isViewDestroyed() {
        return getView() == null || isActivityUnavailable();
    }
}
