/*
 * Offers two delete actions for a trip and runs each one in the background. The first row asks for
 * confirmation; once confirmed, the trip is deleted on the server and then locally. The second row
 * skips the server and goes straight to local removal. Each task posts message code 145 before
 * work and again afterwards, then shows a result and dismisses. A DeleteResultListener, looked up
 * on the parent fragment first and then on the activity, is told after a server delete succeeds or
 * fails. The voyage id travels in the fragment arguments, and the host activity must be a
 * BaseMtripActivity.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.AppNavigator;
import com.velbevik.api.GuideApi;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.http.ApiResponse;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.RecyclerDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class DeleteTripDialog extends RecyclerDialogFragment<DeleteTripDialog.ActionItem> implements BaseDialogFragment.DialogCallback
{
    public static void showDialog(FragmentManager fragmentManager, int voyageId)
    {
        // Any dialog already showing under this class tag is dismissed first, so repeated calls
        // leave only one open.
        BaseDialogFragment.dismissDialog(fragmentManager, DeleteTripDialog.class.toString());
        DeleteTripDialog dialogFragment = new DeleteTripDialog();
        Bundle args = new Bundle();
        // Both background tasks read this back through getArguments(), so it must be set before
        // show().
        args.putInt("voyage_id", voyageId);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, DeleteTripDialog.class.toString());
    }

    @Override
    public final int getSpanCount()
    {
        return 4;
    }

    @Override
    public final boolean isLocationRequired()
    {
        return false;
    }

    @Override
    public final int getLayoutResId()
    {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public final void onDialogConfirmed(int requestCode, String tag, Object arg)
    {
        // 955: the user confirmed removing the trip
        if (requestCode == 955)
        {
            // true selects the server-then-local path.
            deleteVoyage(true);
        }
    }

    /**
     * Cancelling or dismissing the confirmation does nothing, so the action list stays open for
     * another choice.
     */
    @Override
    public final void onDialogCancelled(int requestCode, String tag, Object arg)
    {
    }

    @Override
    public final void onDialogDismissed(int requestCode)
    {
    }

    /**
     * With deleteData false, only the local copy is removed and the server call is skipped. With
     * true, the trip is deleted on the server first and removed locally only after a successful
     * response.
     */
    private void deleteVoyage(final boolean deleteData)
    {
        if (!deleteData)
        {
            removeVoyageData(false);
            return;
        }

        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>()
        {
            @Override
            protected final void onPreExecute()
            {
                // Code 145 is posted here before the work starts; both branches of onPostExecute
                // later post 145 through postArg, the success branch via removeVoyageData.
                super.onPreExecute();
                ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
            }

            @Override
            protected final Object doInBackground(Void[] args)
            {
                // Runs off the main thread, using the voyage id from the arguments set in
                // showDialog.
                return GuideApi.deleteGuide(getContext(), getArguments().getInt("voyage_id"));
            }

            @Override
            protected final void onPostExecute(Object response)
            {
                ApiResponse apiResponse = (ApiResponse) response;
                super.onPostExecute(apiResponse);
                // When isActivityUnavailable reports true, nothing below runs, since each branch
                // uses getActivity().
                if (DeleteTripDialog.this.isActivityUnavailable())
                {
                    return;
                }

                // A null response counts as failure, the same as an unsuccessful one.
                if (apiResponse != null && apiResponse.isSuccessful())
                {
                    removeVoyageData(true);
                }
                else
                {
                    // On failure the listener is still told, 145 is posted, an error message is
                    // shown and the dialog closes. No local data is removed.
                    if (getParentFragment() instanceof DeleteResultListener)
                    {
                        ((DeleteResultListener) getParentFragment()).onDismissed();
                    }
                    else if (getActivity() instanceof DeleteResultListener)
                    {
                        ((DeleteResultListener) getActivity()).onDismissed();
                    }
                    ((BaseMtripActivity) getActivity()).postArg(145);
                    ((BaseMtripActivity) getActivity()).showMessage(R.string.Cannot_delete_your_trip___Please_try_again);
                    DeleteTripDialog.this.dismiss();
                }
            }
        };
        task.execute();
    }

    /**
     * refreshHome is passed to the local deletion and also decides whether the
     * DeleteResultListener is notified. It is true only after a server delete.
     */
    private void removeVoyageData(final boolean refreshHome)
    {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected final void onPreExecute()
            {
                super.onPreExecute();
                ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
            }

            @Override
            protected final Boolean doInBackground(Void[] args)
            {
                return VoyageQueries.deleteVoyage(getArguments().getInt("voyage_id"), refreshHome,
                        SharePostDao.getInstance(getContext()));
            }

            @Override
            protected final void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);
                if (DeleteTripDialog.this.isActivityUnavailable())
                {
                    return;
                }

                // Local-only removal skips the listener. The post, toast and dismiss below run in
                // both cases.
                if (refreshHome)
                {
                    if (getParentFragment() instanceof DeleteResultListener)
                    {
                        ((DeleteResultListener) getParentFragment()).onDismissed();
                    }
                    else if (getActivity() instanceof DeleteResultListener)
                    {
                        ((DeleteResultListener) getActivity()).onDismissed();
                    }
                }
                ((BaseMtripActivity) getActivity()).postArg(145);
                GuideUtils.showShortToastRes((BaseMtripActivity) getActivity(), R.string.Done);
                DeleteTripDialog.this.dismiss();
            }
        };
        task.execute();
    }

    @Override
    public final ArrayList<ActionItem> loadItems()
    {
        ArrayList<ActionItem> actions = new ArrayList<>();
        // The ids 12 and 22 are what the adapter's view types and click handling test for.
        actions.add(new ActionItem(12, getString(R.string.Delete)));
        actions.add(new ActionItem(22, getString(R.string.Delete_guides_and_maps)));
        return actions;
    }

    @Override
    public final RecyclerView.Adapter createAdapter(ArrayList items)
    {
        return new ActionAdapter(items);
    }

    protected final class ActionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Resolved once here, so the adapter must be built while the fragment has a context.
         */
        final int tintColor;
        private final List<ActionItem> items;

        private ActionAdapter(List<ActionItem> items)
        {
            this.items = items;
            this.tintColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_list_icon_text_row, parent, false);
            // Type 12 is the Delete row from loadItems, and only that row gets the destructive
            // background.
            if (viewType == 12)
            {
                view.setBackgroundResource(R.drawable.guide_html_bkg_row_items_with_selection_destructive);
            }
            return new DeleteTripDialog.ActionAdapter.ActionViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            ActionViewHolder actionHolder = (ActionViewHolder) viewHolder;
            ActionItem action = getItem(position);
            if (action != null)
            {
                // The type is stored on the holder so onClick knows which action the row stands
                // for. A holder that was never bound keeps 0, and its clicks do nothing.
                actionHolder.itemType = action.actionType;
                actionHolder.titleView.setText(action.label);
                if (actionHolder.itemType == 12)
                {
                    // The Delete row uses a fixed text colour against its destructive background,
                    // while other rows use tintColor.
                    actionHolder.titleView.setTextColor(-1);
                }
                else
                {
                    actionHolder.titleView.setTextColor(this.tintColor);
                }
            }
        }

        @Override
        public final int getItemViewType(int position)
        {
            // Returns 12 for the Delete row and 22 for every other row, matching the two ids from
            // loadItems.
            if (getItem(position).actionType == 12)
            {
                return 12;
            }

            return 22;
        }

        @Override
        public final int getItemCount()
        {
            List<ActionItem> items = this.items;
            // A null list counts as empty.
            if (items != null)
            {
                return items.size();
            }

            return 0;
        }

        private ActionItem getItem(int position)
        {
            List<ActionItem> items = this.items;
            // Out-of-range positions return null, and onBindViewHolder then leaves that row
            // unchanged.
            if (items != null && position < items.size())
            {
                return this.items.get(position);
            }
            return null;
        }

        final class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public int itemType;
            public TextView titleView;

            public ActionViewHolder(View itemView)
            {
                super(itemView);
                itemView.setOnClickListener(this);
                // Rows show centred text without an icon.
                itemView.findViewById(R.id.iconITV).setVisibility(View.GONE);
                this.titleView = itemView.findViewById(R.id.itemBtn1);
                this.titleView.setGravity(Gravity.CENTER);
            }

            @Override
            public final void onClick(View v)
            {
                if (this.itemType == 12)
                {
                    Analytics.logEvent("Delete-travel");
                    // Opens the confirmation in the child fragment manager with request code 955,
                    // which onDialogConfirmed matches to start the server delete.
                    AppNavigator.showDialogFragment(getChildFragmentManager(), getString(R.string.Delete), getString(R.string.Cancel), getString(R.string.Do_you_want_to_remove_this_trip__), 955, null, true, "loading", true);
                }
                else if (this.itemType == 22)
                {
                    Analytics.logEvent("Delete-travel-data");
                    // Data-only removal runs at once, with no confirmation and no server call.
                    deleteVoyage(false);
                }
            }
        }
    }

    /**
     * actionType holds 12 or 22 as built in loadItems, and label is the row text.
     */
    public static final class ActionItem
    {
        int actionType;
        String label;

        public ActionItem(int actionType, String label)
        {
            this.actionType = actionType;
            this.label = label;
        }
    }

    /**
     * Implemented by the parent fragment or the host activity to hear that a server delete
     * finished or failed. The parent fragment is checked first.
     */
    public interface DeleteResultListener
    {
        void onDismissed();
    }
}
