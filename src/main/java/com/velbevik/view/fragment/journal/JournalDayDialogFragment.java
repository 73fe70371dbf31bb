/*
 * Opens a full-screen dialog that holds a JournalContainerFragment for one date. showDialog stores
 * the date under KEY_DATE_J and shows the dialog under its class-name tag. onViewCreated then puts
 * the container fragment into the layout's container view through the child fragment manager and
 * gives it the dialog's own arguments.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class JournalDayDialogFragment extends BaseDialogFragment
{
	
	public static JournalDayDialogFragment showDialog(final FragmentManager fm, final long startDate) {
		dismissDialog(fm, JournalDayDialogFragment.class.toString());
		final JournalDayDialogFragment dialog = new JournalDayDialogFragment();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle args = new Bundle(1);
		args.putLong("KEY_DATE_J", startDate);
		dialog.setArguments(args);
		dialog.show(fm, JournalDayDialogFragment.class.toString());
		return dialog;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.guide_trip_journal_dialog, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final FragmentManager fm = getChildFragmentManager();
		// The child is looked up by tag first, so one the child manager already holds, as after
		// recreation, is reused instead of built again.
		JournalContainerFragment journal = (JournalContainerFragment) fm.findFragmentByTag(JournalContainerFragment.class.toString());
		if (journal == null) {
			journal = new JournalContainerFragment();
			// Only a newly built child gets arguments here: the same Bundle, which includes
			// KEY_DATE_J.
			journal.setArguments(getArguments());
		}
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_journal_container, journal, JournalContainerFragment.class.toString());
		ft.commit();
	}
}
