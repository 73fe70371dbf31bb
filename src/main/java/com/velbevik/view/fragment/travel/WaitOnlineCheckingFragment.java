/*
 * Dialog telling the user how many hours before departure online check-in opens, with a back
 * button that closes it. onCreate reads the hour count from the "preCheckingTime" argument and
 * falls back to 24 when it is absent. The count is formatted into the message once the view
 * exists.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.guides.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public final class WaitOnlineCheckingFragment extends BaseDialogFragment
{
    /**
     * Stays 24 if the fragment has no arguments at all.
     */
    private int preCheckingHours = 24;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            this.preCheckingHours = this.getArguments().getInt("preCheckingTime", 24);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        return layoutInflater.inflate(R.layout.voyage_transport_wait_online_checking, viewGroup);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        view.findViewById(R.id.backBtn).setOnClickListener(new BackDismissListener(this));
        TextView timeTV = view.findViewById(R.id.messageTV);
        StringBuilder sb = new StringBuilder();
        // Appending the int to "" turns it into text, so 48 becomes "48", before it fills the
        // string resource's argument.
        sb.append("");
        sb.append(this.preCheckingHours);
        timeTV.setText(getString(R.string.Flight_check_in_is_available_STRING_hours_before_departure, sb.toString()));
    }
}
