/*
 * Shows in a full-screen dialog the events that CalendarEventLoader returns for the calendar id
 * and time range passed to show, which travel in the fragment arguments and are read back by
 * loadData. createAdapter keeps the loaded list in events; EventAdapter draws it and flips each
 * event's selected flag on tap, and importSelected later reads those same flags, so the list
 * itself is the only selection state. The import runs in an AsyncTask, and its result decides
 * between an error toast, the parent's onConfirm and a plain dismiss.
 */
package com.velbevik.view.agenda;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.api.GuideApi;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.ActivityRequestBuilder;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.RecyclerBaseFragment;
import com.velbevik.voyage.calendar.CalendarEvent;
import com.velbevik.voyage.calendar.CalendarEventLoader;

import java.util.ArrayList;

/**
 * Events of one phone calendar within the trip's period, under a header per day. A tap selects or
 * unselects an event; the import button adds the selected events to the trip as activities, refreshes the
 * voyage and tells the host, which closes.
 */
public class AgendaNavigator extends RecyclerBaseFragment {

    /**
     * The dialog that opens this one; told once the events are imported.
     */
    public interface AgendaHost {
        void onConfirm();
    }

    public static void show(FragmentManager fm, int calendarId, long startTime, long endTime) {
        // The tag passed here is the one show uses below, so it is an earlier navigator shown by
        // this method that is targeted.
        dismissDialog(fm, AgendaNavigator.class.toString());
        AgendaNavigator navigator = new AgendaNavigator();
        navigator.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // These keys must match the ones loadData reads.
        args.putInt("calendar_id", calendarId);
        args.putLong("dtstart", startTime);
        args.putLong("dtend", endTime);
        navigator.setArguments(args);
        navigator.show(fm, AgendaNavigator.class.toString());
    }

    /**
     * Null until createAdapter runs; the adapter's count and importSelected's loop both allow for
     * that.
     */
    ArrayList<CalendarEvent> events;

    @Override
    public final int getLayoutId() {
        return R.layout.agenda_navigator;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.importBtn).setOnClickListener(v -> importSelected());
    }

    @Override
    public final Object loadData() {
        Bundle args = getArguments();
        return CalendarEventLoader.loadEvents(args.getInt("calendar_id"), args.getLong("dtstart"), args.getLong("dtend"), getContext());
    }

    @Override
    public final RecyclerView.Adapter createAdapter(Object data) {
        // The cast relies on data being the list loadEvents returned.
        events = (ArrayList<CalendarEvent>) data;
        return new EventAdapter();
    }

    /**
     * Sends the selected events off the main thread; nothing selected or no connection does nothing.
     */
    final void importSelected() {
        final ArrayList<CalendarEvent> selected = new ArrayList<>();
        for (int i = 0; events != null && i < events.size(); i++) {
            // Day headers sit in the same list as events, so they are skipped even if their flag
            // is set.
            if (events.get(i).selected && !events.get(i).header) {
                selected.add(events.get(i));
            }
        }
        final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
        // An empty selection returns silently; with no connection the check is given the
        // not-connected message to show.
        if (selected.isEmpty() || !activity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean imported = true;
                try {
                    for (CalendarEvent event : selected) {
                        ApiResponse<String> response = GuideApi.createActivities(activity, ActivityRequestBuilder.build(event.eventType,
                                event.title, null, null, event.start, event.end, event.location, "", event.description, "", "", "", null));
                        // imported starts true and is ANDed per event, so one failed or null
                        // response makes the whole import count as failed while the rest are still
                        // sent: with three events and the second failing, the result goes true,
                        // false, false.
                        imported &= response != null && response.isSuccessful();
                    }
                    // The voyage is refetched once, after every create, even when some failed; any
                    // exception in the loop or here turns the result false.
                    VoyageSync.fetchVoyage(-1, activity);
                } catch (Exception e) {
                    AppUtils.logError(e, true);
                    imported = false;
                }
                return imported;
            }

            @Override
            protected void onPostExecute(Boolean imported) {
                // The fragment may have left its activity while the work ran.
                if (isActivityUnavailable()) {
                    return;
                }
                // On success with an AgendaHost parent this dialog does not dismiss itself,
                // leaving that to the host; only without such a parent does it dismiss.
                if (!imported) {
                    GuideUtils.showLongToast(activity, getString(R.string.An_error_has_occured__please_try_later));
                } else if (getParentFragment() instanceof AgendaHost) {
                    ((AgendaHost) getParentFragment()).onConfirm();
                } else {
                    dismiss();
                }
            }
        }.execute();
    }

    final class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return events != null ? events.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agenda_row, parent, false);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final CalendarEvent event = events.get(position);
            ((TextView) holder.itemView.findViewById(R.id.agendaNameTV)).setText(event.title);
            ((TextView) holder.itemView.findViewById(R.id.agendaColorTV)).setText(event.header ? "" : event.selected ? "☑" : "☐");
            // Header rows show no box and get a null listener, which also clears one left on a
            // recycled row view.
            holder.itemView.setOnClickListener(event.header ? null : v -> {
                event.selected = !event.selected;
                // The holder's current adapter position is used rather than the bound position,
                // which can be stale after list changes.
                notifyItemChanged(holder.getAdapterPosition());
            });
        }
    }
}
