/*
 * Shows the journal as a ViewPager with one page per day, where DayPagerAdapter builds a
 * JournalEntriesFragment for each entry of the dates list. loadData and onJournalPublished run a
 * background load that may sync trips and media first. Back on the main thread they replace dates,
 * set a fresh adapter, restore the page matching journalDate and configure the boom menu. Settled
 * pages, boom menu clicks, camera and import results, saved notes and removed days feed back into
 * journalDate and dates, and are reported to the parent fragment or activity. Views and dates are
 * set in onViewCreated and the load callbacks, and cleared in onDestroy, which is why the load
 * callbacks check isActivityGone first.
 */
package com.velbevik.view.fragment.journal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.sync.TripDataSync;
import com.velbevik.guides.R;
import com.velbevik.poi.JournalStore;
import com.velbevik.k.marker.TaggedDate;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.time.TimeUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.checkin.CheckInDialogFragment;
import com.velbevik.view.fragment.login2.LoginSelectionDialog;
import com.nightonke.boommenu.BoomMenuButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class JournalPagerFragment extends BaseMtripFragment
        implements com.nightonke.boommenu.OnBoomListener, PublishJournalDialogFragment.OnPublishListener,
        JournalNoteEditDialogFragment.OnEntrySavedListener, JournalEntriesFragment.JournalMainListener
{
	 /**
	  * Passed to every page and hides the boom menu when true; read from the "isEditMode" argument
	  * in onCreate and changed through setEditMode.
	  */
	 private boolean editMode;
	 private BoomMenuButton boomMenu;
	 /**
	  * One TaggedDate per page, in pager order; null before the first load finishes and after
	  * onDestroy, in which case getCount reports 0 pages.
	  */
	 private ArrayList<TaggedDate> dates;
	 /**
	  * Package-private so JournalRefreshTask can stop the spinner.
	  */
	 SwipeRefreshLayout refreshLayout;
	 private ViewPager pager;


	 /**
	  * Time in milliseconds of the day to show; a value of 0 or less means no page is restored
	  * after a load. Written by the arguments, navigateToDate, page settling, onRemovedLast's
	  * caller chain and the photo tasks.
	  */
	 long journalDate;


	/**
	 * A new instance is set after every load, and getItemPosition drops all old pages, so the
	 * pages always follow the current dates list.
	 */
	public final class DayPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
	{
		@Override
		public final androidx.fragment.app.Fragment getItem(final int position)
		{
			// Reads the outer dates field at call time and passes the day's time, the edit flag
			// and the date's index to the page.
			final TaggedDate date = dates.get(position);
			return JournalEntriesFragment.newInstance(date.getTime(), editMode, date.index);
		}
		@Override
		public final int getCount() {return dates != null ? dates.size() : 0;}
		// -2: every page is rebuilt when the adapter is refreshed
		@Override
		public final int getItemPosition(Object object) {return -2;}


		public DayPagerAdapter(final androidx.fragment.app.FragmentManager fm) {
			super(fm);
		}
	}

	/**
	 * Implemented by the parent fragment or the activity, which receives the day-start value of
	 * journalDate after a load started with loadAfterSync.
	 */
	public interface OnDateSelectedListener
	{void onDateSelected(long date);}

	/**
	 * Carries the background load's outcome to onPostExecute; autoBoom is negated before it
	 * reaches the boom menu.
	 */
	static final class LoadResult
	{
		final boolean hasEntries;
		final boolean autoBoom;
		final ArrayList<TaggedDate> entries;


		private LoadResult(final boolean hasActiveEntries, final boolean autoBoom, final ArrayList<TaggedDate> entries)
		{
			hasEntries = hasActiveEntries;

			this.entries = entries;
			this.autoBoom = autoBoom;
		}


		/**
		 * Always stores true in hasEntries; its first argument becomes autoBoom, which is how the
		 * loads pass the result of JournalStore.hasActiveEntries.
		 */
		LoadResult(final boolean autoBoom, ArrayList data) {
		    this(true, autoBoom, data);
		}
	}

	/**
	 * Tracks targetPage, the page a drag is heading to: once the offset passes 0.05 it is the next
	 * page, otherwise the current one. Example: position 2 with offset 0.3 gives targetPage 3,
	 * while offset 0.02 gives 2.
	 */
	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			if (position == basePage) {
				if (positionOffset > 0.05D) {
					if (position + 1 != targetPage) {
						targetPage = position + 1;
					}
				} else if (position != targetPage) {
					targetPage = position;
				}
			} else if (positionOffset > 0.05D) {
				if (position + 1 != targetPage) {
					targetPage = position + 1;
				}
			} else if (position != targetPage) {
				targetPage = position;
			}

		}

		@Override
		public void onPageScrollStateChanged(final int state) {
			// Only when the state returns to idle is the settled page reported and journalDate
			// updated.
			final boolean isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
			// The parent fragment is used if it implements PageHost; otherwise the activity is
			// cast directly, so one of the two must implement it.
			if (!isScrolling) {
				if (getParentFragment() instanceof JournalEntriesFragment.PageHost) {
					((JournalEntriesFragment.PageHost) getParentFragment()).onPageChanged(targetPage);
				} else {
					((JournalEntriesFragment.PageHost) getActivity()).onPageChanged(targetPage);
				}

				// dates may be null after onDestroy or replaced by a shorter list, so the index is
				// checked before reading it.
				if (dates != null && targetPage < dates.size()) {
					journalDate = dates.get(targetPage).getTime();
				}
			}

		}

		@Override
		public void onPageSelected(final int position) {
		}

		private int basePage;
		// Last page computed in onPageScrolled; read only when scrolling returns to idle.
		private int targetPage;
	};

	/**
	 * loadAfterSync allows an automatic sync when that preference is on and makes the load report
	 * the date afterwards; forceRefresh asks for a sync whatever the preference. Neither has any
	 * effect on syncing unless a main share exists.
	 */
	final void loadData(final boolean loadAfterSync, final boolean forceRefresh) {
		(new AsyncTask() {
		     protected final Object doInBackground(final Object[] params) {
		        return loadJournal();
		     }

		     private LoadResult loadJournal() {
		        try {
		           final SharePostDao dao = SharePostDao.getInstance(getContext());
		           final Context context = getContext();
		           final boolean hasGroupPosts = JournalStore.getMainShareId(dao) > 0;
		           // The flag is true only when a main share id above 0 exists and either
		           // forceRefresh is set or loadAfterSync is set with auto sync enabled. Example:
		           // loadAfterSync true, auto sync off, forceRefresh false gives false.
		           TripDataSync.syncTripsAndMedia(context, forceRefresh && hasGroupPosts || loadAfterSync && hasGroupPosts && AppPreferences.isAutoSyncEnabled(context));
		           AppSettings.getInstance();
		           return new LoadResult(JournalStore.hasActiveEntries(dao), JournalStore.loadJournalList(dao));
		        } catch (Exception e) {
		           // Any failure is logged and yields null, which onPostExecute only uses to stop the spinner.
		           AppUtils.logError(e, false);
		           return null;
		        }
		     }
		     	protected final void onPostExecute(final Object object) {
			     final LoadResult result =  (LoadResult) object;
		         super.onPostExecute(result);
		         // A null result only stops the spinner; dates and the current adapter stay as
		         // they were.
		         if (!isActivityGone() && result == null && refreshLayout != null) {
		            refreshLayout.setRefreshing(false);
		         }
		         if (!isActivityGone() && result != null) {
		            refreshLayout.setRefreshing(false);
		            JournalMainFragment.configureBoomMenu(result.hasEntries, boomMenu);
		            boomMenu.setVisibility(editMode ? View.GONE : View.VISIBLE);
		            boomMenu.setAutoBoom(!result.autoBoom);
		            dates = result.entries;
		            // A fresh adapter is needed because the pages are created from dates, which
		            // was just replaced.
		            pager.setAdapter(new DayPagerAdapter(getChildFragmentManager()));
					if (journalDate > 0) {
						// Looks for the page equal to TimeUtils.startOfDay of journalDate, so a
						// time at 14:30 matches that day's entry; if none matches, the pager stays
						// where the new adapter left it.
						final int index = dates.indexOf(TimeUtils.startOfDay(new Date(journalDate)));
		                if (index >= 0) {
		                   pager.setCurrentItem(index);
		                }
		            }

		            // Only loads started with loadAfterSync report the date, first to the parent
		            // fragment and otherwise to the activity; if neither implements the listener
		            // nothing is sent.
		            if (loadAfterSync) {
		               final long date = TimeUtils.startOfDay(journalDate);
		               if (getParentFragment() instanceof OnDateSelectedListener) {
		                  ((OnDateSelectedListener)getParentFragment()).onDateSelected(date);
		               } else if (getActivity() instanceof OnDateSelectedListener) {
		                  ((OnDateSelectedListener)getActivity()).onDateSelected(date);
		               }
                    }
                 }
              }
          	  // Shows the spinner before the background work starts; onPostExecute hides it on
          	  // both success and failure.
          	  protected final void onPreExecute() {
	          	  super.onPreExecute();
	          	  if (!isActivityGone() && refreshLayout != null) {
	          		  refreshLayout.setRefreshing(true);
      }
      }
	 }).execute();

	 }

	 /**
	  * Reloads so the pages are rebuilt with the new flag and the boom menu is shown or hidden.
	  */
	 public final void setEditMode(final boolean editMode) {
	    this.editMode = editMode;
	    loadData(false, false);
	 }
	 
	 /**
	  * journalDate is set before loading so the post-load step selects that day's page.
	  */
	 public final void navigateToDate(final long date, final boolean autoSync) {
		 journalDate = date;
	     loadData(autoSync, false);
	 }

	 /**
	  * Same reload as loadData, except the sync flag is always true and afterwards the host is
	  * told onJournalChanged instead of a selected date.
	  */
	 @Override
	 public final void onJournalPublished() {
	    new AsyncTask() {
	       protected final Object doInBackground(final Object[] params) {
	          return loadJournal();
	       }
			private LoadResult loadJournal() {
		         try {
		        	 final SharePostDao dao = SharePostDao.getInstance(getContext());
			         TripDataSync.syncTripsAndMedia(getContext(), true);
			         AppSettings.getInstance();
			         return new LoadResult(JournalStore.hasActiveEntries(dao), JournalStore.loadJournalList(dao));
			     } catch (Exception e) {
			         AppUtils.logError(e, false);
			         return null;
		         }
		     }
	       protected final void onPostExecute(final Object object) {
		     final LoadResult result =  (LoadResult) object;
	         super.onPostExecute(result);
	         if (!isActivityGone() && result == null && refreshLayout != null) {
	            refreshLayout.setRefreshing(false);
	         }
	         if (!isActivityGone() && result != null) {
	            refreshLayout.setRefreshing(false);
	            JournalMainFragment.configureBoomMenu(result.hasEntries, boomMenu);
		        boomMenu.setVisibility(editMode ? View.GONE : View.VISIBLE);
		        boomMenu.setAutoBoom(!result.autoBoom);
		        dates = result.entries;
		        pager.setAdapter(new DayPagerAdapter(getChildFragmentManager()));
		        if (journalDate > 0) {
		        	final int index = dates.indexOf(TimeUtils.startOfDay(new Date(journalDate)));
		            if (index >= 0) {
		            	pager.setCurrentItem(index);
		             }
		         }

		         // Notifies the parent fragment if it implements the listener, otherwise the
		         // activity if it does.
		         if (getParentFragment() instanceof JournalMainFragment.JournalMainListener) {
		            ((JournalMainFragment.JournalMainListener)getParentFragment()).onJournalChanged();
		         } else if (getActivity() instanceof JournalMainFragment.JournalMainListener) {
		            ((JournalMainFragment.JournalMainListener)getActivity()).onJournalChanged();
		          }
		       }
		    }

		    protected final void onPreExecute() {
		          super.onPreExecute();
		          if (!isActivityGone() && refreshLayout != null) {
		             refreshLayout.setRefreshing(true);
                  }
              }
		   }.execute();
	 }

	 @Override
	 public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	    // Only request 12 acts on a grant, by restarting the picture
	    // flow. A denial or empty result goes to super.
	    if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		       if (requestCode == 12) {
		    	   AppNavigator.takePhotoFromFragment(this);
		       }
		} else {
	       super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	 }
	    
	 /**
	  * Button ids are string resource ids; any other id falls through and does nothing.
	  */
	 @Override
	 public final void onClicked(final com.nightonke.boommenu.BoomButtons.BoomButton button) {    
	    switch(button.getId()) {
		   case R.string.Check_In: {
		        getContext();
		        AppSettings.getInstance();
		        CheckInDialogFragment.show(getChildFragmentManager());
	            return;
	        }
	        case R.string.Take_a_picture: {
	       	   AppNavigator.takePhotoFromFragment(this);
	           return;
	        }
	        case R.string.Import_a_picture: {
	    	  AppNavigator.pickImageFromFragment(this);
	          return;
	        }
	        case R.string.Write_a_note: {
	           final long creationDate;
	           // Without a loaded list or with the current page past its end, creationDate is -1
	           // and the dialog receives no day.
	           if (dates != null && pager.getCurrentItem() < dates.size()) {
	              // Keeps the clock time of now on the selected page's day. Example: if the page's
	              // day is midnight of the 3rd and the clock reads 14:25, the note gets 14:25 on
	              // the 3rd, with the seconds taken from the page's value.
	              final long day = dates.get(pager.getCurrentItem()).getTime();
	              // keep the current time of day on the selected journal day
	              final Calendar calendar = Calendar.getInstance();
	              final int hour = calendar.get(Calendar.HOUR_OF_DAY);
	              final int minute = calendar.get(Calendar.MINUTE);
	              final int amPm = calendar.get(Calendar.AM_PM);
	              calendar.setTimeInMillis(day);
	              calendar.set(Calendar.AM_PM, amPm);
	              // HOUR_OF_DAY is set after AM_PM, so Calendar resolves the hour from
	              // HOUR_OF_DAY.
	              calendar.set(Calendar.HOUR_OF_DAY, hour);
	              calendar.set(Calendar.MINUTE, minute);
	              creationDate = calendar.getTimeInMillis();
	           } else {
	              creationDate = -1L;
	           }

	           JournalNoteEditDialogFragment.showDialog(getChildFragmentManager(),
	        		   null, creationDate);
	           return;
	        }
	     }
	  }

	    @Override
	    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	        return inflater.inflate(R.layout.guide_trip_journal_fragment, container, false);
	    }
		@Override
        public final void onViewCreated(final View v, final Bundle savedInstanceState) {
	       super.onViewCreated(v, savedInstanceState);      
	       pager = (ViewPager)v.findViewById(R.id.viewpager);
	       // Removing before adding keeps the listener registered once when the view is created
	       // again.
	       pager.removeOnPageChangeListener(pageChangeListener);
	       pager.addOnPageChangeListener(pageChangeListener);
	       refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swiperefresh);
		   refreshLayout.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
		   refreshLayout.setColorSchemeResources(R.color.mainColor);
	       // Pulling down starts refreshJournal, which decides whether the spinner stays on.
	       refreshLayout.setOnRefreshListener(() -> refreshJournal());
	       refreshLayout.setDistanceToTriggerSync(appData.dp150Px);
	       boomMenu = (BoomMenuButton)v.findViewById(R.id.bmb);
	       boomMenu.setOnBoomListener(this);
	       GuideUtils.setBoomMenuParent(boomMenu, getParentFragment());
	    }

		/**
		 * The first load uses loadAfterSync, so an automatic sync can run and the date is reported
		 * afterwards.
		 */
		@Override
        public final void onActivityCreated(final Bundle savedInstanceState) {
	       super.onActivityCreated(savedInstanceState);
	       getContext();
	       AppSettings.getInstance();
	       loadData(true, false);
	    }


		/**
		 * Only RESULT_OK is handled: 84 reads the captured file named in the session data and 81
		 * takes the picked image's Uri from the intent; other request codes are ignored.
		 */
		@Override
        public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	       super.onActivityResult(requestCode, resultCode, data);
	       if (resultCode == Activity.RESULT_OK) {
	          Uri cameraFileUri;
	          File journalImageFile;
	          switch(requestCode) {
		         case 84: {
		            journalImageFile = new File(((BaseMtripActivity) getActivity()).getSessionData().getString("C_IMAGE_FILE_NAME_", ""));
		            cameraFileUri = AppUtils.getFileUri(getContext(), journalImageFile);
		            (new JournalPhotoCaptureTask(this, cameraFileUri)).execute();
		            return;
		         }
		         case 81: {
		        	cameraFileUri = data.getData();
			        (new JournalPhotoImportTask(this, cameraFileUri)).execute();
					return;
			     }
		     }
		  }
	    }

	    /**
	     * Missing arguments leave editMode false and journalDate 0, so no page is restored on the
	     * first load.
	     */
	    @Override
	    public final void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
           final Bundle arg = getArguments();
    	    if (arg != null) {
    	        editMode = arg.getBoolean("isEditMode");
    	        journalDate = arg.getLong("KEY_DATE_J");
    	    }
	    }
	    
	    /**
	     * Clears the view and list references; later async callbacks rely on isActivityGone or
	     * null checks before using them.
	     */
	    @Override
	    public final void onDestroy() {
	    	super.onDestroy();
	        pageChangeListener = null;
	        refreshLayout = null;
	        dates = null;
	        pager = null;
	        boomMenu = null;
	    }
		/**
		 * Moves to the page before the emptied day. Example: a day at index 3 leads to page 2,
		 * index 0 stays at 0, and a day not found gives max(0, -2), which is 0. dates must be
		 * non-null when this is called, and the list is reloaded on the calling thread.
		 */
		@Override
	    public final void onRemovedLast(final long day) {
	        int nextPage = Math.max(0, dates.indexOf(new Date(day)) - 1);
	        dates = JournalStore.loadJournalList(SharePostDao.getInstance(getContext()));
	        if (pager != null) {
	        	pager.setAdapter(new DayPagerAdapter(getChildFragmentManager()));
	        }
	        // The previous page may no longer exist if the reloaded list is shorter, in which case
	        // nothing else happens.
	        if (dates != null && dates.size() > nextPage) {
	        	setPage(nextPage);
	        	final long date = dates.get(nextPage).getTime();
	            // When the fragment has arguments, the date is stored there so it
	            // survives recreation.
	            if (getArguments() != null) {
	                getArguments().putLong("KEY_DATE_J", date);
	            }
	            // The new date is also stored in appData, and the page host is told about it.
	            appData.setLong("KY_T_J_D", date);
	            if (getParentFragment() instanceof JournalEntriesFragment.PageHost) {
	                ((JournalEntriesFragment.PageHost) getParentFragment()).onDateChanged(date);
	            } else if (getActivity() instanceof JournalEntriesFragment.PageHost) {
	                ((JournalEntriesFragment.PageHost) getActivity()).onDateChanged(date);
	            }
	        }
	    }

		/**
		 * Does nothing once the pager has been cleared in onDestroy.
		 */
		public final void setPage(final int page) {
	        if (pager != null) {
	            pager.setCurrentItem(page);
	        }
	    }

		/**
		 * Forwards the save to the parent fragment or activity without reloading here; the photo
		 * tasks reload themselves.
		 */
		@Override
		public final void onEntrySaved(final String entryId, final long affectedDay, final boolean newEntry) {
	        if (getParentFragment() instanceof JournalNoteEditDialogFragment.OnEntrySavedListener) {
	            ((JournalNoteEditDialogFragment.OnEntrySavedListener) getParentFragment()).onEntrySaved(entryId, affectedDay, newEntry);
	        } else if (getActivity() instanceof JournalNoteEditDialogFragment.OnEntrySavedListener) {
	            ((JournalNoteEditDialogFragment.OnEntrySavedListener) getActivity()).onEntrySaved(entryId, affectedDay, newEntry);
	        }
		
		}

		/**
		 * Offline, the spinner stops; with an account, JournalRefreshTask takes over and keeps it
		 * running; without one, the spinner stops and the login dialog is shown with 53, 53.
		 */
		void refreshJournal() {
	        if (!((BaseMtripActivity) getActivity()).checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet)) {
	            refreshLayout.setRefreshing(false);
	            return;
	        }
	        if (AppPreferences.hasAccount(getContext())) {
	            new JournalRefreshTask(this).execute();
	            return;
	        }
	        refreshLayout.setRefreshing(false);
	        LoginSelectionDialog.showDialog(getFragmentManager(), 53, 53);
		}
}
