package com.velbevik.view.fragment.document2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.TripQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.RecyclerDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.travel.adapter.GuideVoyageAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link com.velbevik.view.RecyclerDialogFragment} subclass that shows the loaded items
 * and lets the user pick one of them.
 *
 */
public class DocumentPickerDialog extends RecyclerDialogFragment<DocumentPickerDialog.DocumentItem>
{


	/**
	 * Shows an instance of {@link DocumentPickerDialog} in the given fragment manager.   By using the given
	 * constant tag, we will make sure the old dialog is removed before showing the new one.
	 *
	 * @param fragmentMgr The fragment manager used to show the dialog
	 */
	public static void show(final FragmentManager fragmentMgr)
	{

		// Dismiss if present to make sure there is only one instance in the stack
		BaseDialogFragment.dismissDialog(fragmentMgr, DocumentPickerDialog.class.toString());
		/* Create the dialog and its arguments */
		DocumentPickerDialog dialog = new DocumentPickerDialog();
		Bundle args = new Bundle();

		/* Assign the arguments and show the dialog */
		dialog.setArguments(args);
		// Uses the same class-name tag as the dismiss call above, so a later show() can find and
		// remove this instance.
		dialog.show(fragmentMgr, DocumentPickerDialog.class.toString());
	}


	private DateFormat dateFormat;


	
	// ======================== Dialog Creation and Data Loading =============================== //

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		dateFormat = AppUtils.getDayMonthFormat(getContext());
	}

	@Override
	public final void onLoadFinished(Loader<ArrayList<DocumentItem>> loader, ArrayList<DocumentItem> data)
	{
		// Results that arrive after the view is gone, or while the dialog is closing, are dropped.
		// No listener is notified and no list is built.
		if (recyclerView != null && !isActivityUnavailable())
		{
			// When exactly one item is loaded, it is picked automatically and no list is shown. A
			// null list, an empty list or several items go through the normal list display.
			if (data != null && data.size() == 1)
			{
				notifySelected(data.get(0));
				dismiss();
			}
			else
			{
				super.onLoadFinished(loader, data);
			}
		}
	}

	@Override
	public final RecyclerView.Adapter createAdapter(ArrayList<DocumentItem> data)
	{
		return new ItemAdapter(data);
	}

	@Override
	public final ArrayList<DocumentItem> loadItems()
	{
		// The items are the trip's transport segments, read through the shared DAO instance.
		return TripQueries.loadTransportSegments(SharePostDao.getInstance(getContext()));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		dateFormat = null;
	}


	// ======================== Internals =============================== //

	private void notifySelected(final DocumentItem item)
	{
		// The parent fragment takes precedence over the activity. If neither implements the
		// listener, the selection is silently dropped.
		if (getParentFragment() instanceof OnDocumentSelectedListener)
		{
			((OnDocumentSelectedListener) getParentFragment()).onItemSelected(item);
		}
		else if (getActivity() instanceof OnDocumentSelectedListener)
		{
			((OnDocumentSelectedListener) getActivity()).onItemSelected(item);
		}
	}


	// ======================== Layout Delegate Methods =============================== //

	@Override
	public final int getLayoutResId()
	{
		return R.layout.recycler_view_dialog_center;
	}

	@Override
	public final boolean isLocationRequired()
	{
		return false;
	}


	// ======================== DocumentItem =========================== //

	/**
	 * A single document that can be picked.  It has a title and a sub-title.
	 *
	 */
	public static final class DocumentItem
	{

		public String title;
		public String subtitle;
		public long startDate;
		public long endDate;
		public int sortOrder;
		public String category;

		public DocumentItem(final String title, final String subtitle, long startDate, long endDate,
			final int sortOrder, String category)
		{
			this.title = title;
			this.subtitle = subtitle;
			this.startDate = startDate;
			this.endDate = endDate;
			this.sortOrder = sortOrder;
			this.category = category;
		}

	}

	protected final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{

		private final List<DocumentItem> items;

		private ItemAdapter(final List<DocumentItem> items)
		{
			this.items = items;
		}

		@Override
		public int getItemViewType(int position)
		{
			// There is a single view type, so every row uses the same layout.
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater =
				(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return new ItemViewHolder(inflater.inflate(
				R.layout.list_view_vcc_item, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			// Get element from your dataset at this position and replace the contents of the view
			// with that element
			ItemViewHolder viewHolder = (ItemViewHolder) holder;

			// A null list or a position past the end gives no item. The holder then keeps whatever
			// it showed when it was last bound.
			DocumentItem item = (items != null)
				? (position < items.size() ? items.get(position) : null) : null;

			if (item != null)
			{
				viewHolder.item = item;
				// The row shows the subtitle as its main text. The title only picks the icon and
				// names the analytics event.
				viewHolder.titleView.setText(item.subtitle);
				// A title of "accommodation" overrides the category for the icon lookup. All other
				// items use their category.
				viewHolder.iconView.setText("accommodation".equals(item.title)
					? GuideUtils.getTransportIconCode("accommodation")
					: GuideUtils.getTransportIconCode(item.category));
				long startD = item.startDate;
				long endD = item.endDate;
				// A range is shown only when both dates are positive and differ. Equal dates, or a
				// missing end date, show the start date alone. A start date that is not positive
				// leaves the date view empty.
				if (startD > 0 && endD > 0 && startD != endD)
				{
					GuideVoyageAdapter.setDateRangeText(viewHolder.dateView, startD, endD, this.getOuter().dateFormat);
				}
				else if (startD > 0)
				{
					viewHolder.dateView.getContext();
					viewHolder.dateView.setText(GuideVoyageAdapter.formatDate(startD, this.getOuter().dateFormat));
				}
				else
				{
					viewHolder.dateView.setText("");
				}
			}
		}

		@Override
		public int getItemCount()
		{
			return items != null ? items.size() : 0;
		}

		private DocumentPickerDialog getOuter() {
			return DocumentPickerDialog.this;
		}

		final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{

			public TextView titleView;
			public TextView iconView;
			public TextView dateView;

			DocumentItem item;

			public ItemViewHolder(View itemView)
			{
				super(itemView);
				itemView.setOnClickListener(this);

				iconView = itemView.findViewById(R.id.iconITV);
				titleView = itemView.findViewById(R.id.titleTV);
				dateView = itemView.findViewById(R.id.dateTV);
			}

			@Override
			public void onClick(final View v)
			{
				// Clicks on a holder that has never been bound are ignored.
				if (item == null)
				{
					return;
				}

				// The event name is "vcc-" plus the item title, for example "vcc-accommodation".
				Analytics.logEvent("vcc-" + item.title);

				// The listener is notified before dismissing, while the parent fragment and
				// activity are still reachable.
				notifySelected(item);
				DocumentPickerDialog.this.dismiss();
			}
		}

	}

	/**
	 * Callback to be called when a document is chosen by the user.
	 *
	 */
	public interface OnDocumentSelectedListener
	{

		void onItemSelected(final DocumentItem selected);

	}

}
