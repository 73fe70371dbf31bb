/*
 * Public entry point for the date picker. The constructor finds the picker's views and starts
 * DateLoadTask, which later fills dates, selectedIndex and wheel and sets loaded. Callers read the
 * position from the wheel once it exists.
 */
package com.velbevik.view.navigation;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.view.component.column.ScrollableColumn;

import java.util.ArrayList;
import java.util.Date;

public final class DateSelector {

    public interface DateSelectionListener {
        void onNext(int selectedIndex);
        void onPrevious(int selectedIndex);
        void onSelectionChanged(int selectedIndex);
        void onLoaded();
    }

    public ScrollableColumn wheel;

    /**
     * Filled by the load task with one entry per day, only for trips that are not templates.
     */
    public ArrayList<Date> dates = new ArrayList<>();

    /**
     * Set by the load task and used as the start index of both columns.
     */
    public int selectedIndex = 0;

    /**
     * Defines if the view is ready for use.
     */
    boolean loaded = false;

    public DateSelector(final View rootView, final Database database, final DateSelectionListener listener, final boolean highlight, final boolean useMain) {
        final Context context = database.context;
        final TextView dateTV = (TextView) rootView.findViewById(R.id.dateTV);
        final View previousBtn = rootView.findViewById(R.id.previousDateBtn);
        final View nextBtn = rootView.findViewById(R.id.nextDateBtn);
        final TextView dayNumberTV = rootView.findViewById(R.id.dayNumberTV) ;
        new DateLoadTask(this, context, useMain, database, rootView, previousBtn, nextBtn, dayNumberTV, highlight, dateTV, listener).execute();
    }

    /**
     * Retrieve the selected index.
     * @return The selected index.
     */
    public final int getSelectedPosition() {
        // Returns -1 before loading finishes, and also when the picker was hidden or the view was
        // gone.
        if (wheel == null) {
            return -1;
        }
        return wheel.getCurrentIndex();
    }
}
