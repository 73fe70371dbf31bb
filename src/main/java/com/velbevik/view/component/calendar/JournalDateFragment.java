/*
 * Shows one journal date at a time with previous and next buttons, stepping through the distinct
 * dates stored in the journal. A loader reads those dates on a background thread and also finds
 * the position of the date passed under KEY_DATE_J. Its deliverResult copies that position into
 * selectedIndex, so onLoadFinished can hand the list and start index to the inner DateNavigator.
 * The navigator writes the current date back into the fragment arguments and app data whenever it
 * shows one, and reports button steps to a DateSelectionListener. loadDate restarts the same
 * loader (id 0) with another date.
 */
package com.velbevik.view.component.calendar;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalEntries;
import com.velbevik.k.marker.TaggedDate;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.navigator.ItemNavigator;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.navigation.DateSelector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JournalDateFragment
      extends BaseMtripFragment
      implements LoaderManager.LoaderCallbacks<ArrayList<TaggedDate>> {

   public DateNavigator<TaggedDate> dateNavigator;
   private TextView dateView;
   /**
    * Position of the requested date in the last delivered list, or -1 when it was not found; only
    * deliverResult sets it.
    */
   private int selectedIndex=-1;
   /**
    * Tried before the parent fragment and the activity when the navigator reports a step.
    */
   DateSelector.DateSelectionListener parentListener;
   
   	@Override
	public final Loader<ArrayList<TaggedDate>> onCreateLoader(int id, Bundle data) {
		return new AsyncTaskLoader<ArrayList<TaggedDate>>(getContext()) 
	      {
	        @Override
	        public final ArrayList<TaggedDate> loadInBackground(){
	          ArrayList<TaggedDate> ret= new ArrayList<TaggedDate>();
	          Cursor cur=null;
	          int found=-1;
	          try {
	        	  // Values below 1 end the load with an empty list: the -1 default here, or 0 when
	        	  // onActivityCreated found no stored date. That early return also skips the
	        	  // foundIndex assignment after the finally block.
	        	  final Long dateMillis = data.getLong("KEY_DATE_J", -1);
	        	  if (dateMillis<1 || isActivityGone())
	        		  return ret;
	        	  found=-1;
	        	  cur=JournalEntries.queryDistinctDates(SharePostDao.getInstance(JournalDateFragment.this.getContext()));
        		  final SimpleDateFormat sdf=DateFormats.getDayFormat();   
	        	  // Rows are matched to the requested day by comparing this formatted label with
	        	  // the stored string, ignoring case, so both must use the same day format.
	        	  final String curDateLabel=sdf.format(dateMillis);
	        	  // Fallback entry holding the current day and an empty tag, used when a row
	        	  // cannot be parsed or no row is read.
	        	  final TaggedDate dummy=new TaggedDate(TimeUtils.startOfDay(new Date()), "");
	        	  // Rechecked on every row so a finished activity stops the scan; the rows read so
	        	  // far are still returned.
	        	  while (cur!=null && cur.moveToNext() && !isActivityGone())
	        	  {
    		          String dateStr=cur.getString(cur.getColumnIndex("date_journal"));
    		          try {
						final TaggedDate jd=new TaggedDate(sdf.parse(dateStr), cur.getString(cur.getColumnIndex("date_journal_title")));
						// Rows equal to one already kept (by TaggedDate.equals) are dropped, so
						// found counts only kept entries.
						if (!ret.contains(jd))
						{
						    // The size is read before the add, so it is the new entry's index: if
						    // the match is the third kept date, found becomes 2. Only the first
						    // match counts.
						    if (found==-1 && curDateLabel.equalsIgnoreCase(dateStr))
						      found=ret.size();
	
		  		            ret.add(jd);
						}
					} catch (Exception e2) {
						AppUtils.logError(e2, false);
						// The dummy is added at most once, however many rows fail to parse.
						if (!ret.contains(dummy))
				            ret.add(dummy);
					} 
	        	  }
	        	  
	        	  if (ret.isEmpty())
		  	          ret.add(dummy);            	  
	          }
	          catch (Exception ex)
	          {
	      		// Any other failure keeps whatever was collected, and found still reaches
	      		// foundIndex below.
	      		AppUtils.logError(ex, false);
	          }
	          finally
	          {
	        	  AppUtils.closeCursor(cur);
	          }
	          foundIndex=found;
	          return ret;
	        }

	        // Written on the loader thread and read in deliverResult on the main thread, hence
	        // volatile. It lives on this loader object, which restartLoader replaces.
	        private volatile int foundIndex=-1;

	        @Override
	        public final void deliverResult(ArrayList<TaggedDate> result) {
	          // Must run before super.deliverResult, because that call leads to onLoadFinished,
	          // which reads selectedIndex.
	          selectedIndex=foundIndex;
	          super.deliverResult(result);
	        }
	
	        @Override
	        public final void onStartLoading() {
	          super.onStartLoading();
	          // Every start reloads from the database; no result is cached here.
	          forceLoad();    
	        }
	      };		
	} 
	
	@Override
	public final void onLoadFinished(Loader<ArrayList<TaggedDate>> loader, ArrayList<TaggedDate> journalDates) {
		if (isActivityGone() || dateNavigator==null)
			return;
		// An unmatched date (-1) falls back to the first item.
		this.dateNavigator.setItems(journalDates, Math.max(0, this.selectedIndex));
	}


	@Override
	public final void onLoaderReset(Loader<ArrayList<TaggedDate>> loader) {

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Loader id 0 matches the id used by initLoader and restartLoader.
		this.getLoaderManager().destroyLoader(0);
		dateView=null;
		if (this.dateNavigator!=null)
		{
			this.dateNavigator.release();
			this.dateNavigator=null;
		}
		parentListener=null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.journal_date_header, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		dateView=(TextView) view.findViewById(R.id.dateTV);
		dateNavigator = new DateNavigator<>(view.findViewById(R.id.previousDateBtn), view.findViewById(R.id.nextDateBtn));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args=new Bundle();
		// Copies only the date into a fresh bundle. getArguments must be non-null here, and a
		// missing key yields 0.
		args.putLong("KEY_DATE_J", this.getArguments().getLong("KEY_DATE_J"));
		
		getLoaderManager().initLoader(0, args, this);
	}

	public final Date getSelectedDate()
	{
		return this.dateNavigator == null ? null : this.dateNavigator.getCurrentItem();
	}
	
	public final Date getDateAt(int index)
	{
		if (this.dateNavigator==null)
			return null;
		ArrayList<TaggedDate> ds=this.dateNavigator.getItems();
		// index must lie within the list or ArrayList.get throws; the TaggedDate items are
		// returned as Date.
		return ds!=null ? ds.get(index) : null;
	}

	public final void loadDate(Date dateTag)
	{
		Bundle args=new Bundle();
		// dateTag must be non-null. restartLoader drops any running load for id 0 and queries
		// again, selecting this day if a stored date matches it.
		args.putLong("KEY_DATE_J", dateTag.getTime());
		
		getLoaderManager().restartLoader(0, args,this);
	}
	
	/**
	 * Navigator over the loaded dates that adds display in dateView and listener routing to
	 * ItemNavigator.
	 */
	public final class DateNavigator<T extends TaggedDate> extends ItemNavigator<T>
	{

	    public DateNavigator(View prevBtn, View nextBtn) {
			super(prevBtn, nextBtn);
		}

		@Override
	    public final void setItems(ArrayList<T> dates, int defaultIndex) {
	        super.setItems(dates, defaultIndex);
	        // The date is shown only when defaultIndex falls inside a non-empty list; an empty
	        // list leaves dateView unchanged.
	        if (!isActivityGone() && dates != null && dates.size() != 0 && dates.size() > defaultIndex)
	            showDate(dates.get(defaultIndex));
	    }

	    private void showDate(T date) {
	        if(date != null) {
	            // Abbreviated date with weekday, formatted for the device locale; a non-empty tag
	            // is put before it, separated by a space.
	            String displayedDate = DateUtils.formatDateTime(JournalDateFragment.this.getContext(),date.getTime(),
	            		  DateUtils.FORMAT_ABBREV_ALL |
	                      DateUtils.FORMAT_SHOW_DATE |
	                      DateUtils.FORMAT_SHOW_WEEKDAY);
	            if (!StringUtils.isEmpty(date.tag))
	              dateView.setText(String.format("%s %s",date.tag, displayedDate));
	            else
	              dateView.setText(displayedDate); 
	         
	        }
            // These writes run even when date is null, and they need the navigator's current item
            // to be non-null. Keeping it in the arguments lets onActivityCreated reload the same
            // day after the fragment is recreated.
            getArguments().putLong("KEY_DATE_J", dateNavigator.getCurrentItem().getTime());
            appData.setLong("KY_T_J_D", dateNavigator.getCurrentItem().getTime());
	    }

	    @Override
	    public final void bindViews(View prevBtnView, View nextBtnView) {
	        super.bindViews(prevBtnView, nextBtnView);

	        // activeColor and inactiveColor belong to ItemNavigator; setting them after
	        // super.bindViews overrides any values it set.
	        activeColor = ContextCompat.getColor(JournalDateFragment.this.getContext(), R.color.pref_tint_btn_switch_with_container_off);
	        inactiveColor = ContextCompat.getColor(JournalDateFragment.this.getContext(), R.color.light_light_gray);
	    }

	    @Override
	    public final void onPreviousClicked() {
	        this.showDate(this.getCurrentItem());
	        final int cur=this.getCurrentIndex();
	        // Listener lookup order: the explicit parentListener, then the parent fragment if it
	        // implements the interface, otherwise the activity, whose cast throws
	        // ClassCastException if it does not.
	        if (parentListener!=null)
	          parentListener.onNext(cur);
	        else if (getParentFragment() instanceof DateSelector.DateSelectionListener)
		      ((DateSelector.DateSelectionListener)getParentFragment()).onNext(cur);
	        else
	          ((DateSelector.DateSelectionListener)getActivity()).onNext(cur);
	    }

	    @Override
	    public final void onNextClicked() {
	        this.showDate(this.getCurrentItem());
	        final int cur=this.getCurrentIndex();
	        if (parentListener!=null)
	          parentListener.onPrevious(cur);
	        else if (getParentFragment() instanceof DateSelector.DateSelectionListener)
		      ((DateSelector.DateSelectionListener)getParentFragment()).onPrevious(cur);
	        else
		      ((DateSelector.DateSelectionListener)getActivity()).onPrevious(cur);
	    }

	    @Override
	    public final void setPreviousEnabled(View prevBtn, boolean enable) {
	        prevBtn.setEnabled(enable);
	    }

	    @Override
	    public final void setNextEnabled(View nextBtn, boolean enable) {
	        nextBtn.setEnabled(enable);
	    }
	}
	
}
