/*
 * Fragment holding a back button. onCreateView inflates the back button layout and attaches a
 * BackButtonClickListener bound to this fragment. goBack sends back navigation to the host
 * activity, which must be a BaseMtripActivity.
 */
package com.velbevik.view.fragment.button;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;

public class BackButtonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View inflate = inflater.inflate(R.layout.back_btn_layout, container, false);
        if (inflate != null) {
            inflate.setOnClickListener(new BackButtonClickListener(this));
        }

        return inflate;
    }

    // Called from the back button's click listener.
    static void goBack(BackButtonFragment fragment) {
        ((BaseMtripActivity) fragment.getActivity()).onBackPressed();
    }
}
