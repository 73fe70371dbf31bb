/*
 * Shows a full-screen dialog listing flight entries, each with a nested list of invitees, and
 * sends the invitations to the server. A loader builds the flight list in the background and
 * pushes it into InvitationAdapter through a DiffUtil-based setItems. Each flight row owns a
 * PersonAdapter whose list is the flight's own invitees reference. Adding or deleting an invitee
 * never edits the shown list in place: it builds a list with FlightDetails.copyAll, changes it and
 * calls setItems, so DiffUtil can compare old and new. The editing flag is shared by row binding,
 * the save task, the back key and setEditMode; in edit mode delete buttons appear and save and
 * back are hidden.
 */
package com.velbevik.view.fragment.travel.invitation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.api.GuideApi;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.PictureLoader;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.travel.invitation.dialog.AddInviteeDialog;
import com.velbevik.view.fragment.travel.invitation.dialog.ContactPickerDialog;
import com.velbevik.view.fragment.travel.invitation.dialog.RowActionDialog;
import com.velbevik.view.fragment.travel.itinerary.FlightDetails;
import com.velbevik.view.fragment.travel.itinerary.Invitee;
import com.velbevik.view.fragment.travel.itinerary.InviteeDiffCallback;
import com.velbevik.view.fragment.travel.itinerary.ListDiffCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class FlightInvitationDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<FlightDetails>>, AddInviteeDialog.AddInviteeListener, RowActionDialog.RowActionListener {

	/**
	 * The same loader id is used by initLoader and destroyLoader.
	 */
	private static final int LOADER_NB = 1;

	private StickyListHeadersRecyclerGridView personList;
	private WaitingButton saveButton;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	private InvitationAdapter invitationAdapter;
	private TextView editButton;
	private View backButton;
	/**
	 * Package-private so toggleEditMode and the inner adapters can read it.
	 */
	boolean editing;
	/**
	 * Holds the row index waiting for a contact-picker result, with -1 meaning none. It is set by
	 * onRowAction action 101 and consumed and reset in onActivityResult.
	 */
	private int pendingPosition = -1;

	public static void show(FragmentManager manager){
		dismissDialog(manager, FlightInvitationDialog.class.toString());
		final FlightInvitationDialog dialog = new FlightInvitationDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		dialog.setArguments(new Bundle());
		dialog.show(manager, FlightInvitationDialog.class.toString());
	}

	//----------------------------------------------------- Activity -----------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both formats are built once here and reused by every row bind.
		dateFormat = AppUtils.getMonthDayFormat(getContext());
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.trackScreen("flight invitation");
		// This relies on onViewCreated having already assigned editButton, backButton and
		// saveButton. noRefresh is true because the adapter has no rows to rebind yet.
		setEditMode(false, true);
		getLoaderManager().initLoader(LOADER_NB, null, this);
	}
	
	private void setEditMode(boolean edit, boolean noRefresh) {
		if(edit) {
			editButton.setText("T");
			backButton.setVisibility(View.INVISIBLE);
			// Save is hidden while editing, and canStart also refuses to send while editing.
			saveButton.setVisibility(View.GONE);
		}
		else {
			saveButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			editButton.setText(getString(R.string.edit_icon));
		}
		editing = edit;
		// Rebinding every row lets each PersonAdapter row show or hide its delete button for the
		// new editing value.
		if(!noRefresh && invitationAdapter != null)
			invitationAdapter.dispatchUpdates();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(LOADER_NB);
		saveButton = null;
		if(personList != null) {
			personList = null;
		}
		dateFormat = null;
		timeFormat = null;
		invitationAdapter = null;
		editButton = null;
		backButton = null;
	}

	@Override
	public final Loader<ArrayList<FlightDetails>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<ArrayList<FlightDetails>>(getActivity()) {
			@Override
			public final void onStartLoading() {
				super.onStartLoading();
				// The load is forced on every start, so no cached result is reused and the list is
				// re-queried each time the loader starts.
				forceLoad();
			}

			@Override
			public final ArrayList<FlightDetails> loadInBackground() {
				final ArrayList<FlightDetails> result = new ArrayList<>();
				// A blank FlightDetails sits at index 0 before addPlaneDestinations appends to the
				// same list. Its view type then depends on its color value (see getItemViewType).
				result.add(new FlightDetails());
				return VoyageQueries.addPlaneDestinations(result, SharePostDao.getInstance(FlightInvitationDialog.this.getContext()));
			}
		};
	}

	@Override
	public final void onLoadFinished(Loader<ArrayList<FlightDetails>> loader, ArrayList<FlightDetails> data) {
		final ArrayList<FlightDetails> items = data;
		// Results that arrive after the activity is gone are ignored.
		if(isActivityUnavailable()) return;
		if(invitationAdapter != null) {
			invitationAdapter.setItems(items);
		}
		if(editButton != null)
			editButton.setVisibility(items != null && items.size() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onLoaderReset(Loader<ArrayList<FlightDetails>> loader) {
		if(isActivityUnavailable()) return;
		// On reset the adapter is diffed down to an empty list.
		if(invitationAdapter != null)
			invitationAdapter.setItems(new ArrayList<FlightDetails>());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 23 with RESULT_OK is handled. The Invitee is built from the returned
		// Intent and attached to the row saved in pendingPosition, and the pending slot is then
		// cleared.
		if(requestCode == 23 && resultCode == Activity.RESULT_OK){
			updatePerson(pendingPosition, new Invitee(data, getActivity()));
			pendingPosition = -1;
		}
	}

	@Override
	public final void updatePerson(int position, Invitee invitee) {
		// The invitee is silently dropped when position is negative (for example, pendingPosition
		// still -1), when invitee is null, or when its email fails AppUtils.isValidEmail.
		if(invitationAdapter != null && position >= 0 && invitee != null && AppUtils.isValidEmail(invitee.email)) {
			invitationAdapter.updatePerson(position, invitee);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.flight_alert_invitation_dialog, container);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		backButton = view.findViewById(R.id.backBtn);
		backButton.setOnClickListener(new BackButtonListener(this));
		editButton = (TextView) view.findViewById(R.id.editBtnTV);
		editButton.setVisibility(View.GONE);
		editButton.setOnClickListener(new EditButtonListener(this));
		personList = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
		// The adapter starts empty and is filled by onLoadFinished through setItems.
		invitationAdapter = new InvitationAdapter(new ArrayList<FlightDetails>());
		personList.setAdapter(invitationAdapter);
		UtilsRecyclerView.setup(personList, getContext(), false, 2);
		saveButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
		saveButton.setAutoEndLoading(false);
		saveButton.setWaitingTask(new WaitingButton.WaitingTask<ApiResponse<String>>(){
			@Override
			public final ApiResponse<String> doInBackground() {
				new Diagnostics();
				try{
					// Runs off the UI thread. It serializes the adapter with toJson, sends the
					// data through shareFlightAlerts, then calls fetchVoyage before returning the
					// response. Any exception is logged and null is returned, which onTaskFinished
					// treats as a failure.
					InvitationAdapter adapter = (InvitationAdapter) personList.getAdapter();
					if(adapter != null) {
						SharePostDao.getInstance(getContext());
						AppSettings.getInstance();
						final ApiResponse<String> response = GuideApi.shareFlightAlerts(getContext(), adapter.toJson());
						VoyageSync.fetchVoyage(-1, (BaseMtripActivity) getActivity());
						return response;
					}
				}
				catch (Exception e) {
					AppUtils.logError(e, false);
				}
				return null;
			}

			@Override
			public final boolean canStart() {
				// Sending is refused while editing. It is also refused when
				// checkConnectionOrShowError reports no connection, in which case that call shows
				// its own error.
				return !editing && ((BaseMtripActivity)getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet);
			}

			@Override
			public final void onTaskStarted() {
				// The list is disabled for the duration of the request and re-enabled in
				// onTaskFinished's finally block.
				personList.setEnabled(false);
			}

			@Override
			public final boolean onTaskFinished(ApiResponse<String> response) {
				if(isActivityUnavailable()) return false;
				try{
					// Outcomes are checked in order. On success the listener activity is notified,
					// a Done toast is shown and the dialog dismisses. Otherwise a non-empty
					// response body is shown as a long toast. Otherwise a generic error toast
					// appears, but only if the connection check passes, since that check already
					// shows its own message.
					if(response != null && response.isSuccessful()) {
						if(getActivity() instanceof FlightInvitationListener)
							((FlightInvitationListener) getActivity()).onInvitationClosed();
						GuideUtils.showShortToast(getActivity(), getString(R.string.Done));
						dismiss();
					}
					else if(response != null && !StringUtils.isEmpty(response.body))
						GuideUtils.showLongToast(getActivity(), response.body);
					else if(((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)){
						GuideUtils.showLongToastRes(getActivity(), R.string.An_error_has_occured__please_try_later);
					}

				}catch (Exception e){ AppUtils.logError(e, false); }
				finally{
					if(personList != null && !isActivityUnavailable())
						personList.setEnabled(true);
				}
				// Returns false on every path.
				return false;
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public final void onBackPressed() {
				// While editing, the back key leaves edit mode and rebinds the rows instead of
				// closing the dialog.
				if(editing)
					setEditMode(false, false);
				else
					super.onBackPressed();
			}
		};
		dialog.setCancelable(true);
		// The window feature is requested here, before any content is attached, as Android
		// requires for requestFeature.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	//------------------------------------------------- RowActionDialog -------------------------------------------------
	@Override
	public final void onRowAction(int position, int action) {
		// Action 10 opens the row action dialog for that row. Action 101 remembers the row in
		// pendingPosition so onActivityResult can attach the picked contact to it.
		if(action == 10){
			RowActionDialog.show(getChildFragmentManager(), position);
		}
		else if(action == 101){
			pendingPosition = position;
			ContactPickerDialog.show(getChildFragmentManager(), position);
		}
	}

	// Switches between edit and normal mode and refreshes the list
	static void toggleEditMode(FlightInvitationDialog dialog) {
		dialog.setEditMode(!dialog.editing, false);
	}

	//------------------------------------------------------------------------------------------------------------
	final class PersonAdapter extends RecyclerView.Adapter {

		/**
		 * Index of the flight row in InvitationAdapter that this nested list belongs to. It is
		 * updated on every bind and used by delete to find the parent flight.
		 */
		int selectedPosition = -1;
		/**
		 * This is replaced on bind by the flight's own invitees list, so it shares that reference
		 * with the item in InvitationAdapter.items.
		 */
		LinkedList<Invitee> persons;

		private PersonAdapter(LinkedList<Invitee> persons) {
			this.persons = persons;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			return new PersonViewHolder(inflater.inflate(R.layout.flight_alert_person_items, parent, false));
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			final PersonViewHolder holder = (PersonViewHolder) viewHolder;
			final Invitee person = persons != null? persons.get(position): null;
			holder.emailText.setText(StringUtils.nullToEmpty(person.email));
			holder.statusText.setEnabled("accepted".equalsIgnoreCase(person.status));
			if(!StringUtils.isEmpty(person.first_name) && !StringUtils.isEmpty(person.last_name))
				holder.nameText.setText(String.format("%s %s", StringUtils.nullToEmpty(person.first_name), StringUtils.nullToEmpty(person.last_name)));
			else if(!StringUtils.isEmpty(person.first_name))
				holder.nameText.setText(StringUtils.nullToEmpty(person.first_name));
			else
				holder.nameText.setText(StringUtils.nullToEmpty(person.last_name));
			// Visibility follows editing; dispatchUpdates rebinds the rows whenever editing
			// changes.
			holder.deleteButton.setVisibility(editing ? View.VISIBLE : View.GONE);
		}

		@Override
		public final int getItemCount() {
			return persons != null? persons.size() : 0;
		}

		final class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			final TextView emailText;
			final TextView statusText;
			final TextView nameText;
			final View deleteButton;

			public PersonViewHolder(View itemView) {
				super(itemView);
				statusText = (TextView) itemView.findViewById(R.id.statusTV);
				emailText = (TextView) itemView.findViewById(R.id.emailTV);
				nameText = (TextView) itemView.findViewById(R.id.nameTV);
				deleteButton = itemView.findViewById(R.id.deletePersonTV);
				deleteButton.setOnClickListener(this);
			}

			@Override
			public final void onClick(View v) {
				// Deletion works on the list returned by FlightDetails.copyAll. It removes the
				// invitee at childPos from the flight at parentPos, then hands the list to
				// setItems for diffing. For example, parentPos 2 and childPos 0 drop the first
				// invitee of flight 2. A negative adapter position skips the removal, but setItems
				// still runs.
				if(v.getId() == R.id.deletePersonTV) {
					final InvitationAdapter adapter = FlightInvitationDialog.this.invitationAdapter;
					final int parentPos = selectedPosition;
					final int childPos = getAdapterPosition();
					final ArrayList<FlightDetails> newItems = FlightDetails.copyAll(adapter.items);
					final FlightDetails transportItem = StringUtils.getItemAt(parentPos, newItems);
					if(transportItem != null && childPos >= 0)
						transportItem.invitees.remove(childPos);
					adapter.setItems(newItems);
				}
			}
		}
	}

	//------------------------------------------------------ Adapter ------------------------------------------------------
	final class InvitationAdapter extends RecyclerView.Adapter {

		ArrayList<FlightDetails> items;

		private InvitationAdapter(ArrayList<FlightDetails> items) {
			this.items = items;
		}

		final void setItems(ArrayList<FlightDetails> items) {
			// The diff is computed against the previous list before the reference is swapped, then
			// dispatched so only changed rows update.
			final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback<>(this.items, items));
			this.items = items;
			result.dispatchUpdatesTo(this);
		}

		final void updatePerson(int position, Invitee invitee){
			// The list returned by copyAll gets the invitee added to the flight at position. If
			// getItemAt yields null, nothing is added, but setItems still runs.
			final ArrayList<FlightDetails> newItems = FlightDetails.copyAll(items);
			final FlightDetails transportItem = StringUtils.getItemAt(position, newItems);
			if(transportItem != null)
				transportItem.addInvitee(invitee);
			setItems(newItems);
		}

		//---------------------------------------------- ViewHolder ----------------------------------------------
		final class InvitationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			final TextView departureText;
			final TextView iconText;
			final TextView numberText;
			final ImageView logoImage;
			public final TextView dateText;
			/**
			 * Set on each bind so that the add-person click opens AddInviteeDialog for this row.
			 * That index comes back later through updatePerson.
			 */
			int position;
			PersonAdapter personsAdapter;

			InvitationViewHolder(View itemView) {
				super(itemView);
				Context context = itemView.getContext();
				departureText = (TextView) itemView.findViewById(R.id.departureTV);
				dateText = (TextView) itemView.findViewById(R.id.dateTV);
				iconText = (TextView) itemView.findViewById(R.id.iconSubject1ITV);
				iconText.setTypeface(FontUtils.getIconTypeface(context));
				logoImage = (ImageView) itemView.findViewById(R.id.hearderTransportLogoIV);
				numberText = (TextView) itemView.findViewById(R.id.transporNumberValueTV);
				final RecyclerView personListView = (RecyclerView) itemView.findViewById(R.id.personListRV);
				// Each flight row gets its own nested list and PersonAdapter, created once per
				// view holder and reused across binds.
				UtilsRecyclerView.setup(personListView, getContext(), false, 1);
				personsAdapter = new PersonAdapter(new LinkedList<Invitee>());
				personListView.setAdapter(personsAdapter);
				itemView.findViewById(R.id.addPersonLL).setOnClickListener(this);
			}

			@Override
			public final void onClick(View v) {
				if(v.getId() == R.id.addPersonLL){
					AddInviteeDialog.show(getChildFragmentManager(), position);
				}
			}
		}

		//------------------------------------------------------------------------------------------------------------
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// The -40042523 type inflates a plain layout with an anonymous holder that
			// onBindViewHolder never binds. Every other type gets an InvitationViewHolder.
			if(viewType == -40042523)
				return new RecyclerView.ViewHolder(inflater.inflate(R.layout.flight_alert_invitation_top_footer_items, parent, false)){};
			return new InvitationViewHolder(inflater.inflate(R.layout.flight_alert_invitation_items, parent, false));
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Only type 1001 rows are bound, matching the InvitationViewHolder cast below.
			if(getItemViewType(position) == 1001) {
				InvitationViewHolder invitationHolder = (InvitationViewHolder) holder;
				FlightDetails item = getItem(position);
				invitationHolder.position = position;
				new Diagnostics();
				final Context context = invitationHolder.itemView.getContext();
				final TextView departureText = invitationHolder.departureText;
				final TextView dateText = invitationHolder.dateText;
				final TextView iconText = invitationHolder.iconText;
				final TextView numberText = invitationHolder.numberText;
				final ImageView logoImage = invitationHolder.logoImage;

				departureText.setVisibility(View.VISIBLE);
				if(!StringUtils.isEmpty(item.companyLogo)) {
					// The image cache name is the prefix plus the lowercased StringUtils.cacheKey
					// of the logo value, and the image is stored under the pictures directory.
					final String logoKey = StringUtils.cacheKey(item.companyLogo).toLowerCase();
					logoImage.setVisibility(View.VISIBLE);
					PictureLoader.load("picture_company_logo_img_".concat(String.valueOf(logoKey)), item.companyLogo, logoImage, StoragePaths.getInstance(context).getPicturesDir());
				}
				else
					logoImage.setVisibility(View.GONE);
				if(!StringUtils.isEmpty(item.flightNumber)) {
					numberText.setText(item.flightNumber);
					numberText.setVisibility(View.VISIBLE);
				}
				else
					numberText.setVisibility(View.GONE);
				final String departureCity = item.departureCity;
				final String arrivalCity = item.arrivalCity;
				final boolean hasDeparture = !StringUtils.isEmpty(departureCity);
				final boolean hasArrival = !StringUtils.isEmpty(arrivalCity);
				// City text rules: when both cities are present and equal ignoring case, one name
				// is shown ("Paris" and "paris" show "Paris"). When they differ, both are joined
				// ("Paris - Rome"). When only one is present, that one is shown. When none is
				// present, the view is hidden.
				if(hasDeparture && hasArrival) {
					if (departureCity.equalsIgnoreCase(arrivalCity))
						departureText.setText(departureCity);
					else
						departureText.setText(String.format("%s - %s", departureCity, arrivalCity));
					departureText.setVisibility(View.VISIBLE);
				}else if(hasDeparture) {
					departureText.setText(departureCity);
					departureText.setVisibility(View.VISIBLE);
				}
				else if(hasArrival) {
					departureText.setText(arrivalCity);
					departureText.setVisibility(View.VISIBLE);
				}
				else {
					departureText.setText("");
					departureText.setVisibility(View.GONE);
				}
				// date
				if(item.departureHasTime)
					dateText.setText(String.format("%s, %s", dateFormat.format(item.departureTime), timeFormat.format(item.departureTime)));
				else
					dateText.setText(dateFormat.format(item.departureTime));
				// Every row uses the plane icon, whatever the item holds.
				iconText.setText(GuideUtils.getTransportIconCode("Plane"));
				final PersonAdapter personsAdapter = invitationHolder.personsAdapter;
				final LinkedList<Invitee> invitees = item.invitees;
				// selectedPosition is set before the diff so that a later delete in this nested
				// list targets the right flight. The nested diff then runs from the old persons
				// list to the item's invitees before the reference is swapped.
				personsAdapter.selectedPosition = position;
				final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new InviteeDiffCallback(personsAdapter.persons, invitees));
				personsAdapter.persons = invitees;
				result.dispatchUpdatesTo(personsAdapter);
			}
		}

		//------------------------------------------------------------------------------------------------------------

		private FlightDetails getItem(int position) {
			return StringUtils.getItemAt(position, items);
		}

		//------------------------------------------------------------------------------------------------------------
		@Override
		public final long getItemId(int position) {
			final FlightDetails item = getItem(position);
			// The item's color doubles as its stable id, and -1 is returned for a position with no
			// item. getItemViewType is derived from this id.
			return item != null? item.color : -1;
		}

		@Override
		public final int getItemViewType(int position) {
			// An item whose color equals -40042523 gets that value as its view type; every other
			// row is 1001.
			if(getItemId(position) == -40042523)
				return -40042523;
			return 1001;
		}

		@Override
		public final int getItemCount() {
			return items != null? items.size(): 0;
		}

		public final void dispatchUpdates() {
			// The list is diffed against itself with areContentsTheSame forced to false, so each
			// row the callback matches is reported as changed and rebound. This is how an
			// edit-mode switch reaches rows whose data did not change.
			final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback<FlightDetails>(items, items) {
				@Override
				public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
					return false;
				}
			});
			result.dispatchUpdatesTo(this);
		}

		public final org.json.JSONObject toJson() {
			final org.json.JSONObject object = new org.json.JSONObject();
			// Each flight is keyed by its color as a string, with item.toJsonArray() as the value.
			// For example, color 7 becomes key "7". Items with color -40042523 are skipped. Items
			// with equal colors overwrite one another, since put replaces the key. A JSONException
			// is logged and leaves that item out.
			for(int i = 0; i < getItemCount(); i++){
				final FlightDetails item = getItem(i);
				if(item.color != -40042523){
					try{
						object.put(""+item.color, item.toJsonArray());
					}catch (org.json.JSONException e){ AppUtils.logError(e, false); }
				}
			}
			return object;
		}
	}

	/**
	 * Implemented by the host activity. onTaskFinished calls it after a successful send, before
	 * the dialog dismisses.
	 */
	public interface FlightInvitationListener {
		void onInvitationClosed();
	}
}
