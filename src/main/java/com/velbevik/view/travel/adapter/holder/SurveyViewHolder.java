/*
 * Registers itself as click listener on both the whole row and its more button, then routes each
 * click by view id to one of the two listener callbacks.
 */
package com.velbevik.view.travel.adapter.holder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;

/**
 * Last row of the voyage screen, inviting the traveller to answer the satisfaction survey.
 */
public final class SurveyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final SurveyListener listener;

    public SurveyViewHolder(View itemView, SurveyListener listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);
        itemView.findViewById(R.id.moreBtn).setOnClickListener(this);
    }

    public void bind(Context context, Cursor cursor) {
        // Binding just makes the row visible.
        itemView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // A null listener turns every click into a no-op.
        if (listener == null) {
            return;
        }
        // Only moreBtn opens the menu; the row or any other view reaching here opens the survey.
        if (view.getId() == R.id.moreBtn) {
            listener.onMenuClick();
        } else {
            listener.onInfoClick();
        }
    }

    public interface SurveyListener {

        /**
         * Opens the "more" panel.
         */
        void onMenuClick();

        /**
         * Opens the survey.
         */
        void onInfoClick();
    }
}
