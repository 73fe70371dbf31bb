/*
 * Shows a full-screen dialog that lists the device calendars and opens AgendaNavigator for the one
 * the user taps. showDialog passes a time window as arguments, onCreate reads it into startTime
 * and endTime, and each row click forwards it along with the calendar id. initLoader either starts
 * the base loader at once or first asks for READ_CALENDAR. onRequestPermissionsResult then resumes
 * loading on a grant and closes the dialog on a refusal. The loadData result reaches
 * createAdapter, which wraps it in AgendaAdapter.
 */
package com.velbevik.view.agenda;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.RecyclerBaseFragment;
import com.velbevik.view.fragment.travel.activityedit.AddTravelItemFragment;
import com.velbevik.voyage.calendar.CalendarInfo;
import com.velbevik.voyage.calendar.CalendarLoader;

import java.util.ArrayList;

public class AgendaListDialog extends RecyclerBaseFragment implements AgendaNavigator.AgendaHost {

    /**
     * Start and end of the window come from the "dtstart" and "dtend" arguments, and stay 0 when
     * no arguments were set.
     */
    private long startTime;
    private long endTime;

    @Override
    public final int getLayoutId() {
        return R.layout.agenda_list_dialog;
    }

    /**
     * An existing dialog under the same class-name tag is dismissed first, so repeated calls leave
     * a single instance. The times go in the argument Bundle, which the fragment manager restores
     * on re-creation.
     */
    public static void showDialog(FragmentManager fm, long startTime, long endTime) {
        dismissDialog(fm, AgendaListDialog.class.toString());
        AgendaListDialog agendaListDialog = new AgendaListDialog();
        agendaListDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putLong("dtstart", startTime);
        args.putLong("dtend", endTime);
        agendaListDialog.setArguments(args);
        agendaListDialog.show(fm, AgendaListDialog.class.toString());
    }

    /**
     * Binds rows by position from items, and treats a null list as empty.
     */
    protected final class AgendaAdapter extends RecyclerView.Adapter {

        final ArrayList<CalendarInfo> items;

        private AgendaAdapter(ArrayList<CalendarInfo> items) {
            this.items = items;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflation goes through the host activity, so this assumes the dialog is still
            // attached.
            LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            return new AgendaViewHolder(lf.inflate(R.layout.agenda_row, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            AgendaViewHolder viewHolder = (AgendaViewHolder) holder;
            CalendarInfo info = this.items.get(i);
            viewHolder.nameView.setText(info.name);
            viewHolder.colorView.setTextColor(info.color);
        }

    }

    /**
     * Holds one row's views and turns a click on the row into opening that row's calendar.
     */
    final class AgendaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public TextView colorView;

        public AgendaViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.nameView = view.findViewById(R.id.agendaNameTV);
            this.colorView = view.findViewById(R.id.agendaColorTV);
        }

        @Override
        public final void onClick(View view) {
            // Clicks are ignored once the activity is gone or the list view is not available.
            if (isActivityUnavailable() || recyclerView == null) {
                return;
            }
            // A negative position means the row currently has no adapter position, for example
            // while it is being removed.
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            AgendaAdapter agendaAdapter = (AgendaAdapter) adapter;
            // The bounds check covers a list that no longer has an entry at the clicked position.
            CalendarInfo calendarInfo = agendaAdapter.items != null
                    && position < agendaAdapter.items.size() ?
                    agendaAdapter.items.get(position) : null;
            if (calendarInfo == null) {
                return;
            }
            // The child fragment manager nests the navigator under this dialog, and the same time
            // window is passed on.
            AgendaNavigator.show(getChildFragmentManager(), calendarInfo.calendarId, startTime,
                    endTime);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both times keep their default of 0.
        Bundle args = getArguments();
        if (args != null) {
            startTime = args.getLong("dtstart");
            endTime = args.getLong("dtend");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new DialogCloseListener(this));
    }

    @Override
    public final RecyclerView.Adapter createAdapter(Object data) {
        // The unchecked cast relies on loadData returning a list of CalendarInfo.
        ArrayList<CalendarInfo> items = (ArrayList<CalendarInfo>) data;
        return new AgendaAdapter(items);
    }

    @Override
    public final Object loadData() {
        return CalendarLoader.loadCalendars(getContext());
    }

    @Override
    public final void initLoader() {
        // Below API 23 no runtime check is made, so primary stays true and loading starts
        // immediately.
        boolean primary = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_CALENDAR);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                primary = false;
                // Loading waits for the answer, which arrives in onRequestPermissionsResult under
                // the same request code.
                requestPermissions(
                        new String[]{Manifest.permission.READ_CALENDAR}, 3322
                );
            }
        }
        if (primary) {
            super.initLoader();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResult) {
        if (requestCode == 3322) {
            // Only the first entry is checked because only one permission was requested. An empty
            // result, as when the request is cancelled, closes the dialog the same way a denial
            // does.
            if (grantResult.length > 0
                    && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                super.initLoader();
                return;
            }
            dismiss();
            return;
        }
        // Other request codes are left to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
    }

    @Override
    public final void onConfirm() {
        // The parent fragment is preferred over the activity as listener. If neither implements
        // it, the dialog simply closes.
        if (getParentFragment() instanceof AddTravelItemFragment.AddTravelItemListener) {
            ((AddTravelItemFragment.AddTravelItemListener) getParentFragment()).onItemAdded();
        } else if (getActivity() instanceof AddTravelItemFragment.AddTravelItemListener) {
            ((AddTravelItemFragment.AddTravelItemListener) getActivity()).onItemAdded();
        }
        dismiss();
    }
}
