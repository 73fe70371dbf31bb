/*
 * In create mode, looks up the trip's forwarding address and the signed-in user's email off the UI
 * thread, then shows them in the forward-email view. loadDefaults yields either null or a
 * two-entry array: trip email, then user email. On null, or when the form's activity is gone, the
 * view is left untouched. After that, tapping the view copies the trip email through
 * ForwardEmailClickListener.
 */
package com.velbevik.view.fragment.travel.create;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.email.ForwardEmailView;

final class PrefillEmailTask extends AsyncTask<Void, Void, String[]> {

    final TravelCreateFragment fragment;

    PrefillEmailTask(TravelCreateFragment f) {
        fragment = f;
    }

    @Override
    protected final String[] doInBackground(Void... voids) {
        return loadDefaults();
    }

    @Override
    protected final void onPostExecute(String[] values) {
        super.onPostExecute(values);

        if (fragment.isActivityGone() || (values == null)) {
            return;
        }

        final String tripEmail = values[0];
        final String userEmail = values[1];

        final ForwardEmailView emailView = fragment.forwardEmailView;
        emailView.emailView.setText(tripEmail);
        // The user email is placed into the localized hint through the string's format argument.
        emailView.userEmailView.setText(emailView.getContext().getString(R.string.Please_make_sure_to_send_it_from_STRING__and_that_the_booking_dates_fall_within_the_trip_dates, userEmail));
        emailView.setVisibility(View.VISIBLE);
        // The listener keeps this task and reaches the fragment through it when clicked.
        fragment.forwardEmailView.setOnClickListener(new ForwardEmailClickListener(this, tripEmail));
    }

    /**
     * Returns null when there is no main voyage, no current group, a blank forwarding email, a
     * blank user email, or any exception, which is logged. A missing group leaves tripEmail empty,
     * so it also ends in null. A blank user email falls through to the final return.
     */
    private String[] loadDefaults() {
        try {
            final Context context = fragment.getContext();
            ItineraryDay voyage = VoyageQueries.getMainVoyageDetails(SharePostDao.getInstance(((BaseMtripActivity) fragment.getActivity()).getApplicationContext()));
            if (voyage == null) {
                return null;
            }
            String tripEmail = "";
            final GroupInfo  group = GroupInfo.loadCurrent(SharePostDao.getInstance(fragment.getContext()));
            if (group != null) {
                tripEmail = group.forwardEmail;
            }
            if (StringUtils.isBlank(tripEmail)) {
                return null;
            }
            String userEmail = ((BaseMtripActivity) fragment.getActivity()).getSessionData().loadUserInfo(context).getEmail(context);
            if (!StringUtils.isBlank(userEmail)) {
                String[] res = {tripEmail, userEmail};
                return res;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }
}
