/*
 * Inflates the cancel button layout without attaching it to the container and gives the view a
 * CancelButtonClickListener, so tapping it triggers the host activity's back press.
 */
package com.velbevik.view.fragment.button;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbevik.guides.R;

public class CancelButtonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.cancel_btn_layout, container, false);
        if(inflate != null) {
            inflate.setOnClickListener(new CancelButtonClickListener(this));
        }
        return inflate;
    }
}
