/*
 * Shows the review list as a full-screen dialog by embedding UserReviewListFragment in its own
 * child fragment manager. showUserReviewListDialog replaces any dialog under the same tag and
 * shows a new one with empty arguments. onViewCreated adds the list fragment once, passing those
 * arguments on, and onActivityCreated tracks the screen and cancels one fixed notification id.
 * Because the list fragment's parent is then a DialogFragment, its back navigation dismisses this
 * dialog.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.guides.R;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class UserReviewListDialogFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_review_activity_list_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag lookup finds a list fragment that the child fragment manager restored after
        // recreation, so it is not added a second time.
        UserReviewListFragment fragment = (UserReviewListFragment) getChildFragmentManager().findFragmentByTag(UserReviewListFragment.class.toString());
        if (fragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            fragment = new UserReviewListFragment();
            fragment.setArguments(getArguments());
            transaction.add(R.id.fragment_container_edit, fragment, UserReviewListFragment.class.toString());
            transaction.commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen("User review list dialog");
        NotificationHelper.cancelById(getContext(), 13241);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public static void showUserReviewListDialog(FragmentManager fragmentManager) {
        // Dismissing by the class tag first keeps only one list dialog open.
        dismissDialog(fragmentManager, UserReviewListDialogFragment.class.toString());

        UserReviewListDialogFragment dialogFragment = new UserReviewListDialogFragment();
        dialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, UserReviewListDialogFragment.class.toString());
    }

}
